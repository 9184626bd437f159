// Stand-in for the Adts library's AAC/ADTS audio encoder of the local server.
package com.gallalio.android.Adts;

public final class Encoder {
    public boolean started;
    public boolean released;

    public final void stop() {
        started = false;
    }

    public final void release() {
        stop();
        released = true;
    }
}
