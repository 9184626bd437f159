/*
 * Reacts to MediaProjection events for the service's screen capture. A content resize stores the
 * new size and reapplies the resolution only when the size actually differs. A stop unregisters
 * the callback, stops and drops the projection, then stops audio recording and screen capture and
 * shows a long toast.
 */
package app.ui.handlers;

import android.media.projection.MediaProjection;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

public final class CaptureCallback extends MediaProjection.Callback {

    public final USBCameraService service;

    public CaptureCallback(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final void onCapturedContentResize(int width, int height) {
        super.onCapturedContentResize(width, height);
        USBCameraService service = this.service;
        // Example: a resize report of the current size, say 1080 × 2400 again, changes nothing and
        // skips applyResolution.
        if (width != service.screenWidth || height != service.screenHeight) {
            service.screenWidth = width;
            service.screenHeight = height;
            service.applyResolution(width, height);
        }

    }

    @Override
    public final void onStop() {
        super.onStop();
        USBCameraService service = this.service;
        if (service.mediaProjection != null) {
            service.mediaProjection.unregisterCallback(service.projectionCallback);
            service.mediaProjection.stop();
            // The field is nulled after stop, so a second onStop skips this block and goes
            // straight to the other stop calls.
            service.mediaProjection = null;
        }

        service.stopAudioRecord();
        service.stopScreenCapture();
        service.showToast(Toast.LENGTH_LONG, service, service.getString(R.string.stop_capture_system_audio_output));
    }
}
