/*
 * Applies the screen-capture options dialog. The checkbox state goes to
 * service.screenCaptureEnabled, and the view's settings are copied into screenSource with mode
 * forced to 0. Capture is restarted only when the checkbox differs from its state when the dialog
 * opened. Nothing happens while the activity has no camera service.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.View;

import com.gallalio.android.usbdualcamera.InternalCameraOptionsView;
import com.gallalio.android.usbdualcamera.MainActivity;

import capture.CaptureSource;

public final class OptionsApplyListener implements DialogInterface.OnClickListener {
    public final boolean checked;
    public final InternalCameraOptionsView view;
    public final MainActivity activity;

    public OptionsApplyListener(MainActivity activity, InternalCameraOptionsView view, boolean checked) {
        this.activity = activity;
        this.view = view;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.cameraService != null) {
            CaptureSource settings = mainActivity.cameraService.screenSource;
            InternalCameraOptionsView view = this.view;
            boolean nowChecked = view.enableCheckBox.isChecked();
            this.activity.cameraService.screenCaptureEnabled = nowChecked;
            view.applyTo(settings);
            settings.mode = 0;
            // A toggle stops any running capture, signalled by a non-null virtualDisplay. If the
            // second surface is ready, startScreenOverlay runs and the method returns without
            // updateSecondCameraState; otherwise the second camera view is made visible.
            if (checked != nowChecked) {
                if (this.activity.cameraService.virtualDisplay != null) {
                    this.activity.cameraService.stopScreenCapture();
                }

                if (this.activity.secondSurfaceReady) {
                    this.activity.cameraService.startScreenOverlay();
                    return;
                }
                this.activity.secondCameraView.setVisibility(View.VISIBLE);
            } else if (!nowChecked) {
                this.activity.cameraService.stopScreenCapture();
            }

            this.activity.updateSecondCameraState();
        }
    }
}
