/*
 * One dialog listener serves three menus, reading owner, context and data as different types per
 * mode. Mode 0 shows one of the MjpegServer client lists, chosen by index. Mode 1 deletes a live
 * push URL from both the preference set and the stored JSON list. Other modes build an entry from
 * the URL editor and save it only when buildEntry returns non-null.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.SettingsActivity;
import com.gallalio.android.usbdualcamerapro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class MenuActionListener implements DialogInterface.OnClickListener {
    /**
     * The mode decides which runtime types owner, context and data must have. A mismatch fails
     * with ClassCastException at the first cast.
     */
    public final int mode;
    public final Object data;
    public final Object owner;
    public final Object context;

    public MenuActionListener(Object owner, Object context, Object data, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.context = context;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
        case 0:
            // which selects both the client list and its title in the data array. For example,
            // which = 1 shows videoClients titled data[1]. Values above 3 do nothing.
            if (which == 0) {
                MjpegServer.showClientList((MjpegServer)this.owner, (Context)this.context, ((MjpegServer)this.owner).mjpegClients, ((String[])this.data)[which]);
            } else if (which == 1) {
                MjpegServer.showClientList((MjpegServer)this.owner, (Context)this.context, ((MjpegServer)this.owner).videoClients, ((String[])this.data)[which]);
            } else if (which == 2) {
                MjpegServer.showClientList((MjpegServer)this.owner, (Context)this.context, ((MjpegServer)this.owner).audioClients, ((String[])this.data)[which]);
            } else if (which == 3) {
                // Live clients are listed only when rtmpClientCount is nonzero; otherwise a "no
                // client" toast is shown.
                if (((MjpegServer)this.owner).rtmpClientCount == 0) {
                    Toast.makeText((Context)this.context, R.string.no_client, Toast.LENGTH_LONG).show();
                } else {
                    MjpegServer.showClientList((MjpegServer)this.owner, (Context)this.context, ((MjpegServer)this.owner).getLiveClients(), ((String[])this.data)[which]);
                }
            }

            return;
        case 1:
            LivePushListActivity activity = (LivePushListActivity)this.owner;
            String tag = SettingsActivity.TAG;
            String url = AppUtils.toPreferenceString((LivePushUrl)this.context);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            Set<String> urls = preferences.getStringSet("live_push_urls", null);
            // If the preference is missing or does not contain the URL, the preferences are left
            // untouched.
            if (urls != null && urls.contains(url)) {
                // The set returned by getStringSet must not be modified, so the removal works on a
                // copy that is written back. commit writes synchronously.
                urls = new HashSet<>(urls);
                urls.remove(url);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putStringSet("live_push_urls", urls);
                editor.commit();
            }

            // position is the row from the context-menu info and is used as the index into the
            // stored JSON array.
            int position = ((AdapterView.AdapterContextMenuInfo)this.data).position;
            JSONArray array = LivePushListActivity.loadUrlList(activity);

            try {
                JSONArray remaining = new JSONArray();

                // Copies every element except position. Example: three entries with position 1
                // keep entries 0 and 2.
                for(int index = 0; index < array.length(); ++index) {
                    if (index != position) {
                        remaining.put(array.get(index));
                    }
                }

                // The in-memory list is rebuilt from the filtered array before it is saved and the
                // adapter is notified, so the displayed list matches storage.
                ArrayList items = activity.urlItems;
                items.clear();
                items.addAll(LivePushListActivity.parseUrlList(remaining));
                LivePushListActivity.saveUrlList(activity, remaining);
                activity.adapter.notifyDataSetChanged();
                return;
            } catch (JSONException e) {
                // On a JSON error, the filtered list is not saved and the adapter is not notified.
                return;
            }

        default:
            LivePushUrl entry = ((LiveUrlEditorView)this.context).buildEntry();
            // A null entry passes false to setDialogClosable and saves nothing. Otherwise true is
            // passed, the entry is saved through the owner activity and the adapter is refreshed.
            if (entry != null) {
                AppUtils.setDialogClosable(dialog, true);
                LivePushListActivity.saveUrlEntry((MainActivity)this.owner, entry);
                ((LiveUrlAdapter)this.data).notifyDataSetChanged();
            } else {
                AppUtils.setDialogClosable(dialog, false);
            }

        }
    }
}
