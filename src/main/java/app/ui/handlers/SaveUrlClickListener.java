/*
 * Builds a push-address entry from the editor view and writes it into the JSON array that
 * LivePushListActivity loads and saves. The activity's visible list is then rebuilt from that
 * store. Control runs from buildEntry, to either an in-place edit of one array element or
 * saveUrlEntry, and then to a fresh loadUrlList and parseUrlList that refills urlItems before the
 * adapter is notified. The dialog's closable state is set on every click, so a refused entry and a
 * later accepted one behave correctly in the same dialog.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;
import com.gallalio.android.usbdualcamerapro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add or Edit of the push-address editor. A refused address keeps the dialog open with its reason
 * on the server field. Edit rewrites the stored entry at position in place (an empty title keeps
 * the old one); add goes through saveUrlEntry. The list is then reloaded.
 */
public final class SaveUrlClickListener implements DialogInterface.OnClickListener {
    public final LivePushListActivity activity;
    public final LiveUrlEditorView editorView;
    public final boolean isEdit;
    public final int position;

    public SaveUrlClickListener(LivePushListActivity activity, LiveUrlEditorView editorView, boolean isEdit, int position) {
        this.activity = activity;
        this.editorView = editorView;
        this.isEdit = isEdit;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LivePushListActivity activity = this.activity;
        LivePushUrl entry = this.editorView.buildEntry();
        if (entry == null) {
            // Keeps the dialog up after this click. The error text is empty_field when the server
            // field is blank and invalid_url when it has text that buildEntry refused.
            AppUtils.setDialogClosable(dialog, false);
            this.editorView.serverEdit.setError(activity.getString(TextUtils.isEmpty(this.editorView.serverEdit.getText()) ? R.string.empty_field : R.string.invalid_url));
            return;
        }
        // Sets the dialog closable again, since an earlier refused click in this same dialog left
        // it false.
        AppUtils.setDialogClosable(dialog, true);
        if (this.isEdit) {
            // position indexes the array as it is loaded now. If getJSONObject finds no object
            // there, it throws JSONException before saveUrlList runs, so nothing is stored.
            JSONArray list = LivePushListActivity.loadUrlList(activity);
            try {
                JSONObject json = list.getJSONObject(this.position);
                if (!TextUtils.isEmpty(entry.title)) json.put("title", entry.title);
                // Every field except the title is overwritten, even when the editor left it empty.
                json.put("rtmp_url", entry.rtmpUrl);
                json.put("rtmp_server", entry.rtmpServer);
                json.put("rtmp_stream_key", entry.rtmpStreamKey);
                json.put("srt_mode_key", entry.srtMode);
                json.put("srt_latency_key", entry.srtLatency);
                json.put("srt_lossmaxttl_key", entry.srtLossMaxTtl);
                json.put("srt_maxbw_key", entry.srtMaxBw);
                json.put("srt_oheadbw_key", entry.srtOverheadBw);
                json.put("srt_pbkeylen_key", entry.srtKeyLength);
                json.put("srt_passphrase_key", entry.srtPassphrase);
                LivePushListActivity.saveUrlList(activity, list);
            } catch (JSONException e) {
                // On a JSON error nothing is written, but the list below is still reloaded and
                // shown.
                e.printStackTrace();
            }
        } else {
            LivePushListActivity.saveUrlEntry(activity, entry);
        }
        // urlItems is refilled from a fresh load of the store rather than from entry, so the list
        // shows exactly what was saved.
        activity.urlItems.clear();
        activity.urlItems.addAll(LivePushListActivity.parseUrlList(LivePushListActivity.loadUrlList(activity)));
        activity.adapter.notifyDataSetChanged();
        // Hands the screen orientation choice back to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
