// Stand-in for the USBVideo library's UVC camera: a test-pattern device with UVC-style controls and I420 helpers.
package com.gallalio.android.USBVideo;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.SparseArray;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import usb.StreamProfile;

public final class UVCCamera {
    public static final int FRAME_FORMAT_UNCOMPRESSED = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int FRAME_FORMAT_H264 = 2;
    public static final int FRAME_FORMAT_HEVC = 3;
    public static final int FRAME_FORMAT_HEVC_ALT = 4;
    public static final int FORMAT_DEFAULT = FRAME_FORMAT_MJPEG;
    // The formats in the order a pair of cameras looks for common sizes; the first four are the compressed ones.
    public static final int FRAME_FORMAT_FIRST = FRAME_FORMAT_MJPEG;
    public static final int FRAME_FORMAT_SECOND = FRAME_FORMAT_H264;
    public static final int FRAME_FORMAT_THIRD = FRAME_FORMAT_HEVC;
    public static final int FRAME_FORMAT_FOURTH = FRAME_FORMAT_HEVC_ALT;
    public static final int FORMAT_LAST = FRAME_FORMAT_UNCOMPRESSED;

    // brightness, contrast, hue, saturation, sharpness, gamma, white balance, backlight, gain, iris,
    // focus, pan, tilt, zoom, roll, exposure: device units, shown to the app in percent of the range.
    private static final int[] MIN = {-64, 0, -40, 0, 0, 72, 2800, 0, 0, 0, 0, -36000, -36000, 100, -180, 1};
    private static final int[] MAX = {64, 64, 40, 128, 6, 500, 6500, 2, 100, 10, 1023, 36000, 36000, 500, 180, 5000};
    private static final int[] DEF = {0, 32, 0, 64, 3, 100, 4600, 1, 0, 5, 68, 0, 0, 100, 0, 156};
    private static final int PROCESSING_CONTROLS = 0x80041fff;
    private static final int CAMERA_CONTROLS = 0x22aaa;
    private static final int EXPOSURE_MODES = 1 | 8;

    public StreamProfile profile;
    public int formatIndex;
    public int frameFormat = FRAME_FORMAT_MJPEG;
    public int frameWidth;
    public int frameHeight;
    public int mode;
    public int state;
    public boolean paramsLoaded;
    public Object sharedContext;
    private final FrameSource source = new FrameSource();
    private final ArrayList<Size> sizes = new ArrayList<>();
    private Size previewSize;
    private IErrorCallback errorCallback;
    private String errorMessage;
    private final int[] values = DEF.clone();
    private boolean autoFocus = true, autoWhiteBalance = true, autoContrast, autoHue;
    private int exposureMode = 8, powerlineFrequency = 1;

    public UVCCamera(Context context) {
    }

    public final synchronized void open(StreamProfile profile, int subDevice, float bandwidthFactor) {
        if (profile == null || profile.device == null) {
            throw new IllegalStateException("no USB device");
        }
        this.profile = profile;
        this.formatIndex = subDevice;
        this.sharedContext = source.lock;
        sizes.clear();
        long[] intervals = {333333L, 666666L};
        int[][] mjpeg = {{640, 480}, {1280, 720}, {1920, 1080}};
        for (int[] wh : mjpeg) {
            sizes.add(newSize(FRAME_FORMAT_MJPEG, wh[0], wh[1], intervals));
        }
        // Uncompressed frames need the whole USB bandwidth: smaller sizes, and fewer of them when shared.
        sizes.add(newSize(FRAME_FORMAT_UNCOMPRESSED, 640, 480, bandwidthFactor < 1.0f ? new long[]{666666L} : intervals));
        sizes.add(newSize(FRAME_FORMAT_UNCOMPRESSED, 1280, 720, new long[]{1000000L}));
        state = 2;
    }

    private static Size newSize(int format, int w, int h, long[] intervals) {
        Size size = new Size(intervals[0], format, w, h);
        size.frameIntervals = intervals;
        return size;
    }

    public final UsbDevice getDevice() {
        return profile != null ? profile.device : null;
    }

