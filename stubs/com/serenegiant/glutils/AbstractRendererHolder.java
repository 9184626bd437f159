// Stand-in for serenegiant glutils' surface distributor: frames drawn into its input Surface are copied to every added Surface.
package com.serenegiant.glutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Copies each RGBA frame written to the ImageReader's Surface into a Bitmap on its own handler
 * thread, then draws it scaled onto every added Surface through a Canvas, dropping any Surface
 * whose lock or post throws; the serenegiant library does this with OpenGL ES rendering instead of
 * Canvas copies.
 */
public abstract class AbstractRendererHolder implements ImageReader.OnImageAvailableListener {
    private final SparseArray<Surface> surfaces = new SparseArray<>();
    private final HandlerThread thread = new HandlerThread("RendererHolder");
    private final Handler handler;
    private ImageReader reader;
    private Bitmap bitmap;

    AbstractRendererHolder(int width, int height) {
        thread.start();
        handler = new Handler(thread.getLooper());
        resize(width, height);
    }

    public final synchronized Surface getSurface() {
        return reader != null ? reader.getSurface() : null;
    }

    public final synchronized void resize(int width, int height) {
        if (reader != null && reader.getWidth() == width && reader.getHeight() == height) {
            return;
        }
        if (reader != null) {
            reader.close();
        }
        reader = ImageReader.newInstance(Math.max(1, width), Math.max(1, height), PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this, handler);
    }

    // recordable: the Surface feeds an encoder; every Surface gets every frame here.
    public final void addSurface(int id, Surface surface, boolean recordable) {
        synchronized (surfaces) {
            surfaces.put(id, surface);
        }
    }

    public final void removeSurface(int id) {
        synchronized (surfaces) {
            surfaces.remove(id);
        }
    }

    public final void removeSurfaceAll() {
        synchronized (surfaces) {
            surfaces.clear();
        }
    }

    @Override
    public final void onImageAvailable(ImageReader r) {
        Image image = r.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        int w = image.getWidth(), h = image.getHeight();
        int rowPixels = plane.getRowStride() / plane.getPixelStride();
        if (bitmap == null || bitmap.getWidth() != rowPixels || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(rowPixels, h, Bitmap.Config.ARGB_8888);
        }
        ByteBuffer pixels = plane.getBuffer();
        pixels.limit(Math.min(pixels.capacity(), rowPixels * h * 4));
        bitmap.copyPixelsFromBuffer(pixels);
        image.close();
        Rect src = new Rect(0, 0, w, h);
        synchronized (surfaces) {
            for (int i = surfaces.size() - 1; i >= 0; i--) {
                Surface s = surfaces.valueAt(i);
                try {
                    Canvas canvas = s.lockCanvas(null);
                    canvas.drawBitmap(bitmap, src, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                    s.unlockCanvasAndPost(canvas);
                } catch (RuntimeException e) {
                    surfaces.removeAt(i);
                }
            }
        }
    }

    public final synchronized void release() {
        removeSurfaceAll();
        if (reader != null) {
            reader.close();
            reader = null;
        }
        thread.quitSafely();
    }
}
