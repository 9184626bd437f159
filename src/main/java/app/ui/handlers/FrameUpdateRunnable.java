/*
 * Draws an overlay onto the service's frame buffers, passing a progress fraction of timestamp
 * divided by the service's lastRecordTime. The two constructors differ only in argument order, and
 * that order sets the kind: (x, y, timestamp) gives kind 1, drawing on encoder3 with camera2Name;
 * (timestamp, x, y) gives kind 0, drawing on encoder2 and, when a secondary camera exists, also on
 * encoder1 with coordinates scaled by display mode.
 */
package app.ui.handlers;

import com.gallalio.android.USBVideo.IFrameCallback;
import com.gallalio.android.usbdualcamera.USBCameraService;

public final class FrameUpdateRunnable implements Runnable {
    public final int x;
    public final int y;
    public final int kind;
    public final IFrameCallback callback;
    public final long timestamp;

    public FrameUpdateRunnable(CameraFrameBitSet frameCallback, int x, int y, long timestamp) {
        kind = 1;
        callback = frameCallback;
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }

    public FrameUpdateRunnable(CameraFrameBitSet frameCallback, long timestamp, int x, int y) {
        kind = 0;
        callback = frameCallback;
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                USBCameraService usbCameraService = (USBCameraService) ((CameraFrameBitSet) callback).target;
                // Float division, for example timestamp 1500 over lastRecordTime 3000 gives 0.5. A
                // zero lastRecordTime gives Infinity or NaN rather than an exception.
                float progress = (((float) timestamp) * 1.0f) / ((float) usbCameraService.lastRecordTime);
                // encoder2 is drawn on when there is no secondary camera, or when there is one and
                // hasSecondaryOutput is true.
                if (usbCameraService.secondaryCamera == null || usbCameraService.hasSecondaryOutput()) {
                    usbCameraService.drawOverlay(usbCameraService.encoder2, usbCameraService.camera1Name, x, y, progress);
                }
                if (usbCameraService.secondaryCamera != null) {
                    FrameBuffer frameBuffer = usbCameraService.encoder1;
                    String name = usbCameraService.name3;
                    int mode = usbCameraService.displayMode;
                    // Side-by-side layouts double the coordinate along the combined axis
                    int overlayX = x;
                    // With mode 1 and x 320, the encoder1 overlay lands at x 640 while y is
                    // unchanged. Any mode other than 1 or 2 leaves both coordinates as given.
                    if (mode == 1) {
                        overlayX *= 2;
                    }
                    int overlayY = y;
                    if (mode == 2) {
                        overlayY *= 2;
                    }
                    usbCameraService.drawOverlay(frameBuffer, name, overlayX, overlayY, progress);
                    return;
                }
                return;
            default:
                USBCameraService service = (USBCameraService) ((CameraFrameBitSet) callback).target;
                service.drawOverlay(service.encoder3, service.camera2Name, x, y, (((float) timestamp) * 1.0f) / ((float) service.lastRecordTime));
                return;
        }
    }
}
