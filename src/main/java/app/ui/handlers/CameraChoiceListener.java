/*
 * Handles the pick made in a per-device camera dialog: the chosen index is stored in
 * USBCameraService.sparseIntArrayDefault under the device's key, and the device is then handled as
 * newly attached. Mode 0 refreshes the session state first. Modes 1 and 2 skip the refresh. Any
 * other mode refreshes and re-attaches, except when item 0 is picked while the service already has
 * a camera.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

public final class CameraChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final UsbDevice device;
    public final MainActivity activity;

    public CameraChoiceListener(MainActivity activity, UsbDevice device, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.device = device;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.mode) {
        case 0:
            this.activity.cameraService.refreshSessionState();
            // The choice is put into the map before onDeviceAttached runs for the same device, so
            // it is already stored when that call starts.
            USBCameraService.sparseIntArrayDefault.put(USBCameraService.getDeviceKey(this.device), which);
            this.activity.cameraService.onDeviceAttached(this.device);
            dialog.dismiss();
            return;
        case 1:
            int state = MainActivity.DEFAULT_STATE;
            USBCameraService.sparseIntArrayDefault.put(USBCameraService.getDeviceKey(this.device), which);
            this.activity.cameraService.onDeviceAttached(this.device);
            dialog.dismiss();
            return;
        case 2:
            state = MainActivity.DEFAULT_STATE;
            USBCameraService.sparseIntArrayDefault.put(USBCameraService.getDeviceKey(this.device), which);
            this.activity.cameraService.onDeviceAttached(this.device);
            dialog.dismiss();
            return;
        default:
            state = MainActivity.DEFAULT_STATE;
            USBCameraService.sparseIntArrayDefault.put(USBCameraService.getDeviceKey(this.device), which);
            // Example: which = 0 with hasCamera() true stores the choice but neither refreshes nor
            // re-attaches; which = 1 always does both.
            if (which != 0 || !this.activity.cameraService.hasCamera()) {
                this.activity.cameraService.refreshSessionState();
                this.activity.cameraService.onDeviceAttached(this.device);
            }

            // The dialog is dismissed in every mode, including the branch that skips re-attaching.
            dialog.dismiss();
        }
    }
}
