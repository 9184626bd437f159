package app.ui.handlers;

import android.view.View;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.VideoOptionsView;

/**
 * Click listener chosen by kind. Kind 3 is the Reset button of a VideoOptionsView: the camera's
 * controls go back to their defaults and the panel shows them.
 */
public final class ResetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ResetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 3: {
                VideoOptionsView view = (VideoOptionsView) this.target;
                UVCCamera camera = view.findCamera(v);
                if (camera == null)
                    return;
                camera.resetControls();
                view.syncControls(camera);
                return;
            }
        }
    }
}
