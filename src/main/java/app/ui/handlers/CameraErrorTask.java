package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Error task of a UVC camera's status callback, run on the service's executor. The error is
 * reported, then the camera that raised it is stopped: kind 4 the primary, kind 5 the secondary.
 */
public final class CameraErrorTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int code;
    public final String message;

    public CameraErrorTask(Object target, int code, String message, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        USBCameraService service = ((ServiceCallbacks) this.target).service;
        USBCameraService.onCameraError(service, this.code, this.message);
        switch (this.kind) {
            case 4:
                USBCameraService.stopCameraOneOf(service);
                return;
            default:
                USBCameraService.stopCameraTwoOf(service);
                return;
        }
    }
}
