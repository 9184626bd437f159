// Stand-in for the live-push library's SRT client (plain TCP push of length-prefixed packets to host:port).
package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

public final class SRTPublisher extends LivePublisher {
    public SRTPublisher() {
        super(9000);
    }

    // The stream parameters go out as the first packet.
    public final void start(String url, int width, int height, int fps, int sampleRate, int channels) {
        connect(url, packet(0, 0L, null, 0, width, height, fps, sampleRate, channels));
    }

    // The hub's encoded video: each key frame goes out behind the codec configuration.
    public final void sendVideoFrame(ByteBuffer frame, int size, ByteBuffer config, int configSize, boolean keyFrame, long timeUs) {
        if (keyFrame && config != null) {
            send(1, 0L, config, configSize);
        }
        send(keyFrame ? 3 : 2, timeUs, frame, size);
    }

    public final boolean isActive() {
        return running;
    }
}
