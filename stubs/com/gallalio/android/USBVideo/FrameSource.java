// Stand-in for the USBVideo library's capture thread: makes a moving I420 test pattern and hands frames to the callbacks.
package com.gallalio.android.USBVideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class FrameSource implements Runnable {
    private static final int[] BAR_RGB = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x101010};

    public int width;
    public int height;
    public int format;
    public long interval;
    public boolean flipH;
    public boolean flipV;
    // A still scene: every frame shows the same picture
    public volatile boolean still;
    public volatile IFrameCallback frameCallback;
    public volatile IRawCallback rawCallback;
    public volatile IErrorCallback statusCallback;
    public volatile Surface surface;
    public Object lock = new Object();
    private volatile boolean running;
    private Thread thread;
    private ByteBuffer frame;
    private Bitmap preview;
    private int[] previewPixels;
    private long startNs;

    public final synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this, "UVCCamera");
        thread.start();
    }

    public final void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        int w = width, h = height;
        long periodNs = Math.max(interval, 100000L) * 100L;
        frame = ByteBuffer.allocateDirect(w * h * 3 / 2);
        startNs = System.nanoTime();
        IFrameCallback cb = frameCallback;
        if (cb != null) {
            cb.onFrameSizeChanged(w, h);
        }
        long next = startNs, rateStart = startNs;
        int count = 0, n = 0;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    break;
                }
            }
            next += periodNs;
            drawPattern(frame, w, h, still ? n : n++);
            try {
                deliver(frame, w, h);
                IRawCallback raw = rawCallback;
                if (raw != null && format == UVCCamera.FRAME_FORMAT_MJPEG) {
                    raw.onRaw(toJpeg(frame, w, h, 80), (System.nanoTime() - startNs) / 1000L);
                }
            } catch (RuntimeException e) {
                IErrorCallback status = statusCallback;
                if (status != null) {
                    status.onError(1, String.valueOf(e));
                }
            }
            count++;
            long now = System.nanoTime();
            if (now - rateStart >= 1000000000L) {
                cb = frameCallback;
                if (cb != null) {
                    cb.onFrameRateUpdated(count * 1e9f / (now - rateStart));
                }
                count = 0;
                rateStart = now;
            }
        }
    }

    // Hands one I420 frame to the frame callback (when it wants it) and to the preview surface.
    public final void deliver(ByteBuffer i420, int w, int h) {
        synchronized (lock) {
            IFrameCallback cb = frameCallback;
            i420.clear();
            if (cb != null && cb.onFramePreprocess(i420, w, h, format)) {
                i420.clear();
                cb.onFrame(i420, w, h);
            }
        }
        Surface s = surface;
        if (s != null && s.isValid()) {
            drawPreview(s, i420, w, h);
        }
    }

    private void drawPreview(Surface s, ByteBuffer i420, int w, int h) {
        int pw = w / 2, ph = h / 2;
        if (preview == null || preview.getWidth() != pw || preview.getHeight() != ph) {
            preview = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
            previewPixels = new int[pw * ph];
        }
        toArgb(i420, w, h, 2, previewPixels);
        preview.setPixels(previewPixels, 0, pw, 0, 0, pw, ph);
        try {
            Canvas canvas = s.lockCanvas(null);
            canvas.drawBitmap(preview, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            s.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            surface = null;
        }
    }

    // BT.601 I420 to ARGB, every step-th pixel.
    private static void toArgb(ByteBuffer i420, int w, int h, int step, int[] out) {
        int pw = w / step, ph = h / step, uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int sx = x * step, sy = y * step;
                int yy = (i420.get(sy * w + sx) & 0xff) - 16;
                int u = (i420.get(uOff + sy / 2 * (w / 2) + sx / 2) & 0xff) - 128;
                int v = (i420.get(vOff + sy / 2 * (w / 2) + sx / 2) & 0xff) - 128;
                int r = clamp((298 * yy + 409 * v + 128) >> 8);
                int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * yy + 516 * u + 128) >> 8);
                out[y * pw + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
    }

    // Eight colour bars scrolling left, with a white square moving across the middle.
    private void drawPattern(ByteBuffer out, int w, int h, int n) {
        int cw = w / 2, ch = h / 2;
        byte[] rowY = new byte[w], rowU = new byte[cw], rowV = new byte[cw];
        int shift = n * 4 % w;
        for (int x = 0; x < w; x++) {
            int sx = flipH ? w - 1 - x : x;
            int rgb = BAR_RGB[(sx + shift) % w * 8 / w];
            int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
            rowY[x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((x & 1) == 0) {
                rowU[x / 2] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                rowV[x / 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        int side = Math.max(2, h / 6) & ~1;
        int span = Math.max(1, w - side);
        int bx = (n * 8 / span % 2 == 0 ? n * 8 % span : span - n * 8 % span) & ~1;
        int by = (flipV ? h - h / 3 - side : h / 3) & ~1;
        for (int y = 0; y < h; y++) {
            out.position(y * w);
            if (y >= by && y < by + side) {
                byte[] row = rowY.clone();
                java.util.Arrays.fill(row, bx, Math.min(w, bx + side), (byte) 235);
                out.put(row);
            } else {
                out.put(rowY);
            }
        }
        for (int y = 0; y < ch; y++) {
            boolean box = y * 2 >= by && y * 2 < by + side;
            byte[] u = rowU, v = rowV;
            if (box) {
                u = rowU.clone();
                v = rowV.clone();
                java.util.Arrays.fill(u, bx / 2, Math.min(cw, (bx + side) / 2), (byte) 128);
                java.util.Arrays.fill(v, bx / 2, Math.min(cw, (bx + side) / 2), (byte) 128);
            }
            out.position(w * h + y * cw);
            out.put(u);
            out.position(w * h + cw * ch + y * cw);
            out.put(v);
        }
        out.clear();
    }

    static ByteBuffer toJpeg(ByteBuffer i420, int w, int h, int quality) {
        int[] argb = new int[w * h];
        toArgb(i420, w, h, 1, argb);
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        byte[] jpeg = out.toByteArray();
        ByteBuffer buf = ByteBuffer.allocateDirect(jpeg.length);
        buf.put(jpeg);
        buf.flip();
        return buf;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : c > 255 ? 255 : c;
    }
}
