/*
 * Finishes a panel animation using activity.panelCollapsed as read when the animation ends. In
 * mode 0, a collapsed panel's layout is hidden and an expanded one is shown through showPanel. In
 * any other mode, a collapsed panel goes through hidePanel and an expanded one only requests a new
 * layout pass.
 */
package app.ui.handlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.LinearLayout;

import com.gallalio.android.usbdualcamera.MainActivity;

public final class LayoutAnimListener extends AnimatorListenerAdapter {
    public final int mode;
    public final LinearLayout layout;
    public final MainActivity activity;

    public LayoutAnimListener(MainActivity activity, LinearLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch(this.mode) {
        case 0: {
            MainActivity activity = this.activity;
            LinearLayout layout = this.layout;
            if (activity.panelCollapsed) {
                // 8 is View.GONE, so the hidden layout takes no space.
                layout.setVisibility(8);
            } else {
                this.activity.showPanel();
            }
            return;
        }
        default: {
            MainActivity activity = this.activity;
            LinearLayout layout = this.layout;
            if (activity.panelCollapsed) {
                activity.hidePanel();
                return;
            }

            layout.requestLayout();
        }
        }
    }
}
