package app.ui.handlers;

import com.gallalio.android.usbdualcamera.LivePushListActivity;

/**
 * Only holds a reference to the list activity.
 */
public final class ActivityHolder {
    public final LivePushListActivity activity;

    public ActivityHolder(LivePushListActivity activity) {
        this.activity = activity;
    }
}
