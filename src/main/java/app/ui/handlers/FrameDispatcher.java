/*
 * Routes encoded video frames by type. Types 0 and 1 pass every argument to the server's
 * first-frame or second-frame handler. Any other type sends the frame itself to the local stream
 * writer and to every RTMP publisher. On a key frame, the codec config is written to each output
 * just before that frame.
 */
package app.ui.handlers;

import com.gallalio.android.RTMPPublisher.RTMPPublisher;

import java.nio.ByteBuffer;
import java.util.Iterator;

public final class FrameDispatcher {
    public final int type;
    public final MjpegServer server;

    public FrameDispatcher(MjpegServer server, int type) {
        this.type = type;
        this.server = server;
    }

    public final void dispatch(ByteBuffer frame, int frameSize, ByteBuffer config, int configSize, boolean keyFrame, int width, int height, long timestamp) {
        switch(this.type) {
        case 0:
            this.server.handleFirstFrame(frame, frameSize, config, configSize, keyFrame, width, height, timestamp);
            return;
        case 1:
            this.server.handleSecondFrame(frame, frameSize, config, configSize, keyFrame, width, height, timestamp);
            return;
        default:
            // Null or empty frames are dropped before any output is touched.
            if (frame != null && frameSize > 0) {
                // The local stream is fed only when streamState is 2. With no video clients
                // connected, the local writer is reset instead of written to.
                if (this.server.streamState == 2) {
                    if (!this.server.videoClients.isEmpty()) {
                        if (keyFrame) {
                            MjpegServer server = this.server;
                            server.localServer.writeConfig(config, configSize, width, height, server.fps, server.bitrate);
                        }

                        this.server.localServer.writeFrame(frame, frameSize, timestamp, keyFrame);
                    } else {
                        this.server.localServer.reset();
                    }
                }

                // RTMP sending needs both liveState 2 and isLiveReady(). Each publisher gets the
                // config on key frames, then the frame, with the server's fps and bitrate.
                if (this.server.liveState == 2 && this.server.isLiveReady()) {
                    Iterator iterator = this.server.rtmpPublishers.iterator();

                    while(iterator.hasNext()) {
                        RTMPPublisher publisher = (RTMPPublisher)iterator.next();
                        if (keyFrame) {
                            publisher.sendVideoConfig(config, configSize, width, height, this.server.fps, this.server.bitrate);
                        }

                        publisher.sendVideoFrame(frame, frameSize, timestamp, keyFrame);
                    }
                }

            }
        }
    }
}
