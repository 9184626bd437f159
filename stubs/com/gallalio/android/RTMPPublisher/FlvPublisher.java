// Stand-in for the live-push library's HTTP-FLV stream state of the local server.
package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

public final class FlvPublisher {
    private boolean headerSent;
    private boolean keyFrameSent;

    // After an encoder restart the stream starts over: header, codec configuration, key frame.
    public final void reset() {
        headerSent = false;
        keyFrameSent = false;
    }

    // Only records whether the codec configuration and a key frame came; no HTTP-FLV client is served.
    public final void writeConfig(ByteBuffer config, int size, int width, int height, int fps, int bitRate) {
        headerSent = config != null && size > 0;
    }

    public final void writeFrame(ByteBuffer frame, int size, long timeUs, boolean keyFrame) {
        if (headerSent && keyFrame) {
            keyFrameSent = true;
        }
    }

    public final boolean isRunning() {
        return keyFrameSent;
    }
}
