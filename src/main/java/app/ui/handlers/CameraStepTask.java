/*
 * Runs one step on the holder's service, cast to USBCameraService: action 0 stops camera one,
 * action 1 stops camera two, and any other value ejects storage.
 */
package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;
import holders.CameraHolder;

public final class CameraStepTask implements Runnable {
    public final int action;
    public final CameraHolder holder;

    public CameraStepTask(CameraHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void run() {
        CameraHolder ch = this.holder;
        switch (this.action) {
            case 0:
                USBCameraService svcA = (USBCameraService)ch.service;
                svcA.stopCameraOne();
                break;
            case 1:
                USBCameraService svcB = (USBCameraService)ch.service;
                svcB.stopCameraTwo();
                break;
            // Every value other than 0 and 1, negatives included, reaches this eject branch.
            default:
                USBCameraService svcC = (USBCameraService)ch.service;
                svcC.ejectStorage();
                break;
        }
    }
}
