package tasks;

import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * Kind 13 lays the previews out again after the preview area changed size (LayoutChangeListener).
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                ((MainActivity) this.target).layoutPreviews();
                return;
        }
    }
}
