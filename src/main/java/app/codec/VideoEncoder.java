package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;

import app.ui.handlers.FrameDispatcher;

/**
 * Video encoder. With a shared EGL context the frames are drawn into the codec's input surface by
 * its renderer; without one, I420 frames are copied into the input buffers. A recording's encoder
 * writes to its muxer; a stream encoder hands each encoded frame to its dispatcher.
 */
public final class VideoEncoder extends EncoderBase {
    public final FrameDispatcher output;
    public String mimeType;
    public int width;
    public int height;
    public int frameRate;
    public int bitRate;
    public int colorFormat;
    public EGLContext sharedContext;
    public Renderer renderer;
    public ByteBuffer codecConfig;

    public VideoEncoder(Muxer muxer, WriteGuard guard, int width, int height, EGLContext sharedContext) {
        super(muxer, guard);
        this.output = null;
        // Same choice as AVWriter.hasVideoCodec: "1" HEVC, "2" AV1, AVC otherwise or as fallback.
        String format = PreferenceManager.getDefaultSharedPreferences(muxer.context).getString("mp4_format", "0");
        if ("1".equals(format) && isSupported(width, height, "video/hevc")) {
            this.mimeType = "video/hevc";
        } else if ("2".equals(format) && isSupported(width, height, "video/av01")) {
            this.mimeType = "video/av01";
        } else {
            this.mimeType = "video/avc";
        }
        this.width = width;
        this.height = height;
        this.frameRate = 30;
        this.bitRate = width * height * 4;
        this.sharedContext = sharedContext;
        muxer.videoEncoder = this;
    }

    public VideoEncoder(FrameDispatcher output, String mimeType) {
        super(null, null);
        this.output = output;
        this.mimeType = mimeType;
    }

    public static boolean isSupported(int width, int height, String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                        if (caps != null && caps.isSizeSupported(width, height)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void prepare() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(this.mimeType, this.width, this.height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        this.mediaCodec = MediaCodec.createEncoderByType(this.mimeType);
        if (this.sharedContext != null) {
            this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        } else {
            // I420 is copied as it is where the codec takes it; otherwise U and V are interleaved.
            this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            for (int color : this.mediaCodec.getCodecInfo().getCapabilitiesForType(this.mimeType).colorFormats) {
                if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    this.colorFormat = color;
                }
            }
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, this.colorFormat);
        this.mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (this.sharedContext != null) {
            this.renderer = new Renderer(this.sharedContext, this.mediaCodec.createInputSurface(), this.width, this.height);
        }
        this.mediaCodec.start();
    }

    // Starts a stream encoder; isStarted() stays false if the codec cannot be had.
    public final void start(int width, int height, int frameRate, int bitRate, EGLContext sharedContext) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.sharedContext = sharedContext;
        this.codecConfig = null;
        try {
            prepare();
            startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.mediaCodec != null) {
                this.mediaCodec.release();
            }
        }
    }

    public final boolean isStarted() {
        return this.isCapturing;
    }

    // Returns once the drain thread has ended, so the encoder can be started again.
    public final void stop() {
        Thread drainThread = this.thread;
        stopRecording();
        if (drainThread != null) {
            try {
                drainThread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final void requestKeyFrame() {
        if (this.isCapturing) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            this.mediaCodec.setParameters(params);
        }
    }

    public final void encodeSurface(EGLSurface surface, int width, int height) {
        synchronized (this) {
            if (this.isCapturing && !this.requestStop && this.renderer != null) {
                this.renderer.drawFrame(surface, width, height, adjustPresentationTime(currentTimeUs()));
                frameAvailable();
            }
        }
    }

    public final void encodeFrame(ByteBuffer data, int width, int height) {
        synchronized (this) {
            if (this.isCapturing && !this.requestStop) {
                encodeFrame(adjustPresentationTime(currentTimeUs()), data, width, height);
                frameAvailable();
            }
        }
    }

    public final void encodeFrame(long presentationTimeUs, ByteBuffer data, int width, int height) {
        int index = this.mediaCodec.dequeueInputBuffer(10000L);
        if (index < 0) {
            return;
        }
        ByteBuffer input = this.mediaCodec.getInputBuffer(index);
        int lumaSize = width * height;
        int chromaSize = lumaSize / 4;
        ByteBuffer source = data.duplicate();
        source.position(0);
        source.limit(this.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ? lumaSize + chromaSize * 2 : lumaSize);
        input.put(source);
        if (this.colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            for (int i = 0; i < chromaSize; i++) {
                input.put(data.get(lumaSize + i));
                input.put(data.get(lumaSize + chromaSize + i));
            }
        }
        this.mediaCodec.queueInputBuffer(index, 0, input.position(), presentationTimeUs, 0);
    }

    @Override
    public final void signalEndOfStream() {
        if (this.renderer != null) {
            this.mediaCodec.signalEndOfInputStream();
            this.renderer.release();
            this.renderer = null;
        } else {
            queueEndOfStream();
        }
    }

    @Override
    public final void onCodecConfig(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (this.output != null) {
            this.codecConfig = ByteBuffer.allocateDirect(info.size);
            data.position(info.offset);
            data.limit(info.offset + info.size);
            this.codecConfig.put(data);
            this.codecConfig.flip();
        }
    }

    @Override
    public final void writeSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (this.output == null) {
            super.writeSample(data, info);
            return;
        }
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        ByteBuffer config = keyFrame && this.codecConfig != null ? this.codecConfig.duplicate() : null;
        data.position(info.offset);
        data.limit(info.offset + info.size);
        this.output.dispatch(data, info.size, config, config == null ? 0 : config.remaining(), keyFrame, this.width, this.height, info.presentationTimeUs);
    }
}
