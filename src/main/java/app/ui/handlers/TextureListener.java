/*
 * Reacts to two TextureViews of the main activity. When a surface becomes available, it sets that
 * view's ready flag and, if the activity has a service, starts the matching source. When it is
 * destroyed, it only clears the flag. If cameraService is null, the flag alone records that the
 * surface exists.
 */
package app.ui.handlers;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Listener of the phone-camera preview (kind 0) and the screen preview (kind 1). Once the view's
 * surface exists the service opens that source into it.
 */
public final class TextureListener implements TextureView.SurfaceTextureListener {
    public final MainActivity activity;
    public final int kind;

    public TextureListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // cameraService may be null. In that case only the flag is set and no source is started.
        USBCameraService service = activity.cameraService;
        switch (kind) {
            case 0:
                activity.firstSurfaceReady = true;
                if (service != null)
                    service.openCamera2();
                return;
            // Any kind other than 0 is treated as the screen preview, in both callbacks.
            default:
                activity.secondSurfaceReady = true;
                if (service != null)
                    service.startScreenOverlay();
                return;
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        switch (kind) {
            case 0:
                activity.firstSurfaceReady = false;
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true;
            default:
                activity.secondSurfaceReady = false;
                return true;
        }
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
