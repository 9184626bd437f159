package app.ui.handlers;

import app.ui.MultiKeyComparator;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.Collections;
import java.util.List;

/**
 * Kind 6 reopens the cameras at entry `value` of the camera's sizes (all formats, in the order of
 * MultiKeyComparator mode 7). The primary camera's list is used, or the secondary's without one. An
 * index outside the list changes nothing.
 */
public final class ReopenCamerasTask implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public ReopenCamerasTask(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                USBCameraService service = (USBCameraService) this.target;
                UVCCamera camera = service.primaryCamera != null ? service.primaryCamera : service.secondaryCamera;
                if (camera == null) {
                    return;
                }
                List<Size> sizes = camera.getSupportedSizes(-1);
                Collections.sort(sizes, new MultiKeyComparator(7));
                if (this.value >= 0 && this.value < sizes.size()) {
                    Size size = sizes.get(this.value);
                    service.openCameras(size.width, size.height, size.type, size.frameInterval, false);
                }
                return;
        }
    }
}
