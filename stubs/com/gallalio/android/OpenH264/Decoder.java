// Stand-in for the OpenH264 library's H.264 software decoder (here Android's MediaCodec) and its I420 helpers.
package com.gallalio.android.OpenH264;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.gallalio.android.USBVideo.UVCCamera;

import java.nio.ByteBuffer;

public final class Decoder {
    public long nativeHandle;
    private MediaCodec codec;
    private int frameWidth;
    private int frameHeight;

    public final void create() {
        try {
            codec = MediaCodec.createDecoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            codec.configure(format, null, null, 0);
            codec.start();
            nativeHandle = System.identityHashCode(codec) | 1L;
        } catch (Exception e) {
            release();
        }
    }

    // Feeds one Annex-B access unit; returns the Y, U and V planes of a decoded frame, or null.
    public final ByteBuffer[] decode(ByteBuffer data, int length) {
        if (codec == null) {
            return null;
        }
        int in = codec.dequeueInputBuffer(10000L);
        if (in >= 0) {
            ByteBuffer input = codec.getInputBuffer(in);
            ByteBuffer src = data.duplicate();
            src.limit(src.position() + Math.min(length, input.remaining()));
            input.put(src);
            codec.queueInputBuffer(in, 0, input.position(), System.nanoTime() / 1000L, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = codec.dequeueOutputBuffer(info, 10000L);
        while (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            out = codec.dequeueOutputBuffer(info, 10000L);
        }
        if (out < 0) {
            return null;
        }
        Image image = codec.getOutputImage(out);
        ByteBuffer[] planes = null;
        if (image != null) {
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            planes = new ByteBuffer[3];
            for (int p = 0; p < 3; p++) {
                int w = p == 0 ? frameWidth : frameWidth / 2, h = p == 0 ? frameHeight : frameHeight / 2;
                Image.Plane plane = image.getPlanes()[p];
                ByteBuffer src = plane.getBuffer();
                planes[p] = ByteBuffer.allocateDirect(w * h);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        planes[p].put(src.get(y * plane.getRowStride() + x * plane.getPixelStride()));
                    }
                }
                planes[p].flip();
            }
            image.close();
        }
        codec.releaseOutputBuffer(out, false);
        return planes;
    }

    public final int getFrameWidth() {
        return frameWidth;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    public final void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
            }
            codec.release();
            codec = null;
        }
        nativeHandle = 0L;
    }

    public static void nativeI420Blend(ByteBuffer frame, int width, int height, ByteBuffer overlay, ByteBuffer alpha,
                                       int ow, int oh, int position, int padding) {
        UVCCamera.nativeI420Blend(frame, width, height, overlay, alpha, ow, oh, position, padding);
    }

    // Writes the bitmap as I420 (chroma from the top-left pixel of each 2x2 block) and its alpha plane.
    public static void nativeBitmapRGBAToI420Alpha(Bitmap bitmap, ByteBuffer i420, ByteBuffer alpha) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                i420.put(y * w + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                alpha.put(y * w + x, (byte) (c >>> 24));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = (y / 2) * cw + x / 2;
                    i420.put(w * h + i, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    i420.put(w * h + cw * ch + i, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }
}
