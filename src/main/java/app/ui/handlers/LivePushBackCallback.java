/*
 * Back handling for the AndroidX back dispatcher; the switch has only a default branch, so every
 * kind takes the push-list path.
 */
package app.ui.handlers;

import androidx.activity.OnBackPressedCallback;

import com.gallalio.android.usbdualcamera.LivePushListActivity;

/**
 * Kind 1 is back on the push-address screen: an open search is cleared and closed first, then the
 * screen finishes.
 */
public final class LivePushBackCallback extends OnBackPressedCallback {
    public final Object target;
    public final int kind;

    public LivePushBackCallback(Object target, int kind) {
        // The callback is enabled from construction, so it takes every back press while it is
        // registered.
        super(true);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            default: {
                LivePushListActivity activity = (LivePushListActivity) this.target;
                if (activity.searchView != null && !activity.searchView.isIconified()) {
                    // The query is cleared without submitting it and the search collapses; this
                    // press ends here, so the screen finishes only on a later back press.
                    activity.searchView.setQuery("", false);
                    activity.searchView.setIconified(true);
                    return;
                }
                activity.finish();
                return;
            }
        }
    }
}
