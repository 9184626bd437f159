/*
 * Applies the internal-camera options dialog when it is confirmed. The spinner selection is mapped
 * to an entry of service.availableCameras and stored as the service's cameraId string. The view's
 * settings are then copied into cameraSource, and the camera is reopened only when the selection
 * changed. Nothing happens while the activity has no camera service.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.View;

import com.gallalio.android.usbdualcamera.InternalCameraOptionsView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import capture.CaptureSource;

import java.util.ArrayList;

public final class CameraSelectListener implements DialogInterface.OnClickListener {
    public final InternalCameraOptionsView view;
    public final MainActivity activity;
    public final int initialSelection;

    public CameraSelectListener(MainActivity activity, InternalCameraOptionsView view, int initialSelection) {
        this.activity = activity;
        this.view = view;
        this.initialSelection = initialSelection;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.activity.cameraService != null) {
            CaptureSource settings = this.activity.cameraService.cameraSource;
            InternalCameraOptionsView view = this.view;
            // the first spinner entry means "no camera"
            int index = view.cameraSpinner.getSelectedItemPosition() - 1;
            USBCameraService service = this.activity.cameraService;
            ArrayList cameras = service.availableCameras;
            // Example: spinner position 0 gives index -1 and clears cameraId, while position 3
            // picks availableCameras entry 2. An index past the end of the list also clears
            // cameraId.
            if (index >= 0 && index < cameras.size()) {
                service.cameraId = ((CameraEntry) cameras.get(index)).toString();
            } else {
                service.cameraId = null;
            }

            view.applyTo(settings);
            // initialSelection is on the same minus-one scale. A change closes the current camera.
            // If the first surface is ready, the camera reopens and the method returns without
            // updateFirstCameraState; otherwise the first camera view is made visible.
            if (index != this.initialSelection) {
                this.activity.cameraService.closeCameraResources();
                if (this.activity.firstSurfaceReady) {
                    this.activity.cameraService.openCamera2();
                    return;
                }
                this.activity.firstCameraView.setVisibility(View.VISIBLE);
            } else if (index < 0) {
                this.activity.cameraService.closeCameraResources();
            }

            this.activity.updateFirstCameraState();
        }
    }
}
