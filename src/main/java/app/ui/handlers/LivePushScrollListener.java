/*
 * Hides or shows the list activity's floating add button while the list scrolls. Each callback
 * compares the first visible row with the activity's lastFirstVisible field and then stores the
 * new row there.
 */
package app.ui.handlers;

import android.widget.AbsListView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbdualcamera.LivePushListActivity;

public final class LivePushScrollListener implements AbsListView.OnScrollListener {
    public final LivePushListActivity activity;
    public final FloatingActionButton fab;

    public LivePushScrollListener(LivePushListActivity activity, FloatingActionButton fab) {
        this.activity = activity;
        this.fab = fab;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        LivePushListActivity lpa = this.activity;
        int lastFirst = lpa.lastFirstVisible;
        FloatingActionButton fab = this.fab;
        // A forward scroll hides the button, a backward scroll shows it. An unchanged row leaves the
        // button alone.
        if (firstVisible > lastFirst) {
            fab.hide(true);
        } else if (firstVisible < lastFirst) {
            fab.show(true);
        }
        // Stored after the comparison, so the next callback compares against this row.
        lpa.lastFirstVisible = firstVisible;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
