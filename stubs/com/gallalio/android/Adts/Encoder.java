// Stand-in for the Adts library's AAC/ADTS audio encoder of the local server (it encodes nothing here).
package com.gallalio.android.Adts;

public final class Encoder {
    public final void stop() {
    }

    public final void release() {
    }
}
