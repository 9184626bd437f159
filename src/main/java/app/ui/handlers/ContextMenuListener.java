package app.ui.handlers;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamerapro.R;

/**
 * Long press on a push address: Edit, Duplicate, Delete. The activity and the delete read
 * info.position as the entry's place in the whole stored list; a search shows only part of it, so
 * the row's id (that place) is put there.
 */
public final class ContextMenuListener implements View.OnCreateContextMenuListener {
    public final LivePushListActivity activity;

    public ContextMenuListener(LivePushListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        info.position = (int) info.id;
        this.activity.getMenuInflater().inflate(R.menu.menu_rtmp_item, menu);
    }
}
