/*
 * Keeps the saved streaming destinations (RTMP or SRT servers with their stream key and SRT
 * options) as one JSON array string in the private "pref" preferences, and shows them in a
 * searchable list. loadUrlList and parseUrlList turn the stored text into LivePushUrl items, which
 * onCreate hands to LiveUrlAdapter; saveUrlEntry and saveUrlList write the list back. Editing and
 * duplicating an entry both open showUrlEditDialog, whose LiveUrlEditorView form is passed to
 * SaveUrlClickListener. Deleting goes through a confirmation dialog and MenuActionListener.
 * onActivityResult writes text returned under request 1 into the field that shareTextTarget points
 * to.
 */
package com.gallalio.android.usbdualcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import app.ui.handlers.UrlItemClickListener;
import app.ui.handlers.LivePushBackCallback;
import app.ui.handlers.DialogButtonListener;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.ScanClickListener;
import com.gallalio.android.usbdualcamerapro.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;

import app.ui.handlers.AppUtils;
import app.ui.handlers.ActivityHolder;
import app.ui.handlers.ContextMenuListener;
import app.ui.handlers.LivePushScrollListener;
import app.ui.handlers.LivePushUrl;
import app.ui.handlers.ListClickListener;
import app.ui.handlers.LiveUrlAdapter;
import app.ui.handlers.MenuActionListener;
import app.ui.handlers.SaveUrlClickListener;

/**
 * saveUrlList writes with commit(), which returns only once the write has finished; the annotation
 * silences the lint warning that suggests apply() instead.
 */
@SuppressLint("ApplySharedPref")
public final class LivePushListActivity extends AppEdgeToEdgeActivity {

