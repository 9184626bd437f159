package app.ui.handlers;

import android.app.Activity;
import android.view.View;

/**
 * Kind 9 is Cancel of the video output options: the screen closes, and its onDestroy writes the
 * previous values back.
 */
public final class FinishClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public FinishClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default:
                ((Activity) this.target).finish();
                return;
        }
    }
}
