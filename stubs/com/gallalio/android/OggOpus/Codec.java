// Stand-in for the OggOpus library's Opus encoder handle of the local server.
package com.gallalio.android.OggOpus;

public final class Codec {
    public long handle;

    public final void release() {
        handle = 0L;
    }
}
