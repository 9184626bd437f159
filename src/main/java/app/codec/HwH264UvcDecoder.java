/*
 * Decodes a stream of encoded video units with a hardware MediaCodec and hands each decoded frame
 * to a FrameForwarder held by weak reference. The codec is created inside decode. For video/avc,
 * decode scans the unit for SPS and PPS NAL units, and for other types it gets the config bytes
 * from UVCCamera.nativeExtractVpsspspps; it then starts the codec with startCodecFlexible or
 * startCodec, depending on useOutputImage. Each call splits the unit across input buffers and
 * drains all ready output, either as an Image passed to onImage or as a raw YUV buffer pushed to
 * the listener's UVCCamera. The public geometry fields are shared between codec setup and the
 * output path, and they are refreshed on every output format change. decode does nothing while
 * started is false, so started must already be true before the first unit arrives.
 */
package app.codec;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.gallalio.android.USBVideo.UVCCamera;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import app.ui.handlers.FrameForwarder;

/**
 * Owns at most one MediaCodec at a time in codec; a successful start method fills it and release
 * clears it.
 */
public final class HwH264UvcDecoder {
    public final String mimeType;
    /**
     * Parameter sets found in an AVC unit are kept after a start, so a failed start is retried
     * with them, and only release clears them. Other MIME types leave them null.
     */
    public ByteBuffer sps, pps;
    public MediaCodec codec;
    public MediaFormat format;
    /**
     * Raw weak reference to the FrameForwarder. Every use checks get() for null before casting, so
     * frames and failure notices are silently dropped once the listener is collected.
     */
    public WeakReference listenerRef;
    /**
     * When true, decode uses startCodecFlexible and Image output. startCodecFlexible overwrites
     * this with whether the codec supports the flexible YUV format, so a false result persists and
     * later starts use startCodec and raw buffers.
     */
    public boolean useOutputImage = true;
    /**
     * Gate for decode: set by a successful start and cleared by release.
     */
    public boolean started = false;
    /**
     * Wall-clock origin for synthesized timestamps. The value 0 means unset, and it is reset to 0
     * whenever a codec starts.
     */
    public long baseTimeNs;

    // for 8bit YUV420 frame
    public boolean semiPlanarOutput = false;
    /**
     * Defaults used for the input MediaFormat before any output exists. Afterwards these hold the
     * decoder's output geometry: width and height are narrowed by crop keys when present, while
     * stride and sliceHeight stay uncropped.
     */
    public int width = 640;
    public int height = 480;
    public int stride = 640;
    public int sliceHeight = 480;

