package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

import config.CameraConfig;

/**
 * Immutable bundle for one camera request: the service, an enabled flag, the configuration and a
 * type code.
 */
public final class CameraRequest {
    public final int type;
    public final boolean enabled;
    public final CameraConfig config;
    public final USBCameraService service;

    public CameraRequest(USBCameraService service, boolean enabled, CameraConfig config, int type) {
        this.type = type;
        this.service = service;
        this.enabled = enabled;
        this.config = config;
    }
}
