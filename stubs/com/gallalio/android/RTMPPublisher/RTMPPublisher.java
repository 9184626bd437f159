// Stand-in for the live-push library's RTMP client (plain TCP push of length-prefixed packets, default port 1935).
package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

public final class RTMPPublisher extends LivePublisher {
    public volatile boolean videoConfigSent;
    public volatile boolean keyFrameSent;

    public RTMPPublisher() {
        super(1935);
    }

    public static long nativeMicroTime() {
        return System.nanoTime() / 1000L;
    }

    public final void start(String url) {
        videoConfigSent = false;
        keyFrameSent = false;
        connect(url, packet(0, 0L, null, 0));
    }

    // The codec configuration goes out once per encoder session, frames only after it and a key frame.
    public final void sendVideoConfig(ByteBuffer config, int size, int width, int height, int fps, int bitRate) {
        if (connected && !videoConfigSent && config != null) {
            send(1, 0L, config, size, width, height, fps, bitRate);
            videoConfigSent = true;
        }
    }

    public final void sendVideoFrame(ByteBuffer frame, int size, long timeUs, boolean keyFrame) {
        if (!connected || !videoConfigSent || !keyFrameSent && !keyFrame) {
            return;
        }
        keyFrameSent = true;
        send(keyFrame ? 3 : 2, timeUs, frame, size);
    }
}
