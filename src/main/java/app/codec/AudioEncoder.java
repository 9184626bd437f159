package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * AAC encoder of a recording, fed with 16-bit PCM. The timestamps count the bytes fed in, from
 * the clock time at the start.
 */
public final class AudioEncoder extends EncoderBase {
    public final int sampleRate;
    public final int channelCount;
    public final byte[] pcmBuffer = new byte[65536];
    public int pcmLength;
    public long presentationTimeUs;

    public AudioEncoder(Muxer muxer, WriteGuard guard, int sampleRate, int channelCount) {
        super(muxer, guard);
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        muxer.audioEncoder = this;
    }

    @Override
    public final void prepare() throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", this.sampleRate, this.channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * this.channelCount);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, this.pcmBuffer.length);
        this.mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        this.mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.mediaCodec.start();
        this.presentationTimeUs = currentTimeUs();
    }

    // The clock of the bytes skips the paused time, like the video's.
    @Override
    public final void pause() {
        synchronized (this) {
            long pausedBefore = this.pausedUs;
            super.pause();
            this.presentationTimeUs -= this.pausedUs - pausedBefore;
        }
    }

    public final long bytesToDurationUs(int bytes) {
        return bytes * 1000000L / (2L * this.channelCount * this.sampleRate);
    }

    // Queues length bytes from offset, over as many input buffers as they need.
    public final void encode(long presentationTimeUs, ByteBuffer buffer, int offset, int length) {
        synchronized (this) {
            if (!this.isCapturing || this.requestStop || this.isEndOfStream) {
                return;
            }
            int done = 0;
            while (done < length) {
                int index = this.mediaCodec.dequeueInputBuffer(10000L);
                if (index < 0) {
                    return;
                }
                ByteBuffer input = this.mediaCodec.getInputBuffer(index);
                int size = Math.min(length - done, input.remaining());
                ByteBuffer source = buffer.duplicate();
                source.limit(offset + done + size);
                source.position(offset + done);
                input.put(source);
                this.mediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs + bytesToDurationUs(done), 0);
                done += size;
            }
        }
    }

    @Override
    public final void signalEndOfStream() {
        queueEndOfStream();
    }
}