    /**
     * The entries as parsed in onCreate. The adapter is built over this list, so it is cleared and
     * refilled in place rather than replaced.
     */
    public final ArrayList urlItems = new ArrayList<>();
    /**
     * The search box's query-text listener; onCreateOptionsMenu attaches it.
     */
    public final ActivityHolder searchListener = new ActivityHolder(this);
    public LiveUrlAdapter adapter;
    public SearchView searchView;
    public Menu menu;
    public int lastFirstVisible;
    /**
     * The EditText that onActivityResult fills with text returned under request 1. It is held
     * weakly so a closed dialog's field is not kept alive, and it is ignored once the reference is
     * cleared.
     */
    public WeakReference shareTextTarget;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Builds one LivePushUrl per array element, and a missing key takes the default given here:
     * empty text, -1 for the numeric SRT options and 0 for the loss TTL. An element that is not an
     * object throws JSONException, which ends the loop: the entries before it are returned and the
     * rest are dropped.
     */
    public static ArrayList parseUrlList(JSONArray arr) {
        ArrayList result = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                LivePushUrl item = new LivePushUrl();
                item.title = json.optString("title", "");
                item.rtmpUrl = json.optString("rtmp_url", "");
                item.rtmpServer = json.optString("rtmp_server", "");
                item.rtmpStreamKey = json.optString("rtmp_stream_key", "");
                item.srtMode = json.optString("srt_mode_key", "");

                item.srtLatency = json.optLong("srt_latency_key", -1);
                item.srtLossMaxTtl = json.optInt("srt_lossmaxttl_key", 0);
                item.srtMaxBw = json.optLong("srt_maxbw_key", -1);
                item.srtOverheadBw = json.optInt("srt_oheadbw_key", -1);
                item.srtKeyLength = json.optInt("srt_pbkeylen_key", -1);

                item.srtPassphrase = json.optString("srt_passphrase_key", "");

                result.add(item);
            }
        } catch (JSONException ignored) {}
        return result;
    }

    /**
     * Reads the whole list from the "pref_tmp_addr_list" key. Text that does not parse as a JSON
     * array, including the empty default when nothing was saved, gives an empty array rather than
     * an error.
     */
    public static JSONArray loadUrlList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String json = prefs.getString("pref_tmp_addr_list", "");
        try { return new JSONArray(json); } catch (JSONException e) { return new JSONArray(); }
    }

    /**
     * Replaces the whole stored list with arr, written as one string.
     */
    public static void saveUrlList(Context context, JSONArray arr) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_tmp_addr_list", arr.toString());
        editor.commit();
    }

    /**
     * Stores one entry at the head of the list. It returns without any change or message if the
     * server field is empty, if the URL built from the entry is not valid, or if an entry with the
     * same built URL is already stored.
     */
    public static void saveUrlEntry(Context context, LivePushUrl url) {
        if (TextUtils.isEmpty(url.rtmpServer)) return;
        String rtmpUrl = AppUtils.buildUrl(url);
        if (!AppUtils.isValidUrl(rtmpUrl)) return;

        JSONArray current = loadUrlList(context);
        try {
            for (int i = 0; i < current.length(); i++) {
                JSONObject existing = current.getJSONObject(i);
                if (rtmpUrl.equals(existing.optString("rtmp_url", ""))) {
                    return; // Already exists
                }
            }
            // With no title given, one is made from the URL: the scheme in capitals, the host, and
            // the port when the URL names one (getPort is -1 otherwise). A built URL with scheme
            // srt, host h and port 9000 gives "SRT - h:9000"; without a port it gives "SRT - h".
            URI uri = new URI(rtmpUrl);
            String scheme = uri.getScheme();
            if(scheme != null) scheme = scheme.toUpperCase();
            int port = uri.getPort();
            String tmpTitle = scheme + " - " + uri.getHost() + (port > 0 ? (":" + port) : "");
            if (TextUtils.isEmpty(tmpTitle)) return;
            String title = TextUtils.isEmpty(url.title) ? tmpTitle : url.title;

            // These keys must match the ones parseUrlList reads, or a value is lost on the next
            // load.
            JSONObject newEntry = new JSONObject();
            newEntry.put("title", title);
            newEntry.put("rtmp_url", rtmpUrl);
            newEntry.put("rtmp_server", url.rtmpServer);
            newEntry.put("rtmp_stream_key", url.rtmpStreamKey);
            newEntry.put("srt_mode_key", url.srtMode);

            newEntry.put("srt_latency_key", url.srtLatency);
            newEntry.put("srt_lossmaxttl_key", url.srtLossMaxTtl);
            newEntry.put("srt_maxbw_key", url.srtMaxBw);
            newEntry.put("srt_oheadbw_key", url.srtOverheadBw);
            newEntry.put("srt_pbkeylen_key", url.srtKeyLength);

            newEntry.put("srt_passphrase_key", url.srtPassphrase);

            // The new entry goes first and the old ones follow in their order, so the newest
            // destination heads the list. An old element that can't be read as an object is
            // skipped rather than failing the save.
            JSONArray updated = new JSONArray();
            updated.put(newEntry);
            for (int i = 0; i < current.length(); i++) {
                try { updated.put(current.getJSONObject(i)); } catch (Exception ignored) {}
            }
            saveUrlList(context, updated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the form for the entry at pos in the adapter's list. With isDup true the dialog adds a
     * new entry prefilled from that one; with false it edits that entry. A pos outside the list
     * leaves the form at its defaults.
     */
    public final void showUrlEditDialog(int pos, boolean isDup) {
        LiveUrlEditorView editorView = new LiveUrlEditorView(this);

        final boolean isEdit = !isDup;
        if(pos >= 0 && pos < adapter.items.size()) {
            LivePushUrl item = (LivePushUrl) adapter.items.get(pos);
            if(item != null) {
                editorView.titleEdit.setText(item.title);

                // Setting the server text fires the form's text watcher, which switches the form
                // between its SRT and non-SRT state before the options below are filled.
                editorView.serverEdit.setText(item.rtmpServer);
                editorView.streamKeyEdit.setText(item.rtmpStreamKey);
                // The spinner indices follow LiveUrlEditorView.MODES. An unknown or empty mode
                // leaves the spinner at index 0, caller, where initViews put it.
                if("caller".equals(item.srtMode)) {
                    editorView.modeSpinner.setSelection(0);
                } else if("listener".equals(item.srtMode)) {
                    editorView.modeSpinner.setSelection(1);
                } else if("rendezvous".equals(item.srtMode)) {
                    editorView.modeSpinner.setSelection(2);
                }
                // Values of 0 or less mean unset and show as an empty field, which buildEntry
                // reads back as its default.
                if(item.srtLatency > 0) {
                    editorView.latencyEdit.setText(Long.toString(item.srtLatency));
                } else {
                    editorView.latencyEdit.setText("");
                }
                if(item.srtLossMaxTtl > 0) {
                    editorView.lossMaxTtlEdit.setText(Integer.toString(item.srtLossMaxTtl));
                } else {
                    editorView.lossMaxTtlEdit.setText("");
                }
                if(item.srtMaxBw > 0) {
                    editorView.maxBwEdit.setText(Long.toString(item.srtMaxBw));
                } else {
                    editorView.maxBwEdit.setText("");
                }
                if(item.srtOverheadBw > 0) {
                    editorView.overheadBwEdit.setText(Integer.toString(item.srtOverheadBw));
                } else {
                    editorView.overheadBwEdit.setText("");
                }

                // Only 24 and 32 have their own items. Any other value, including a stored 16,
                // shows item 0.
                if(item.srtKeyLength == 24) {
                    editorView.keyLengthSpinner.setSelection(1);
                } else if(item.srtKeyLength == 32) {
                    editorView.keyLengthSpinner.setSelection(2);
                } else {
                    editorView.keyLengthSpinner.setSelection(0);
                }

                editorView.passphraseEdit.setText(item.srtPassphrase);

                // For an SRT server the extra options start open only when one of them differs
                // from its default. Caller mode, non-positive numbers, no 24 or 32 key length and
                // an empty passphrase keep them closed.
                if(AppUtils.isSrtUrl(item.rtmpServer)) {
                    boolean show;
                    if(editorView.modeSpinner.getSelectedItemPosition() == 0
                        && item.srtLatency <= 0
                        && item.srtLossMaxTtl <= 0
                        && item.srtMaxBw <= 0
                        && item.srtOverheadBw <= 0
                        && item.srtKeyLength != 24
                        && item.srtKeyLength != 32
                        && TextUtils.isEmpty(item.srtPassphrase)) {
                        show = false;
                    } else {
                        show = true;
                    }
                    editorView.moreOptionsCheck.setChecked(show);
                }
            }
        }

        // Back presses and outside touches can't cancel this dialog; it closes only through its
        // buttons. SaveUrlClickListener receives the form, whether this is an edit, and pos.
        new AlertDialog.Builder(this)
                .setTitle(isDup ? R.string.add : R.string.edit)
                .setView(editorView)
                .setCancelable(false)
                .setPositiveButton(isDup ? R.string.add : R.string.edit, new SaveUrlClickListener(this, editorView, isEdit,  pos))
                .setNegativeButton(android.R.string.cancel, new DialogButtonListener(6, this))
                .setNeutralButton(R.string.scan, new ScanClickListener(this, 5, editorView))
                .create()
                .show();
        // Locks the screen to its current orientation after the dialog is shown, so a rotation
        // does not recreate the activity under it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rtmp_mgr, menu);

        final MenuItem searchItem = menu.findItem(R.id.item_search);
        // The search item's action view must be this appcompat SearchView for the cast to hold.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(searchListener);
        searchView.setOnCloseListener(new ActivityHolder(this));
        searchView.setOnSearchClickListener(new ListClickListener(this, 1));
        this.menu = menu;
        return true;
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Only long-presses on list rows carry AdapterContextMenuInfo; without it the item is not
        // handled here.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) return false;
        switch (item.getItemId()) {
            case R.id.item_edit:
                showUrlEditDialog(info.position, false);
                return true;
            case R.id.item_dup:
                showUrlEditDialog(info.position, true);
                return true;
            case R.id.item_del:
                // info.position indexes adapter.items, the list that the rows show.
                LivePushUrl selectedUrl = (LivePushUrl) adapter.items.get(info.position);
                if(selectedUrl == null) return true;
                // Nothing is deleted here. Only the dialog's positive button acts, handing the
                // entry and the menu info to MenuActionListener.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setMessage(getString(R.string.del_prompt, selectedUrl.title))
                        .setPositiveButton(R.string.delete, new MenuActionListener(this, selectedUrl, info, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 1 is used, and empty text leaves the field as it was.
        if(resultCode == Activity.RESULT_OK && requestCode == 1) {
            String text = data.getStringExtra(Intent.EXTRA_TEXT);
            if(!TextUtils.isEmpty(text)) {
                EditText targetEdit = (EditText) AppUtils.deref(shareTextTarget);
                if(targetEdit != null)
                    targetEdit.setText(text);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtmp_mgr);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The stored list is read once, when the screen is created.
        final JSONArray arr = loadUrlList(this);
        urlItems.clear();
        urlItems.addAll(parseUrlList(arr));

        // Besides the parsed entries, the adapter also gets the destinations from
        // SettingsActivity.getLivePushUrls.
        adapter = new LiveUrlAdapter(this, urlItems, SettingsActivity.getLivePushUrls(this));
        final FloatingActionButton fab = findViewById(R.id.floating_action_add);
        fab.setOnClickListener(new ListClickListener(this, 0));

        final ListView list = findViewById(android.R.id.list);
        // The empty view shows in place of the list while the adapter has no rows.
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new UrlItemClickListener(3, this));
        list.setOnCreateContextMenuListener(new ContextMenuListener(this));
        list.setOnScrollListener(new LivePushScrollListener(this, fab));

        // Registered on the back dispatcher, so back presses reach LivePushBackCallback while it
        // is enabled.
        LivePushBackCallback callback = new LivePushBackCallback(this, 1);
        getOnBackPressedDispatcher().addCallback(callback);
    }
}