    public final String getDeviceName() {
        UsbDevice device = getDevice();
        if (device == null) {
            return null;
        }
        return device.getProductName() != null ? device.getProductName() : device.getDeviceName();
    }

    public final Size getDefaultSize() {
        return sizes.isEmpty() ? null : new Size(sizes.get(0));
    }

    public final Size getPreviewSize() {
        return previewSize != null ? new Size(previewSize) : null;
    }

    // format -1 lists every format.
    public final List<Size> getSupportedSizes(int format) {
        ArrayList<Size> list = new ArrayList<>();
        for (Size size : sizes) {
            if (format == -1 || size.type == format) {
                list.add(new Size(size));
            }
        }
        return list;
    }

    public final SparseArray<List<Size>> getSupportedSizes() {
        SparseArray<List<Size>> byFormat = new SparseArray<>();
        for (Size size : sizes) {
            if (byFormat.get(size.type) == null) {
                byFormat.put(size.type, getSupportedSizes(size.type));
            }
        }
        return byFormat;
    }

    public final synchronized boolean setPreviewSize(long interval, int width, int height, int format) {
        for (Size size : sizes) {
            if (size.width == width && size.height == height && (format == -1 || size.type == format)) {
                Size chosen = new Size(size);
                chosen.frameInterval = size.defaultFrameInterval;
                for (long i : size.frameIntervals) {
                    if (i == interval) {
                        chosen.frameInterval = i;
                    }
                }
                previewSize = chosen;
                frameFormat = chosen.type;
                frameWidth = width;
                frameHeight = height;
                errorMessage = null;
                return true;
            }
        }
        errorMessage = "unsupported size " + width + "x" + height + " " + getFormatName(format);
        return false;
    }

