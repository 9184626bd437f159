/*
 * A layout change listener. For kind 0 it stores the view's new width and height on the activity
 * and posts UiTask 13; any other kind posts RefreshTask 25. Posting queues the follow-up on the
 * view's message queue instead of running it inside the layout callback.
 */
package app.ui.handlers;

import android.view.View;

import com.gallalio.android.usbdualcamera.MainActivity;

import tasks.UiTask;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity mainActivity, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                // abs keeps the size non-negative; left 0 and right 1080 give a width of 1080.
                mainActivity.layoutWidth = Math.abs(right - left);
                mainActivity.layoutHeight = Math.abs(bottom - top);
                view.post(new UiTask(13, mainActivity));
                return;
            default:
                view.post(new RefreshTask(25, this.activity));
                return;
        }
    }
}
