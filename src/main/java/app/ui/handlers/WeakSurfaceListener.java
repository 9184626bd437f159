/*
 * Connects a ZoomableTextureView's SurfaceTexture to the service camera at index. When the texture
 * is available, it wraps it in a new Surface, stores it on the view's surface field and passes it
 * to setPreviewSurface. When the texture is destroyed, it passes null and releases that Surface.
 * The view's surface field is shared state, and reset runs before a new Surface is stored so the
 * old one is released first. The activity is fetched through the weak reference on each callback,
 * so a collected activity or a missing service leaves the camera untouched.
 */
package app.ui.handlers;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;

/**
 * Hands the Surface of one preview view to the camera of its slot; it holds the activity weakly.
 */
public final class WeakSurfaceListener implements TextureView.SurfaceTextureListener {
    public final WeakReference<MainActivity> activityRef;
    public final ZoomableTextureView view;
    public final int index;

    public WeakSurfaceListener(MainActivity activity, ZoomableTextureView view, int index) {
        this.activityRef = new WeakReference<>(activity);
        this.view = view;
        this.index = index;
    }

    // Releases the view's Surface; the next camera of the slot gets a new one (status 18).
    public final void reset() {
        // The null check lets reset run from both callbacks, and more than once, without releasing
        // twice.
        if (view.surface != null) {
            view.surface.release();
            view.surface = null;
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        MainActivity activity = activityRef.get();
        USBCameraService service = activity == null ? null : activity.cameraService;
        // With no camera at index, no Surface is created and the view's field stays as it was.
        if (service != null && service.getCamera(index) != null) {
            reset();
            view.surface = new Surface(surface);
            service.setPreviewSurface(index, view.surface);
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        MainActivity activity = activityRef.get();
        USBCameraService service = activity == null ? null : activity.cameraService;
        // The camera is handed null before its Surface is released. reset runs whether or not the
        // service can be reached.
        if (service != null)
            service.setPreviewSurface(index, null);
        reset();
        // true lets TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
