package app.ui.handlers;

import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamerapro.R;

/**
 * Kind 0 is the add button: an empty editor opens. Kind 1 is the search opening: the add button
 * hides until the search closes.
 */
public final class ListClickListener implements View.OnClickListener {
    public final LivePushListActivity activity;
    public final int kind;

    public ListClickListener(LivePushListActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.showUrlEditDialog(-1, true);
                return;
            default:
                ((FloatingActionButton) this.activity.findViewById(R.id.floating_action_add)).hide(true);
                return;
        }
    }
}