    // The test pattern is progressive: nothing to deinterlace.
    public final void setDeinterlace(int mode) {
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final void setStatusCallback(IErrorCallback callback) {
        source.statusCallback = callback;
    }

    public final void setErrorCallback(IErrorCallback callback) {
        errorCallback = callback;
    }

    public final void setFrameCallback(IFrameCallback callback) {
        source.frameCallback = callback;
    }

    public final void setMjpegCallback(IRawCallback callback) {
        source.rawCallback = callback;
    }

    public final void setPreviewDisplay(Surface surface) {
        source.surface = surface;
    }

    // The second camera of a pair delivers under the first one's lock, so the two never write a
    // shared composite at the same time.
    public final void setSharedContext(Object context) {
        if (context != null) {
            sharedContext = context;
            source.lock = context;
        }
    }

    public final void setFlip(boolean horizontal, boolean vertical) {
        source.flipH = horizontal;
        source.flipV = vertical;
    }

    // What the camera looks at: a still scene (true) or the moving pattern.
    public final void setStill(boolean still) {
        source.still = still;
    }

    public final void setRotation(int rotation) {
        mode = rotation;
    }

    public final synchronized void startPreview() {
        Size size = previewSize;
        if (profile == null || size == null) {
            errorMessage = profile == null ? "camera is not open" : "no preview size";
            if (errorCallback != null) {
                errorCallback.onError(-1, errorMessage);
            }
            return;
        }
        source.width = size.width;
        source.height = size.height;
        source.format = size.type;
        source.interval = size.frameInterval;
        source.start();
        state = 1;
    }

    public final void stopPreview() {
        source.stop();
        if (state == 1) {
            state = 2;
        }
    }

    public final synchronized void close() {
        stopPreview();
        profile = null;
        previewSize = null;
        state = 0;
    }

    public final void destroy() {
        close();
        source.frameCallback = null;
        source.rawCallback = null;
        source.statusCallback = null;
        source.surface = null;
        errorCallback = null;
    }

    // Every frame of the formats this device offers is a key frame.
    public final void requestKeyFrame() {
    }

    // This device has no audio function of its own.
    public final void setAudioEnabled(boolean enabled) {
    }

    // Frames pushed in are delivered at once; nothing is queued.
    public final void flush() {
    }

    // A decoded frame from the app's decoder, NV12 with the given stride and slice height.
    public final void pushSemiPlanarFrame(ByteBuffer buffer, int stride, int sliceHeight, int width, int height, long pts) {
        int uv = stride * sliceHeight;
        putImage(buffer, buffer, buffer, stride, stride, stride, 1, 2, 2, 0, 0, width, height, pts, uv, uv + 1);
    }

    public final void pushPlanarFrame(ByteBuffer buffer, int stride, int sliceHeight, int width, int height, long pts) {
        int cs = stride / 2;
        putImage(buffer, buffer, buffer, stride, cs, cs, 1, 1, 1, 0, 0, width, height, pts, stride * sliceHeight, stride * sliceHeight + cs * (sliceHeight / 2));
    }

    public final void putImage(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRowStride, int uRowStride, int vRowStride,
                               int yPixelStride, int uPixelStride, int vPixelStride, int top, int left, int width, int height, long pts) {
        putImage(y, u, v, yRowStride, uRowStride, vRowStride, yPixelStride, uPixelStride, vPixelStride, top, left, width, height, pts, 0, 0);
    }

    private void putImage(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRs, int uRs, int vRs, int yPs, int uPs, int vPs,
                          int top, int left, int width, int height, long pts, int uBase, int vBase) {
        int cw = width / 2, ch = height / 2;
        ByteBuffer i420 = ByteBuffer.allocateDirect(width * height * 3 / 2);
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                i420.put(r * width + c, y.get((top + r) * yRs + (left + c) * yPs));
            }
        }
        for (int r = 0; r < ch; r++) {
            for (int c = 0; c < cw; c++) {
                i420.put(width * height + r * cw + c, u.get(uBase + (top / 2 + r) * uRs + (left / 2 + c) * uPs));
                i420.put(width * height + cw * ch + r * cw + c, v.get(vBase + (top / 2 + r) * vRs + (left / 2 + c) * vPs));
            }
        }
        source.deliver(i420, width, height);
    }

    public final String getUvcVersion() {
        return "1.5";
    }

    public final void loadParams() {
        System.arraycopy(DEF, 0, values, 0, DEF.length);
        paramsLoaded = true;
    }

    // The device's own defaults for every control, the auto modes included.
    public final void resetControls() {
        System.arraycopy(DEF, 0, values, 0, DEF.length);
        autoFocus = autoWhiteBalance = true;
        autoContrast = autoHue = false;
        exposureMode = 8;
        powerlineFrequency = 1;
    }

    public final boolean isProcessingControlSupported(long flag) {
        return ((int) flag & PROCESSING_CONTROLS) == (int) flag;
    }

    public final boolean isCameraControlSupported(long flag) {
        return ((int) flag & CAMERA_CONTROLS) == (int) flag;
    }

    private int get(int i) {
        return Math.round((values[i] - MIN[i]) * 100f / (MAX[i] - MIN[i]));
    }

    private void set(int i, int percent) {
        values[i] = MIN[i] + Math.round((MAX[i] - MIN[i]) * Math.max(0, Math.min(100, percent)) / 100f);
    }

    public final int getBrightness() { return get(0); }
    public final void setBrightness(int v) { set(0, v); }
    public final int getContrast() { return get(1); }
    public final void setContrast(int v) { set(1, v); }
    public final int getHue() { return get(2); }
    public final void setHue(int v) { set(2, v); }
    public final int getSaturation() { return get(3); }
    public final void setSaturation(int v) { set(3, v); }
    public final int getSharpness() { return get(4); }
    public final void setSharpness(int v) { set(4, v); }
    public final int getGamma() { return get(5); }
    public final void setGamma(int v) { set(5, v); }
    public final int getWhiteBalance() { return get(6); }
    public final void setWhiteBalance(int v) { set(6, v); }
    public final int getBacklightComp() { return get(7); }
    public final void setBacklightComp(int v) { set(7, v); }
    public final int getGain() { return get(8); }
    public final void setGain(int v) { set(8, v); }
    public final int getIris() { return get(9); }
    public final void setIris(int v) { set(9, v); }
    public final int getFocus() { return get(10); }
    public final void setFocus(int v) { set(10, v); }
    public final int getPan() { return get(11); }
    public final void setPan(int v) { set(11, v); }
    public final int getTilt() { return get(12); }
    public final void setTilt(int v) { set(12, v); }
    public final int getZoom() { return get(13); }
    public final void setZoom(int v) { set(13, v); }
    public final int getRoll() { return get(14); }
    public final void setRoll(int v) { set(14, v); }
    public final int getExposure() { return get(15); }
    public final void setExposure(int v) { set(15, v); }

    public final boolean getAutoFocus() { return autoFocus; }
    public final void setAutoFocus(boolean on) { autoFocus = on; }
    public final boolean getAutoWhiteBalance() { return autoWhiteBalance; }
    public final void setAutoWhiteBalance(boolean on) { autoWhiteBalance = on; }
    public final boolean getAutoContrast() { return autoContrast; }
    public final void setAutoContrast(boolean on) { autoContrast = on; }
    public final boolean getAutoHue() { return autoHue; }
    public final void setAutoHue(boolean on) { autoHue = on; }

    // Reads the mode back from the device before it is changed.
    public final void prepareExposureMode() {
        if (!paramsLoaded) {
            loadParams();
        }
    }

    public final int getExposureMode() {
        return exposureMode;
    }

    // 1 manual, 2 auto, 4 shutter priority, 8 aperture priority; a mode the device lacks is ignored.
    public final void setExposureMode(int mode) {
        if ((mode & EXPOSURE_MODES) != 0 && Integer.bitCount(mode) == 1) {
            exposureMode = mode;
        }
    }

    public final int getPowerlineFrequency() {
        return powerlineFrequency;
    }

    // 0 off, 1 50 Hz, 2 60 Hz, 3 auto.
    public final void setPowerlineFrequency(int value) {
        if (value >= 0 && value <= 3) {
            powerlineFrequency = value;
        }
    }

    public static String getFormatName(int format) {
        switch (format) {
            case FRAME_FORMAT_UNCOMPRESSED:
                return "YUYV";
            case FRAME_FORMAT_MJPEG:
                return "MJPEG";
            case FRAME_FORMAT_H264:
                return "H264";
            case FRAME_FORMAT_HEVC:
            case FRAME_FORMAT_HEVC_ALT:
                return "HEVC";
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isHevcFormat(int format) {
        return format == FRAME_FORMAT_HEVC || format == FRAME_FORMAT_HEVC_ALT;
    }

    public static boolean isSupportedFormat(int format) {
        return format >= FRAME_FORMAT_UNCOMPRESSED && format <= FRAME_FORMAT_HEVC_ALT;
    }

    // The JPEGs of the test pattern raise no warnings.
    public static void nativeSetIgnoreJpegWarning(boolean ignore) {
    }

    public static void nativeDirectByteBufferCopy(ByteBuffer src, ByteBuffer dst, int size) {
        ByteBuffer s = src.duplicate();
        s.clear();
        s.limit(size);
        ByteBuffer d = dst.duplicate();
        d.clear();
        d.put(s);
    }

    // Returns the JPEG size written at the start of out, or 0 when it does not fit.
    public static int nativeI420ToJpeg(ByteBuffer i420, ByteBuffer out, int width, int height, int quality) {
        ByteBuffer jpeg = FrameSource.toJpeg(i420, width, height, quality);
        int size = jpeg.remaining();
        if (size > out.capacity()) {
            return 0;
        }
        ByteBuffer d = out.duplicate();
        d.clear();
        d.put(jpeg);
        return size;
    }

    // Blends an I420 overlay with its alpha plane into a corner of the frame (position bit 0: right,
    // bit 1: bottom), padding pixels from the edges.
    public static void nativeI420Blend(ByteBuffer frame, int width, int height, ByteBuffer overlay, ByteBuffer alpha,
                                       int ow, int oh, int position, int padding) {
        int x0 = ((position & 1) != 0 ? width - ow - padding : padding) & ~1;
        int y0 = ((position & 2) != 0 ? height - oh - padding : padding) & ~1;
        int ocw = (ow + 1) / 2, och = (oh + 1) / 2, cw = width / 2, ch = height / 2;
        for (int y = 0; y < oh; y++) {
            int fy = y0 + y;
            for (int x = 0; x < ow && fy >= 0 && fy < height; x++) {
                int fx = x0 + x;
                if (fx >= 0 && fx < width) {
                    int a = alpha.get(y * ow + x) & 0xff;
                    frame.put(fy * width + fx, mix(frame.get(fy * width + fx), overlay.get(y * ow + x), a));
                }
            }
        }
        for (int y = 0; y < och; y++) {
            int fy = y0 / 2 + y;
            for (int x = 0; x < ocw && fy >= 0 && fy < ch; x++) {
                int fx = x0 / 2 + x;
                if (fx >= 0 && fx < cw) {
                    int a = alpha.get(y * 2 * ow + x * 2) & 0xff;
                    int u = width * height + fy * cw + fx, v = u + cw * ch;
                    frame.put(u, mix(frame.get(u), overlay.get(ow * oh + y * ocw + x), a));
                    frame.put(v, mix(frame.get(v), overlay.get(ow * oh + ocw * och + y * ocw + x), a));
                }
            }
        }
    }

    private static byte mix(byte under, byte over, int alpha) {
        return (byte) (((under & 0xff) * (255 - alpha) + (over & 0xff) * alpha) / 255);
    }

    // Draws src scaled to size percent of half the frame width into a corner of dst (position as in
    // nativeI420Blend); quality 0 samples the nearest pixel, other values average a 2x2 block.
    public static void nativePipI420FrameBuffer(ByteBuffer dst, ByteBuffer src, int dw, int dh, int sw, int sh,
                                                int size, int padding, int position, int quality) {
        int pw = Math.max(2, dw * size / 200) & ~1, ph = Math.max(2, pw * sh / sw) & ~1;
        int x0 = ((position & 1) != 0 ? dw - pw - padding : padding) & ~1;
        int y0 = ((position & 2) != 0 ? dh - ph - padding : padding) & ~1;
        scale(src, 0, sw, sw, sh, dst, 0, dw, dw, dh, x0, y0, pw, ph, quality != 0);
        scale(src, sw * sh, sw / 2, sw / 2, sh / 2, dst, dw * dh, dw / 2, dw / 2, dh / 2, x0 / 2, y0 / 2, pw / 2, ph / 2, quality != 0);
        scale(src, sw * sh * 5 / 4, sw / 2, sw / 2, sh / 2, dst, dw * dh * 5 / 4, dw / 2, dw / 2, dh / 2, x0 / 2, y0 / 2, pw / 2, ph / 2, quality != 0);
    }

    private static void scale(ByteBuffer src, int sOff, int sStride, int sw, int sh, ByteBuffer dst, int dOff, int dStride,
                              int dw, int dh, int x0, int y0, int w, int h, boolean smooth) {
        for (int y = 0; y < h; y++) {
            int dy = y0 + y, sy = y * sh / h;
            for (int x = 0; x < w && dy >= 0 && dy < dh; x++) {
                int dx = x0 + x, sx = x * sw / w;
                if (dx < 0 || dx >= dw) {
                    continue;
                }
                int p = src.get(sOff + sy * sStride + sx) & 0xff;
                if (smooth) {
                    int sx1 = Math.min(sx + 1, sw - 1), sy1 = Math.min(sy + 1, sh - 1);
                    p = (p + (src.get(sOff + sy * sStride + sx1) & 0xff) + (src.get(sOff + sy1 * sStride + sx) & 0xff)
                            + (src.get(sOff + sy1 * sStride + sx1) & 0xff) + 2) / 4;
                }
                dst.put(dOff + dy * dStride + dx, (byte) p);
            }
        }
    }

    // Copies a w x h frame into one half of a side-by-side (2w x h) or top-bottom (w x 2h) frame.
    private static void compose(ByteBuffer dst, ByteBuffer src, boolean flipH, boolean flipV, int w, int h, boolean sideBySide, boolean second) {
        int dw = sideBySide ? w * 2 : w, dh = sideBySide ? h : h * 2;
        int[][] planes = {{0, 0, w, h, dw}, {w * h, dw * dh, w / 2, h / 2, dw / 2}, {w * h * 5 / 4, dw * dh * 5 / 4, w / 2, h / 2, dw / 2}};
        for (int[] p : planes) {
            int pw = p[2], ph = p[3];
            int xo = sideBySide && second ? pw : 0, yo = !sideBySide && second ? ph : 0;
            for (int y = 0; y < ph; y++) {
                int sy = flipV ? ph - 1 - y : y;
                for (int x = 0; x < pw; x++) {
                    int sx = flipH ? pw - 1 - x : x;
                    dst.put(p[1] + (yo + y) * p[4] + xo + x, src.get(p[0] + sy * pw + sx));
                }
            }
        }
    }

    public static void nativeStereoI420FrameLeftBuffer(ByteBuffer dst, ByteBuffer src, boolean flipH, boolean flipV, int w, int h) {
        compose(dst, src, flipH, flipV, w, h, true, false);
    }

    public static void nativeStereoI420FrameRightBuffer(ByteBuffer dst, ByteBuffer src, boolean flipH, boolean flipV, int w, int h) {
        compose(dst, src, flipH, flipV, w, h, true, true);
    }

    public static void nativeUpDownI420FrameUpBuffer(ByteBuffer dst, ByteBuffer src, boolean flipH, boolean flipV, int w, int h) {
        compose(dst, src, flipH, flipV, w, h, false, false);
    }

    public static void nativeUpDownI420FrameDownBuffer(ByteBuffer dst, ByteBuffer src, boolean flipH, boolean flipV, int w, int h) {
        compose(dst, src, flipH, flipV, w, h, false, true);
    }

    public static ByteBuffer nativeExtractSpspps(ByteBuffer stream, int length) {
        return extractParameterSets(stream, length, false);
    }

    public static ByteBuffer nativeExtractVpsspspps(ByteBuffer stream, int length) {
        return extractParameterSets(stream, length, true);
    }

    // Collects the parameter-set NAL units (H.264 SPS/PPS, HEVC VPS/SPS/PPS) of an Annex-B stream,
    // each behind a 4-byte start code; null unless all of them are present.
    private static ByteBuffer extractParameterSets(ByteBuffer stream, int length, boolean hevc) {
        ArrayList<int[]> nals = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < length; i++) {
            if (stream.get(i) == 0 && stream.get(i + 1) == 0 && stream.get(i + 2) == 1) {
                if (start >= 0) {
                    nals.add(new int[]{start, i});
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0) {
            nals.add(new int[]{start, length});
        }
        int found = 0, total = 0;
        ArrayList<int[]> wanted = new ArrayList<>();
        for (int[] nal : nals) {
            int end = nal[1];
            while (end > nal[0] && stream.get(end - 1) == 0) {
                end--;
            }
            if (end <= nal[0]) {
                continue;
            }
            int b = stream.get(nal[0]) & 0xff;
            int type = hevc ? (b >> 1) & 0x3f : b & 0x1f;
            int bit = hevc ? (type >= 32 && type <= 34 ? 1 << (type - 32) : 0) : (type == 7 ? 1 : type == 8 ? 2 : 0);
            if (bit != 0) {
                found |= bit;
                wanted.add(new int[]{nal[0], end});
                total += 4 + end - nal[0];
            }
        }
        if (found != (hevc ? 7 : 3)) {
            return null;
        }
        ByteBuffer out = ByteBuffer.allocateDirect(total);
        for (int[] nal : wanted) {
            out.putInt(1);
            for (int i = nal[0]; i < nal[1]; i++) {
                out.put(stream.get(i));
            }
        }
        out.flip();
        return out;
    }
}
