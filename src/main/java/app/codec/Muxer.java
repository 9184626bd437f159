package app.codec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The MP4 file of one recording. It starts once every encoder has added its track and stops when
 * the last one stops.
 */
public final class Muxer {
    public final Context context;
    public final MediaMuxer mediaMuxer;
    public VideoEncoder videoEncoder;
    public AudioEncoder audioEncoder;
    public int encoderCount;
    public int trackCount;
    public int stopCount;
    public boolean started;

    public Muxer(Context context, ParcelFileDescriptor descriptor) throws IOException {
        this.context = context;
        this.mediaMuxer = new MediaMuxer(descriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    // The encoder waits here until the other tracks are added, or until it is told to stop.
    public final synchronized int addTrack(EncoderBase encoder, MediaFormat format) {
        int track = this.mediaMuxer.addTrack(format);
        if (++this.trackCount == this.encoderCount) {
            this.mediaMuxer.start();
            this.started = true;
            notifyAll();
        }
        while (!this.started && !encoder.requestStop) {
            try {
                wait(100L);
            } catch (InterruptedException e) {
                break;
            }
        }
        return track;
    }

    public final synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (this.started) {
            this.mediaMuxer.writeSampleData(track, data, info);
        }
    }

    public final synchronized void stop() {
        if (++this.stopCount < this.encoderCount) {
            return;
        }
        try {
            if (this.started) {
                this.mediaMuxer.stop();
            }
            this.mediaMuxer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.started = false;
    }
}
