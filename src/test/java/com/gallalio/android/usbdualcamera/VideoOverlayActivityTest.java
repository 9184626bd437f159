/*
 * Robolectric tests of VideoOverlayActivity's preference screen, driven through the fragment that
 * the activity hosts in R.id.content. The first test flips switches, sets text and colour, and
 * picks a font from the list dialog. It then adds a custom font through a faked activity result
 * and removes it again through a confirmation dialog. Finally it checks the stored
 * SharedPreferences values and that the OK button finishes the activity with RESULT_OK. The second
 * test answers the watermark picker's ACTION_GET_CONTENT request with a temp file and checks the
 * stored URI, the summary and a byte-for-byte copy of the picture.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbdualcamerapro.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoOverlayActivityTest {
    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs work posted during those steps, so the preference fragment is in place
     * before a test looks it up.
     */
    private static VideoOverlayActivity open() {
        VideoOverlayActivity activity = Robolectric.buildActivity(VideoOverlayActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PreferenceFragmentCompat fragment(VideoOverlayActivity activity) {
        // Cast to PreferenceFragmentCompat so tests can find preferences by key. Both tests rely
        // on the activity placing that fragment in R.id.content.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void overlaySettingsAreStoredAndCloseReturnsOk() throws Exception {
        VideoOverlayActivity activity = open();
        PreferenceFragmentCompat fragment = fragment(activity);
        ((TwoStatePreference) fragment.findPreference("display_timestamp")).performClick();
        ((TwoStatePreference) fragment.findPreference("display_battery_info")).performClick();
        ((EditTextPreference) fragment.findPreference("text_custom")).setText("Gate 2");
        ((ListPreference) fragment.findPreference("text_color")).setValue("-65536");
        // Clicking the font preference shows a list dialog, and ShadowAlertDialog hands back the
        // latest one shown.
        fragment.findPreference("text_font").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicking the fifth item (index 4) is expected to store "serif" and to show it as the
        // summary.
        shadowOf(dialog).clickOnItem(4);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("display_timestamp", false));
        assertTrue(prefs.getBoolean("display_battery_info", false));
        assertEquals("Gate 2", prefs.getString("text_custom", ""));
        // The list value is the string "-65536", but it is read back with getInt. The int literal
        // 0xffff0000 is the same int, -65536, so the assertion checks that the string was parsed
        // into an int preference.
        assertEquals(0xffff0000, prefs.getInt("text_color", -1));
        assertEquals("serif", prefs.getString("text_font", ""));
        assertEquals("serif", fragment.findPreference("text_font").getSummary());

        // A custom font replaces the font list until it is removed again.
        fragment.findPreference("custom_font").performClick();
        // The custom_font click must start an activity for result. Its request intent is replayed
        // below with a temp file as the picked data.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        File font = File.createTempFile("font", ".ttf");
        Files.write(font.toPath(), new byte[] {0, 1, 0, 0});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
        // After RESULT_OK with a file URI, a font file must be available, and the font list must
        // be disabled while it exists.
        assertNotNull(VideoOverlayFragment.getFontFile(activity));
        assertFalse(fragment.findPreference("text_font").isEnabled());
        // A second click on custom_font, once a font is set, brings up a dialog whose positive
        // button removes the font.
        fragment.findPreference("custom_font").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the dialog click before checking that the font file is gone and the
        // list is enabled again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(VideoOverlayFragment.getFontFile(activity));
        assertTrue(fragment.findPreference("text_font").isEnabled());

        // Pressing OK must finish the activity and set RESULT_OK.
        activity.findViewById(R.id.buttonOk).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void pickedWatermarkPictureIsStoredAndShown() throws Exception {
        VideoOverlayActivity activity = open();
        PreferenceFragmentCompat fragment = fragment(activity);
        fragment.findPreference("watermark_picture").performClick();
        // The picker must start an activity for result with ACTION_GET_CONTENT, and that same
        // request is answered below.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        File picture = File.createTempFile("mark", ".png");
        // Arbitrary bytes, compared exactly after the picker copies the file.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        Uri uri = Uri.fromFile(picture);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The picked URI is kept as its string form, both in preferences and as the preference
        // summary.
        assertEquals(uri.toString(), prefs.getString("watermark_picture", ""));
        assertEquals(uri.toString(), fragment.findPreference("watermark_picture").getSummary());
        // The picture is copied into the app's own file, so its bytes must equal the ones written
        // to the temp file.
        assertArrayEquals(bytes, Files.readAllBytes(PicturePickerPreference.getPictureFile(activity).toPath()));
    }
}
