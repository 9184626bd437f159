/*
 * Tests the list of stream destinations: adding through the editor dialog, SRT options, long-press
 * edit, duplicate and delete, search filtering with back handling, validation, and filling the
 * server field from a scan result. Helpers open the activity, lay out its ListView so rows exist
 * as child views, fetch the latest dialog, and read saved entries back as the JSON array under
 * pref_tmp_addr_list in the "pref" preferences. Most tests check both the stored JSON and what the
 * list shows. Opening a second activity instance shows that entries are loaded from storage.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.ui.handlers.LivePushUrl;

import com.gallalio.android.usbdualcamerapro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LivePushListActivityTest {
    /**
     * Idling runs posted work such as dialog shows and list updates before the test inspects them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LivePushListActivity open() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<LivePushListActivity> controller = Robolectric.buildActivity(LivePushListActivity.class).setup();
        idle();
        return controller.get();
    }

    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // Without measure and layout the ListView has no child views, and getChildAt and the row
        // text lookups would get null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static AlertDialog openEditor(LivePushListActivity activity) {
        activity.findViewById(R.id.floating_action_add).performClick();
        idle();
        // The dialog opened by the add button is the latest one Robolectric recorded.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static boolean onScreen(AlertDialog dialog) {
        // A dismissed dialog's decor view is detached, so this tells a shown dialog from a
        // dismissed one.
        return dialog.getWindow().getDecorView().isAttachedToWindow();
    }

    private static JSONArray stored(Activity activity) throws Exception {
        // A missing key defaults to an empty JSON array, so an empty store reads as length 0
        // instead of failing.
        return new JSONArray(activity.getSharedPreferences("pref", 0).getString("pref_tmp_addr_list", "[]"));
    }

    private static void longPress(LivePushListActivity activity, int row, String itemTitle) {
        ListView list = list(activity);
        // The row's context menu is read as a dialog whose list items are the menu titles, and the
        // wanted item is found by its title text.
        list.showContextMenuForChild(list.getChildAt(row));
        idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (itemTitle.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // A missing menu item fails the test, with the title as the message.
        throw new AssertionError(itemTitle);
    }

    @Test
    public void addsRtmpAddressAndListsItAgain() throws Exception {
        LivePushListActivity activity = open();
        AlertDialog dialog = openEditor(activity);
        type(dialog, R.id.editTextTitle, "Studio");
        type(dialog, R.id.editTextLiveServer, "rtmp://live.example.com/app");
        type(dialog, R.id.editTextLiveStreamKey, "key1");
        // With valid input, the positive button both saves the entry and dismisses the editor.
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        JSONObject saved = stored(activity).getJSONObject(0);
        assertEquals("Studio", saved.getString("title"));
        // The stored rtmp_url joins the server and the stream key with a slash.
        assertEquals("rtmp://live.example.com/app/key1", saved.getString("rtmp_url"));
        assertEquals(1, list(activity).getCount());

        LivePushListActivity again = open();
        assertEquals(1, list(again).getCount());
        // A new activity instance lists the entry read back from storage.
        assertEquals("Studio", ((LivePushUrl) list(again).getItemAtPosition(0)).title);
    }

    @Test
    public void srtOptionsShowForSrtAndAreSaved() throws Exception {
        LivePushListActivity activity = open();
        AlertDialog dialog = openEditor(activity);
        View more = dialog.findViewById(R.id.checkbox_more_options);
        type(dialog, R.id.editTextLiveServer, "rtmp://live.example.com/app");
        // The more-options box stays disabled for an rtmp server and becomes enabled once the
        // server starts with srt.
        assertFalse(more.isEnabled());
        type(dialog, R.id.editTextLiveServer, "srt://127.0.0.1:9000");
        assertTrue(more.isEnabled());
        more.performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_srt_options).getVisibility());
        type(dialog, R.id.editTextSrtLatency, "200");
        type(dialog, R.id.editTextSrtPassphrase, "secret-phrase");
        ((AppCompatSpinner) dialog.findViewById(R.id.sp_pbkeylen)).setSelection(2);
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        JSONObject saved = stored(activity).getJSONObject(0);
        assertEquals(200, saved.getLong("srt_latency_key"));
        assertEquals(32, saved.getInt("srt_pbkeylen_key"));
        assertEquals("secret-phrase", saved.getString("srt_passphrase_key"));
        // With no title typed, the saved title is built from the protocol name and the host:port.
        assertEquals("SRT - 127.0.0.1:9000", saved.getString("title"));
        // The list shows the address the push connects to, the SRT options in its query
        assertEquals("srt://127.0.0.1:9000?latency=200&pbkeylen=32&passphrase=secret-phrase",
                ((TextView) list(activity).getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void editsDuplicatesAndDeletesFromLongPressMenu() throws Exception {
        LivePushListActivity activity = open();
        AlertDialog dialog = openEditor(activity);
        type(dialog, R.id.editTextTitle, "One");
        type(dialog, R.id.editTextLiveServer, "rtmp://a.example.com/app");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        longPress(activity, 0, activity.getString(R.string.edit));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Edit opens the editor filled with the entry's stored server.
        assertEquals("rtmp://a.example.com/app", ((EditText) dialog.findViewById(R.id.editTextLiveServer)).getText().toString());
        type(dialog, R.id.editTextTitle, "First");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Saving an edit replaces the entry in place, so only one element is stored.
        assertEquals(1, stored(activity).length());
        assertEquals("First", stored(activity).getJSONObject(0).getString("title"));

        longPress(activity, 0, activity.getString(R.string.duplicate));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        type(dialog, R.id.editTextTitle, "Second");
        type(dialog, R.id.editTextLiveStreamKey, "k2");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, list(activity).getCount());
        // The duplicate is stored at index 0, ahead of the entry it was copied from.
        assertEquals("rtmp://a.example.com/app/k2", stored(activity).getJSONObject(0).getString("rtmp_url"));

        // Row 1 is now the entry titled First; after confirming the delete, only the duplicate
        // remains.
        longPress(activity, 1, activity.getString(R.string.delete));
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, stored(activity).length());
        assertEquals("Second", stored(activity).getJSONObject(0).getString("title"));
        assertEquals(1, list(activity).getCount());
    }

    @Test
    public void searchFiltersByTitleOrUrl() throws Exception {
        LivePushUrl url = new LivePushUrl();
        url.title = "Church";
        url.rtmpServer = "rtmp://one.example.com/live";
        // The same LivePushUrl object is saved twice with changed fields, and two stored entries
        // result, one per call.
        LivePushListActivity.saveUrlEntry(RuntimeEnvironment.getApplication(), url);
        url.title = "Club";
        url.rtmpServer = "srt://127.0.0.1:9001";
        LivePushListActivity.saveUrlEntry(RuntimeEnvironment.getApplication(), url);
        LivePushListActivity activity = open();
        ListView list = list(activity);
        assertEquals(2, list.getCount());

        activity.searchView.setIconified(false);
        // Matching ignores case: a lowercase query finds the capitalised title.
        activity.searchView.setQuery("church", false);
        assertEquals(1, list(activity).getCount());
        assertEquals("Church", ((LivePushUrl) list.getItemAtPosition(0)).title);
        // This query matches the second entry through its srt server rather than its title.
        activity.searchView.setQuery("SRT:", false);
        assertEquals("Club", ((LivePushUrl) list.getItemAtPosition(0)).title);

        // Delete while filtered removes the shown entry, not the one at that place in the whole list.
        activity.searchView.setQuery("CHURCH", false);
        // Row 0 is the only row the filter shows, and the delete must remove that entry, not the
        // first entry of the full list.
        longPress(activity, 0, activity.getString(R.string.delete));
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, stored(activity).length());
        assertEquals("Club", stored(activity).getJSONObject(0).getString("title"));

        // The first back press collapses the search and shows the full list again, now one entry,
        // without finishing; only the second press finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.searchView.isIconified());
        assertEquals(1, list(activity).getCount());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesInvalidUrlAndEmptyServer() throws Exception {
        LivePushListActivity activity = open();
        AlertDialog dialog = openEditor(activity);
        EditText server = (EditText) dialog.findViewById(R.id.editTextLiveServer);
        // An empty server gets the empty-field error and an http server gets the invalid-url
        // error; either way nothing is stored and the dialog stays open.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.empty_field), server.getError().toString());
        type(dialog, R.id.editTextLiveServer, "http://example.com/live");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.invalid_url), server.getError().toString());
        assertEquals(0, stored(activity).length());
        assertEquals(0, list(activity).getCount());
        assertTrue(onScreen(dialog));

        // The negative button dismisses the editor and saves nothing.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(onScreen(dialog));
        assertEquals(0, stored(activity).length());
    }

    @Test
    public void scanFillsTheField() throws Exception {
        LivePushListActivity activity = open();
        AlertDialog dialog = openEditor(activity);
        // The neutral button starts an activity for result with request code 1 and leaves the
        // editor open.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(onScreen(dialog));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // The result's EXTRA_TEXT is written into the server field, and the positive button then
        // saves it as the URL.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "rtmp://scan.example.com/live"));
        assertEquals("rtmp://scan.example.com/live", ((EditText) dialog.findViewById(R.id.editTextLiveServer)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("rtmp://scan.example.com/live", stored(activity).getJSONObject(0).getString("rtmp_url"));
        assertFalse(onScreen(dialog));
    }
}
