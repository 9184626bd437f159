package app.ui.handlers;

import com.gallalio.android.USBVideo.IFrameCallback;
import com.gallalio.android.usbdualcamera.USBCameraService;

public final class FrameRunnable implements Runnable {
    public final int kind;
    public final IFrameCallback callback;
    public final float value;

    public FrameRunnable(IFrameCallback frameCallback, float f, int i) {
        this.kind = i;
        this.callback = frameCallback;
        this.value = f;
    }

    @Override
    public final void run() {
        // Kind 0 broadcasts status 0 and other kinds broadcast status 1, both with the stored
        // value. The callback must be a CameraFrameBitSet owned by a USBCameraService.
        switch (this.kind) {
            case 0:
                USBCameraService.broadcastStatus((USBCameraService) ((CameraFrameBitSet) this.callback).target, 0, this.value);
                return;
            default:
                USBCameraService.broadcastStatus((USBCameraService) ((CameraFrameBitSet) this.callback).target, 1, this.value);
                return;
        }
    }
}
