/*
 * Applies the resolution chosen in a VideoFormatView when the dialog button is clicked, comparing
 * the selection with the size captured at construction. Kind 0 compares width, height, type and
 * frame interval; other kinds ignore type. A changed size is applied by queuing
 * ApplyResolutionTask on the service only when shouldRestartCamera allows it. Otherwise kind 0
 * does nothing, while other kinds show a toast explaining the refusal, chosen by whether the
 * server has clients.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamera.VideoFormatView;
import com.gallalio.android.usbdualcamerapro.R;

public final class SizeChangeListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final VideoFormatView formatView;
    public final Size size;

    public SizeChangeListener(MainActivity activity, VideoFormatView formatView, Size size, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.formatView = formatView;
        this.size = size;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (this.kind) {
            case 0:
                Size newSize = formatView.getSelectedSize();
                // With no selection, nothing changes.
                if (newSize != null) {
                    Size size = this.size;
                    // An identical selection skips the restart. Keeping 1280x720 and the same
                    // interval but choosing another type still counts as a change for kind 0, but
                    // not for other kinds.
                    if (size.width == newSize.width && size.height == newSize.height && size.type == newSize.type && size.frameInterval == newSize.frameInterval) {
                        return;
                    }
                    USBCameraService usbCameraService = activity.cameraService;
                    if (usbCameraService != null && usbCameraService.shouldRestartCamera()) {
                        USBCameraService usbCameraService2 = activity.cameraService;
                        usbCameraService2.executeTask(new ApplyResolutionTask(usbCameraService2, newSize.width, newSize.height, newSize.type, newSize.frameInterval, false));
                        return;
                    }
                    return;
                }
                return;
            default:
                Size selectedSize = formatView.getSelectedSize();
                if (selectedSize == null) {
                    return;
                }
                Size size2 = this.size;
                // Type is not compared here, yet the selected type is still passed to the task.
                if (size2.width == selectedSize.width && size2.height == selectedSize.height && size2.frameInterval == selectedSize.frameInterval) {
                    return;
                }
                USBCameraService usbCameraService3 = activity.cameraService;
                if (usbCameraService3 != null) {
                    if (usbCameraService3.shouldRestartCamera()) {
                        USBCameraService usbCameraService4 = activity.cameraService;
                        usbCameraService4.executeTask(new ApplyResolutionTask(usbCameraService4, selectedSize.width, selectedSize.height, selectedSize.type, selectedSize.frameInterval, false));
                        return;
                    }
                    MjpegServer mjpegServer = activity.cameraService.recorder;
                    // A missing server or one with no clients gives the generic cannot change size
                    // message; connected clients give the client connected message.
                    if (mjpegServer == null || !mjpegServer.hasClients()) {
                        Toast.makeText(activity, R.string.cannot_change_size, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Toast.makeText(activity, R.string.client_connected_cannot_control, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
        }
    }
}
