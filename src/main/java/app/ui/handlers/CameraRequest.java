/*
 * Immutable holder that ties together the service, an enabled flag, a configuration document file
 * and an integer type, all fixed in the constructor.
 */
package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

import androidx.documentfile.provider.DocumentFile;

public final class CameraRequest {
    public final int type;
    public final boolean enabled;
    public final DocumentFile config;
    public final USBCameraService service;

    public CameraRequest(USBCameraService service, boolean enabled, DocumentFile config, int type) {
        this.type = type;
        this.service = service;
        this.enabled = enabled;
        this.config = config;
    }
}
