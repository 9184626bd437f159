/*
 * Search events are forwarded to the activity's adapter as a query string. Submit and each text
 * change pass their text to setQuery, and closing the search passes an empty query and shows the
 * add button again.
 */
package app.ui.handlers;

import androidx.appcompat.widget.SearchView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamerapro.R;

/**
 * The list activity's search: the text filters the rows; closing shows them all and the add button.
 */
public final class ActivityHolder implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public final LivePushListActivity activity;

    public ActivityHolder(LivePushListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        this.activity.adapter.setQuery(query);
        // False lets the SearchView also run its own submit handling, while onQueryTextChange
        // returns true to mark each change as handled.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        this.activity.adapter.setQuery(newText);
        return true;
    }

    @Override
    public final boolean onClose() {
        this.activity.adapter.setQuery("");
        ((FloatingActionButton) this.activity.findViewById(R.id.floating_action_add)).show(true);
        // False keeps the SearchView's own close behaviour of clearing and collapsing the field.
        return false;
    }
}
