package app.ui.handlers;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import holders.CameraHolder;

/**
 * Kind 27 runs on the camera executor after a CameraOpenTask and tells the activity which devices
 * are open now (status 34) and which slots hold a camera, so it gives a new camera its preview
 * (statuses 18/19). Kind 28 starts motion detection again once a camera opened.
 * Kind 25 sizes MainActivity's screen preview again after the screen's layout changed.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 25:
                ((MainActivity) this.target).updateSecondaryViews();
                return;
            case 27:
                CameraHolder.prepare(((CameraOpenTask) this.target).holder);
                ((USBCameraService) ((CameraOpenTask) this.target).holder.service).reinitSurfaces();
                return;
            default:
                ((CameraServiceTask) this.target).service.startMotionRecording();
                return;
        }
    }
}
