/*
 * Holds one set of capture settings as final fields set in the constructor, so the Runnable can be
 * posted and run later on whatever thread takes it.
 */
package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Reopens the service's UVC cameras at a size, format and frame interval.
 */
public final class ApplyResolutionTask implements Runnable {
    public final USBCameraService service;
    public final int width;
    public final int height;
    public final int format;
    public final long frameInterval;
    public final boolean exchanged;

    public ApplyResolutionTask(USBCameraService service, int width, int height, int format, long frameInterval, boolean exchanged) {
        this.service = service;
        this.width = width;
        this.height = height;
        this.format = format;
        this.frameInterval = frameInterval;
        this.exchanged = exchanged;
    }

    @Override
    public final void run() {
        // All six values are handed to openCameras unchanged, in the order they were given.
        service.openCameras(width, height, format, frameInterval, exchanged);
    }
}
