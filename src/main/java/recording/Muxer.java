package recording;

import android.media.MediaMuxer;

/**
 * MP4 muxer of the server's streams; this server never starts one.
 */
public final class Muxer {
    public MediaMuxer mediaMuxer;

    public final boolean isStarted() {
        return this.mediaMuxer != null;
    }

    public final void stop() {
        this.mediaMuxer.stop();
        this.mediaMuxer.release();
        this.mediaMuxer = null;
    }
}
