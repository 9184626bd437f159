// Stand-in for the OpenCV-based motion detector: compares the luma of successive frames.
package com.gallalio.android.OpenCV;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class MotionDetection {
    public interface Callback {
        void onMotionDetected(boolean motion);
    }

    private static final int STEP = 8;
    private static final int PIXEL_THRESHOLD = 24;
    private static final int SHARE_THRESHOLD = 2;
    public WeakReference callbackRef;
    public int timeout = 15;
    private volatile boolean running;
    private volatile long lastMotionMs;
    private byte[] previous;
    private int previousWidth;
    private int previousHeight;
    private boolean reported;

    public final synchronized void start() {
        previous = null;
        lastMotionMs = 0L;
        running = true;
    }

    public final synchronized void stop() {
        running = false;
        previous = null;
        lastMotionMs = 0L;
        report(false);
    }

    public final boolean isRunning() {
        return running;
    }

    // Motion counts as present until timeout seconds after the last frame that changed.
    public final boolean hasMotion() {
        long last = lastMotionMs;
        return running && last != 0L && System.currentTimeMillis() - last < timeout * 1000L;
    }

    // Samples the luma plane on an 8-pixel grid; a frame with 2% or more of the samples changed is motion.
    public final synchronized void feedFrame(ByteBuffer i420, int width, int height) {
        if (!running) {
            return;
        }
        int cols = width / STEP, rows = height / STEP;
        byte[] luma = new byte[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                luma[y * cols + x] = i420.get(y * STEP * width + x * STEP);
            }
        }
        if (previous != null && previousWidth == width && previousHeight == height && luma.length > 0) {
            int changed = 0;
            for (int i = 0; i < luma.length; i++) {
                if (Math.abs((luma[i] & 0xff) - (previous[i] & 0xff)) > PIXEL_THRESHOLD) {
                    changed++;
                }
            }
            if (changed * 100 >= SHARE_THRESHOLD * luma.length) {
                lastMotionMs = System.currentTimeMillis();
            }
        }
        previous = luma;
        previousWidth = width;
        previousHeight = height;
        report(hasMotion());
    }

    private void report(boolean motion) {
        if (motion != reported) {
            reported = motion;
            Object cb = callbackRef != null ? callbackRef.get() : null;
            if (cb instanceof Callback) {
                ((Callback) cb).onMotionDetected(motion);
            }
        }
    }
}
