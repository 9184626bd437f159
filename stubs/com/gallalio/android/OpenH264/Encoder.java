// Stand-in for the OpenH264 library's H.264 software encoder (here Android's MediaCodec).
package com.gallalio.android.OpenH264;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public final class Encoder {
    public long nativeHandle;
    private MediaCodec codec;
    private int fps;
    private long frames;
    private boolean keyFrame;
    private ByteBuffer codecConfig;

    public final synchronized void create(int width, int height, int fps, int bitRate) {
        release();
        try {
            this.fps = Math.max(1, fps);
            codec = MediaCodec.createEncoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, this.fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            frames = 0;
            nativeHandle = System.identityHashCode(codec) | 1L;
        } catch (Exception e) {
            release();
        }
    }

    // Encodes one I420 frame; returns the next access unit (Annex-B), or null while none is ready.
    public final synchronized ByteBuffer encode(ByteBuffer i420, int width, int height) {
        if (codec == null) {
            return null;
        }
        int in = codec.dequeueInputBuffer(10000L);
        if (in >= 0) {
            Image image = codec.getInputImage(in);
            int size = width * height * 3 / 2;
            if (image == null) {
                ByteBuffer dst = codec.getInputBuffer(in);
                ByteBuffer src = i420.duplicate();
                src.clear();
                src.limit(Math.min(width * height * 3 / 2, dst.remaining()));
                dst.put(src);
                size = src.limit();
            } else {
                for (int p = 0; p < 3; p++) {
                    int w = p == 0 ? width : width / 2, h = p == 0 ? height : height / 2;
                    int off = p == 0 ? 0 : p == 1 ? width * height : width * height * 5 / 4;
                    Image.Plane plane = image.getPlanes()[p];
                    ByteBuffer dst = plane.getBuffer();
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            dst.put(y * plane.getRowStride() + x * plane.getPixelStride(), i420.get(off + y * w + x));
                        }
                    }
                }
            }
            codec.queueInputBuffer(in, 0, size, frames++ * 1000000L / fps, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int out = codec.dequeueOutputBuffer(info, 10000L);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                continue;
            }
            if (out < 0) {
                return null;
            }
            ByteBuffer src = codec.getOutputBuffer(out);
            src.position(info.offset);
            src.limit(info.offset + info.size);
            ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
            copy.put(src);
            copy.flip();
            codec.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = copy;
                continue;
            }
            keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            return copy;
        }
    }

    public final boolean isKeyFrame() {
        return keyFrame;
    }

    public final ByteBuffer getCodecConfig() {
        return codecConfig != null ? codecConfig.duplicate() : null;
    }

    // The hub releases it from another thread than the one encoding.
    public final synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
            }
            codec.release();
            codec = null;
        }
        nativeHandle = 0L;
        codecConfig = null;
    }
}
