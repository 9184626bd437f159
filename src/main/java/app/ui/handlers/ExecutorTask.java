/*
 * One class covers three jobs, chosen by kind in run. The meaning of target and arg follows kind:
 * for 6 they are an acceptor and a socket, for 7 the service and a USB device, and for 8 the
 * service and a camera. As the IErrorCallback, onError posts this same object to the service's
 * executor, where run reaches the default branch.
 */
package app.ui.handlers;

import android.hardware.usb.UsbDevice;

import com.gallalio.android.USBVideo.IErrorCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.net.Socket;

/**
 * Kind 6 serves one connection of the local server. Kind 7 reopens a camera after the user chose
 * its sub-device. Kind 8 is a camera's error callback: the error is reported, and the camera is
 * stopped on the service's executor.
 */
public final class ExecutorTask implements Runnable, IErrorCallback {
    public final Object target;
    public final int kind;
    public final Object arg;

    public ExecutorTask(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void onError(int code, String message) {
        USBCameraService service = (USBCameraService) this.target;
        USBCameraService.onCameraError(service, code, message);
        // The error is reported on the callback's thread, while the stop is queued to run later on
        // the executor.
        service.executeTask(this);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6:
                ((ConnectionAcceptor) this.target).server.serveClient((Socket) this.arg);
                return;
            case 7: {
                USBCameraService service = (USBCameraService) this.target;
                UsbDevice device = (UsbDevice) this.arg;
                UVCCamera secondary = service.secondaryCamera;
                // The device picks the slot: if it matches the secondary camera's device, that
                // camera is stopped; otherwise the primary is stopped, even when the device is
                // neither.
                if (secondary != null && device.equals(secondary.getDevice())) {
                    service.stopCameraTwo();
                } else {
                    service.stopCameraOne();
                }
                // The reopen runs inline on this thread, and the USB-audio preference defaults to
                // true when unset.
                new CameraOpenTask(service.logger, device, service.cameraController.openDevice(device), service.prefs.getBoolean("preferred_usb_audio_input", true), true, true).run();
                return;
            }
            default: {
                USBCameraService service = (USBCameraService) this.target;
                // Cameras are compared by identity, and a camera that is neither the current
                // primary nor the current secondary is left alone.
                if (this.arg == service.primaryCamera) {
                    service.stopCameraOne();
                } else if (this.arg == service.secondaryCamera) {
                    service.stopCameraTwo();
                }
                return;
            }
        }
    }
}