    public HwH264UvcDecoder(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns the first index i from start where signature matches data[i..], or -1. The bound
     * keeps i + signature.length inside the data, so a caller may read the byte after a match.
     * Example: data {5,0,0,0,1,0x67}, endPos 6 and signature {0,0,0,1} give i in 0..1, and i=1
     * matches, so it returns 1.
     */
    public static int findStartCode(byte[] data, int endPos, int start, byte[] signature) {
        for (int i = start; i < endPos - signature.length; i++) {
            if (data[i] == signature[0]) {
                boolean found = true;
                for (int j = 1; j < signature.length; j++) {
                    if (data[i + j] != signature[j]) {
                        found = false;
                        break;
                    }
                }
                if (found)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Linear scan of the codec's advertised color formats; returns true on the first exact match.
     */
    public static boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities caps, int colorFormat) {
        for (int i = 0; i < caps.colorFormats.length; i++) {
            if (colorFormat == caps.colorFormats[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cached probe result, null until isHevcSupported has run once.
     */
    public static Boolean hevcSupported;

    /**
     * Probes by creating and releasing a video/hevc decoder. Any exception, including a missing
     * decoder, records false, and the result is cached in the static field.
     */
    public static boolean isHevcSupported() {
        if (hevcSupported == null) {
            try {
                MediaCodec codec = MediaCodec.createDecoderByType("video/hevc");
                codec.release();
                hevcSupported = Boolean.TRUE;
            } catch (Exception e) {
                hevcSupported = Boolean.FALSE;
            }
        }
        return hevcSupported;
    }

    /**
     * Decodes one encoded unit held between the buffer's position and limit. Units shorter than 5
     * bytes, and calls while started is false, are ignored. A presentationTimeUs of 0 or less asks
     * for a wall-clock timestamp. Output from this or earlier units is delivered before return,
     * and a decoder exception is printed and ends the call.
     */
    public final void decode(ByteBuffer encoded, long presentationTimeUs) {
        int vsspspsLength = encoded.remaining();
        if (started && vsspspsLength >= 5) {
            if (codec == null) {
                if ("video/avc".equals(mimeType)) {
                    // Copies the unit into an array so the NAL scan can index it directly; get()
                    // moves the position up to the limit.
                    byte[] srcArray = new byte[vsspspsLength];
                    encoded.get(srcArray);
                    // Back to the start, so the unit carrying SPS and PPS is decoded too.
                    encoded.rewind();
                    // Tries 4-byte start codes first and falls back to 3-byte ones; the chosen
                    // length is used for every later search in this unit.
                    byte[] SIG = {0, 0, 0, 1};
                    int naluPos = findStartCode(srcArray, vsspspsLength, 0, SIG);
                    if (naluPos == -1) {
                        SIG = new byte[]{0, 0, 1};
                        naluPos = findStartCode(srcArray, vsspspsLength, 0, SIG);
                    }
                    while (naluPos != -1) {
                        // The low five bits of the byte after a start code are the H.264 NAL unit
                        // type: 7 is SPS and 8 is PPS. Each set is taken once, as a view over
                        // srcArray reaching to the next start code or to the end of the unit.
                        if (sps == null && (srcArray[naluPos + SIG.length] & 0x1F) == 0x07) {
                            int nextNaluPos = findStartCode(srcArray, vsspspsLength, naluPos + SIG.length, SIG);
                            if (nextNaluPos != -1)
                                sps = ByteBuffer.wrap(srcArray, naluPos, nextNaluPos - naluPos + 1);
                            else
                                sps = ByteBuffer.wrap(srcArray, naluPos, vsspspsLength - naluPos);
                        }
                        if (pps == null && (srcArray[naluPos + SIG.length] & 0x1F) == 0x08) {
                            int nextNaluPos = findStartCode(srcArray, vsspspsLength, naluPos + SIG.length, SIG);
                            if (nextNaluPos != -1)
                                pps = ByteBuffer.wrap(srcArray, naluPos, nextNaluPos - naluPos + 1);
                            else
                                pps = ByteBuffer.wrap(srcArray, naluPos, vsspspsLength - naluPos);
                        }
                        // Stops scanning once both sets are known, so the remaining NAL units are
                        // not searched.
                        if (sps != null && pps != null) {
                            break;
                        }
                        naluPos = findStartCode(srcArray, vsspspsLength, naluPos + SIG.length, SIG);
                    }
                    // Without both sets no codec is created and the unit is dropped below; the
                    // next unit is scanned again.
                    if (sps != null && pps != null) {
                        if (useOutputImage)
                            startCodecFlexible(sps, pps);
                        else
                            startCodec(sps, pps);
                        // Restarts the timestamp clock for the new codec.
                        baseTimeNs = 0;
                    }
                } else {
                    // For other MIME types, the returned config bytes are copied into a heap array
                    // and passed as csd-0 only, with no csd-1.
                    ByteBuffer vsspspsBuffer = UVCCamera.nativeExtractVpsspspps(encoded, vsspspsLength);
                    if (vsspspsBuffer != null) {
                        byte[] vsspsArray = new byte[vsspspsBuffer.remaining()];
                        vsspspsBuffer.get(vsspsArray);
                        vsspspsBuffer = ByteBuffer.wrap(vsspsArray);
                        if (useOutputImage)
                            startCodecFlexible(vsspspsBuffer, null);
                        else
                            startCodec(vsspspsBuffer, null);
                        baseTimeNs = 0;
                    }
                }
            }
            // Still no codec, either because the config was not found or because the start failed.
            if (codec == null)
                return;
            // The first unit of a codec gets time 0 and sets the origin; later units get the
            // microseconds elapsed since then. Example: an origin of 1,000,000,000 ns and a
            // current time of 1,040,000,000 ns give 40000 µs.
            if (presentationTimeUs <= 0) {
                if (baseTimeNs == 0) {
                    baseTimeNs = System.nanoTime();
                    presentationTimeUs = 0;
                } else {
                    presentationTimeUs = (System.nanoTime() - baseTimeNs) / 1000;
                }
            }
            // decode
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Saved so each pass can undo the limit that was shrunk for a partial copy.
            final int oldLimit = encoded.limit();
            final int encodedLength = encoded.remaining();
            try {
                // pos counts bytes already queued, and positions are set absolutely from index 0.
                // Input and output are interleaved so the decoder can free input buffers while the
                // unit is still being fed.
                for (int pos = 0; pos < encodedLength; ) {

                    encoded.limit(oldLimit);
                    encoded.position(pos);
                    final int inputLength = encoded.remaining();
                    // Waits up to 500 µs. If no input buffer is free, pos is unchanged and the
                    // same bytes are retried after output is drained.
                    int inputBufId = codec.dequeueInputBuffer(500);
                    if (inputBufId >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufId];
                        int vacant = inputBuffer.remaining();
                        // A unit larger than the input buffer is split across buffers that share
                        // one timestamp. Example: 10000 bytes into a 4096-byte buffer queues 4096,
                        // and the next pass starts at pos 4096 with 5904 left.
                        if (vacant >= inputLength) {
                            inputBuffer.put(encoded);
                            pos += inputLength;
                            codec.queueInputBuffer(inputBufId, 0, inputLength, presentationTimeUs, 0);
                        } else {
                            pos += vacant;
                            // Shrinks the limit so put copies only what fits; the next pass
                            // restores it.
                            encoded.limit(encoded.position() + vacant);
                            inputBuffer.put(encoded);
                            codec.queueInputBuffer(inputBufId, 0, vacant, presentationTimeUs, 0);
                        }
                    }
                    for (; ; ) {
                        // Drains until no output is ready within 500 µs. A format change is
                        // applied and draining continues, while any other negative id ends the
                        // drain.
                        final int outputBufId = codec.dequeueOutputBuffer(info, 500);
                        if (outputBufId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            format = codec.getOutputFormat();
                            // Classifies the output layout for the raw buffer path; unknown
                            // formats are logged and treated as planar.
                            final int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                            switch (colorFormat) {
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                    semiPlanarOutput = true;
                                    break;
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                    semiPlanarOutput = false;
                                    break;
                                default:
                                    semiPlanarOutput = false;
                                    Log.w("HwH264UvcDecoder", "unknown format " + colorFormat);
                            }
                            width = format.getInteger(MediaFormat.KEY_WIDTH);
                            height = format.getInteger(MediaFormat.KEY_HEIGHT);
                            // Stride and slice height are optional keys. Missing or non-positive
                            // values fall back to width and height, read here before cropping
                            // narrows them.
                            stride = 0;
                            try {
                                stride = format.getInteger(MediaFormat.KEY_STRIDE);
                            } catch (Exception e) {
                            }
                            sliceHeight = 0;
                            try {
                                sliceHeight = format.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                            } catch (Exception e) {
                            }
                            if (stride <= 0)
                                stride = width;
                            if (sliceHeight <= 0)
                                sliceHeight = height;
                            // Crop bounds are inclusive, so visible size = right + 1 - left.
                            // Example: crop-left 0 and crop-right 1919 give 1920, and crop-top 0
                            // and crop-bottom 1079 give 1080 on a 1088-line buffer.
                            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                                width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
                            }
                            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                                height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
                            }
                            continue;
                        }
                        if (outputBufId < 0)
                            break;
                        if (useOutputImage) {
                            // With Image output, the crop rectangle rather than the format fields
                            // gives the size passed on; the local height shadows the field.
                            final android.media.Image image = codec.getOutputImage(outputBufId);
                            if (image != null) {
                                final Rect rect = image.getCropRect();
                                int cropWidth = rect.width(), height = rect.height();
                                if (listenerRef != null && listenerRef.get() != null) {
                                    ((FrameForwarder)listenerRef.get()).onImage(image, cropWidth, height, info.presentationTimeUs);
                                }

                            }
                        } else {
                            final ByteBuffer buffer = codec.getOutputBuffers()[outputBufId];
                            // An empty buffer delivers nothing, but it is still released below.
                            if (info.size > 0) {
                                // An 8-bit 4:2:0 frame needs 1.5 bytes per pixel, for example 640
                                // x 480 x 3 / 2 = 460800. A buffer with fewer remaining bytes is
                                // skipped.
                                final int expectedSize = width * height * 3 / 2;
                                if (buffer.remaining() >= expectedSize) {
                                    if (semiPlanarOutput) {
                                        if (listenerRef != null && listenerRef.get() != null) {
                                            final FrameForwarder listener = (FrameForwarder) listenerRef.get();
                                            // The frame reaches the camera only while both the
                                            // listener and its camera reference are still
                                            // reachable, and each push is followed by
                                            // flushPeriodically on that camera.
                                            int cstride = stride, csliceHeight = sliceHeight;
                                            int cwidth = width, cheight = height;
                                            long cpts = info.presentationTimeUs;
                                            final UVCCamera camera = (UVCCamera) listener.cameraRef.get();
                                            if (camera != null) {
                                                camera.pushSemiPlanarFrame(buffer, cstride, csliceHeight, cwidth, cheight, cpts);
                                                listener.flushPeriodically(camera);
                                            }
                                        }
                                    } else {
                                        if (listenerRef != null && listenerRef.get() != null) {
                                            final FrameForwarder listener = (FrameForwarder) listenerRef.get();
                                            int cstride = stride, csliceHeight = sliceHeight;
                                            int cwidth = width, cheight = height;
                                            long cpts = info.presentationTimeUs;
                                            final UVCCamera camera = (UVCCamera) listener.cameraRef.get();
                                            if (camera != null) {
                                                camera.pushPlanarFrame(buffer, cstride, csliceHeight, cwidth, cheight, cpts);
                                                listener.flushPeriodically(camera);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Every dequeued buffer is returned unrendered, whether delivered or
                        // skipped, because no output surface exists; holding one back would leave
                        // the decoder short of output buffers.
                        codec.releaseOutputBuffer(outputBufId, false);
                    }
                }
            } catch (final Exception e) {
                // Any codec error ends this unit: its remaining bytes are dropped and the codec is
                // left running.
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignores stop failures so the codec is still freed. Clearing started makes decode a no-op
     * until started is set again, and clearing sps and pps makes the next start extract new
     * parameter sets.
     */
    public final synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (final Exception e) {
            }
            codec.release();
            codec = null;
        }
        sps = pps = null;
        started = false;
    }

    /**
     * Configures a decoder for raw ByteBuffer output, using the current width and height fields,
     * 25 fps, and the config buffers as csd-0 and csd-1. The color format is the first the codec
     * advertises in this order: planar, semi-planar, packed planar, packed semi-planar, then the
     * QCOM and TI semi-planar formats. If none match, it stays semi-planar.
     */
    public final void startCodec(ByteBuffer sps, ByteBuffer pps) {
        format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setByteBuffer("csd-0", sps);
        if (pps != null)
            format.setByteBuffer("csd-1", pps);
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            final MediaCodecInfo codecInfo = codec.getCodecInfo();
            final MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
            if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
            } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
            } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
            } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
            }
            // No surface is given, so decoded frames come back in output buffers.
            codec.configure(format, null, null, 0);
            codec.start();
            started = true;
        } catch (final Exception e) {
            // On failure the codec is freed and codec stays null, so decode retries on its next
            // unit, and the listener is notified through onFormatChanged.
            e.printStackTrace();
            if (codec != null)
                codec.release();
            codec = null;
            if (listenerRef != null && listenerRef.get() != null) {
                ((FrameForwarder)listenerRef.get()).onFormatChanged(HwH264UvcDecoder.this);
            }
        }
    }

    /**
     * Releases the codec if the object is collected without an explicit release.
     */
    @Override
    public final void finalize() {
        release();
    }

    /**
     * Works like startCodec but requests the flexible YUV format so that frames are read with
     * getOutputImage. If the codec lacks that format, it falls back in the same order as
     * startCodec.
     */
    public final void startCodecFlexible(ByteBuffer sps, ByteBuffer pps) {
        format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setByteBuffer("csd-0", sps);
        if (pps != null)
            format.setByteBuffer("csd-1", pps);
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            final MediaCodecInfo codecInfo = codec.getCodecInfo();
            final MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
            // The assignment decides decode's output path for this codec and which start method
            // later codecs use.
            if (!(useOutputImage = supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))) {
                if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
                } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
                } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
                } else if (supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
                }
            }
            codec.configure(format, null, null, 0);
            codec.start();
            started = true;
        } catch (final Exception e) {
            e.printStackTrace();
            if (codec != null)
                codec.release();
            codec = null;
            if (listenerRef != null && listenerRef.get() != null) {
                ((FrameForwarder)listenerRef.get()).onFormatChanged(HwH264UvcDecoder.this);
            }
        }
    }
}
