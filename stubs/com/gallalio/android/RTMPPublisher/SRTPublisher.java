// Stand-in for the live-push library's SRT client (plain TCP push of length-prefixed packets to host:port).
package com.gallalio.android.RTMPPublisher;

public final class SRTPublisher extends LivePublisher {
    public SRTPublisher() {
        super(9000);
    }

    // The stream parameters go out as the first packet.
    public final void start(String url, int width, int height, int fps, int sampleRate, int channels) {
        connect(url, packet(0, 0L, null, 0, width, height, fps, sampleRate, channels));
    }

    public final boolean isActive() {
        return running;
    }
}
