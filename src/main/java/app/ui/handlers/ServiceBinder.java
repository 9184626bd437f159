package app.ui.handlers;

import android.os.Binder;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Returned by the service's onBind. A client in the same process reads the service from it.
 */
public final class ServiceBinder extends Binder {
    public final USBCameraService service;

    public ServiceBinder(USBCameraService service) {
        this.service = service;
    }
}
