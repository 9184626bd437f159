package app.ui.handlers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.nio.ByteBuffer;

/**
 * The OSD text of one output. drawOverlay paints bitmap through canvas and converts it to
 * i420Buffer plus alphaBuffer (width x height); blendOverlay blends those into the frame. Both
 * take this object's monitor while they touch the fields.
 */
public final class FrameBuffer {
    public Bitmap bitmap;
    public Canvas canvas;
    public int width;
    public int height;
    public ByteBuffer i420Buffer;
    public ByteBuffer alphaBuffer;
    // Horizontal offset of the scrolling custom text
    public int scrollX;

    // The bitmap is dropped, not recycled: drawOverlay may still be drawing on it outside the lock.
    public final void releaseBuffers() {
        synchronized (this) {
            bitmap = null;
            canvas = null;
            i420Buffer = null;
            alphaBuffer = null;
        }
    }
}
