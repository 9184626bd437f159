// Stand-in for the Adts library's AAC encoder of the local server (here Android's MediaCodec, AAC-LC in ADTS frames).
package com.gallalio.android.Adts;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class Encoder {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private MediaCodec codec;
    private int sampleRate;
    private int channels;
    private long samples;

    // Encodes 16-bit PCM (the encoder starts on the first call); returns the ADTS frames that came out, or null.
    public final synchronized ByteBuffer encode(ByteBuffer pcm, int size, int sampleRate, int channels) {
        if (codec == null) {
            try {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } catch (Exception e) {
                release();
                return null;
            }
            this.sampleRate = sampleRate;
            this.channels = channels;
            samples = 0L;
        }
        int rateIndex = 0;
        while (rateIndex < 12 && RATES[rateIndex] != this.sampleRate) {
            rateIndex++;
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        ByteBuffer src = pcm.duplicate();
        src.position(0);
        src.limit(size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (src.hasRemaining()) {
            int in = codec.dequeueInputBuffer(10000L);
            if (in < 0) {
                break;
            }
            ByteBuffer dst = codec.getInputBuffer(in);
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + Math.min(src.remaining(), dst.remaining() / (2 * this.channels) * 2 * this.channels));
            src.position(part.limit());
            int n = part.remaining();
            dst.put(part);
            codec.queueInputBuffer(in, 0, n, samples * 1000000L / this.sampleRate, 0);
            samples += n / (2 * this.channels);
            for (int out; (out = codec.dequeueOutputBuffer(info, 0L)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (out >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // The 7-byte ADTS header: MPEG-4, no CRC, AAC-LC, rate index, channels, frame length.
                        int length = 7 + info.size;
                        frames.write(new byte[]{(byte) 0xff, (byte) 0xf1, (byte) (1 << 6 | rateIndex << 2 | this.channels >> 2),
                                (byte) ((this.channels & 3) << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1f), (byte) 0xfc}, 0, 7);
                        byte[] frame = new byte[info.size];
                        ByteBuffer data = codec.getOutputBuffer(out);
                        data.position(info.offset);
                        data.get(frame);
                        frames.write(frame, 0, frame.length);
                    }
                    codec.releaseOutputBuffer(out, false);
                }
            }
        }
        return frames.size() > 0 ? ByteBuffer.wrap(frames.toByteArray()) : null;
    }

    public final void stop() {
        release();
    }

    public final synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
            }
            codec.release();
            codec = null;
        }
    }
}
