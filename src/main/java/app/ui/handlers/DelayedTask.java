package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Main-thread step of the service. Kind 0 runs after the last camera stopped and sends status 22,
 * which lets the activity handle "no camera". Kind 1 runs before the cameras are reopened and sends
 * status 36, which only refreshes the activity's camera controls.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final USBCameraService service;

    public DelayedTask(USBCameraService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.sendStatusBroadcast(22, -1);
                return;
            default:
                this.service.sendStatusBroadcast(36, -1);
                return;
        }
    }
}
