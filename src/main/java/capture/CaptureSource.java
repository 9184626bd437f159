package capture;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.Image;

import androidx.preference.PreferenceManager;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The phone camera ("camera") or the screen mirror ("screen") as a picture-in-picture source: its
 * images, turned by rotation and converted to I420 in buffer, are scaled into each USB camera frame
 * at corner mode. lock guards buffer, width and height.
 */
public final class CaptureSource {
    public final String name;
    public final ReentrantLock lock = new ReentrantLock();
    public int rotation;
    public int mode;
    public ByteBuffer buffer;
    // Size of the picture in buffer; 0 while there is none
    public int width;
    public int height;
    public USBCameraService service;

    public CaptureSource(String name) {
        this.name = name;
    }

    public final void attach(USBCameraService service) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        rotation = prefs.getInt(name + "_overlay_rotation", 0);
        mode = prefs.getInt(name + "_overlay_mode", 0);
        this.service = service;
    }

    public final void detach(USBCameraService service) {
        this.service = null;
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt(name + "_overlay_rotation", rotation).putInt(name + "_overlay_mode", mode).apply();
    }

    // Call with lock held. Sizes buffer for a w x h image cut to even sides; portrait swaps the
    // picture's sides.
    public final ByteBuffer prepareBuffer(int w, int h, boolean portrait) {
        w &= ~1;
        h &= ~1;
        int size = w * h * 3 / 2;
        if (buffer == null || buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size);
        }
        width = portrait ? h : w;
        height = portrait ? w : h;
        return buffer;
    }

    // Writes a YUV_420_888 or RGBA_8888 image into out as I420, turned by rotation quarter turns
    // clockwise. Chroma is taken from the top-left pixel of each 2x2 block. An odd last row or
    // column is left out, so the picture has whole chroma blocks (prepareBuffer sizes it so).
    public static void convertImage(Image image, ByteBuffer out, int rotation) {
        int w = image.getWidth() & ~1;
        int h = image.getHeight() & ~1;
        int ow = (rotation & 1) == 0 ? w : h;
        int oh = (rotation & 1) == 0 ? h : w;
        int lumaSize = ow * oh;
        Image.Plane[] planes = image.getPlanes();
        boolean rgba = image.getFormat() == PixelFormat.RGBA_8888;
        ByteBuffer p0 = planes[0].getBuffer();
        int stride0 = planes[0].getRowStride();
        ByteBuffer p1 = rgba ? null : planes[1].getBuffer();
        ByteBuffer p2 = rgba ? null : planes[2].getBuffer();
        int stride1 = rgba ? 0 : planes[1].getRowStride();
        int step1 = rgba ? 0 : planes[1].getPixelStride();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int tx = x;
                int ty = y;
                switch (rotation) {
                    case 1:
                        tx = h - 1 - y;
                        ty = x;
                        break;
                    case 2:
                        tx = w - 1 - x;
                        ty = h - 1 - y;
                        break;
                    case 3:
                        tx = y;
                        ty = w - 1 - x;
                        break;
                }
                boolean chroma = ((tx | ty) & 1) == 0;
                int luma;
                int u = 0;
                int v = 0;
                if (rgba) {
                    int i = y * stride0 + x * 4;
                    int r = p0.get(i) & 255;
                    int g = p0.get(i + 1) & 255;
                    int b = p0.get(i + 2) & 255;
                    // BT.601 limited range
                    luma = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                } else {
                    luma = p0.get(y * stride0 + x);
                    if (chroma) {
                        int i = (y >> 1) * stride1 + (x >> 1) * step1;
                        u = p1.get(i);
                        v = p2.get(i);
                    }
                }
                out.put(ty * ow + tx, (byte) luma);
                if (chroma) {
                    int i = (ty >> 1) * (ow >> 1) + (tx >> 1);
                    out.put(lumaSize + i, (byte) u);
                    out.put(lumaSize + lumaSize / 4 + i, (byte) v);
                }
            }
        }
    }

    // A screen image; skipped while the previous one is still being converted or blended.
    public final void offer(Image image) {
        if (lock.tryLock()) {
            try {
                convertImage(image, prepareBuffer(image.getWidth(), image.getHeight(), rotation == 1 || rotation == 3), rotation);
            } finally {
                lock.unlock();
            }
        }
    }

    // Drops the picture; the buffer is kept for the next image.
    public final void clear() {
        lock.lock();
        width = 0;
        height = 0;
        lock.unlock();
    }

    // Drops the picture and its buffer when the source stops.
    public final void reset() {
        lock.lock();
        width = 0;
        height = 0;
        buffer = null;
        lock.unlock();
    }

    // Scales the picture into the I420 frame (frameWidth x frameHeight).
    public final void feedFrame(ByteBuffer frame, int frameWidth, int frameHeight) {
        USBCameraService svc = service;
        if (svc == null || width == 0) {
            return;
        }
        lock.lock();
        try {
            if (width > 0 && height > 0) {
                UVCCamera.nativePipI420FrameBuffer(frame, buffer, frameWidth, frameHeight, width, height, svc.pipSize, svc.pipPadding, mode, svc.pipQuality);
            }
        } finally {
            lock.unlock();
        }
    }
}
