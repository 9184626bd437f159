/*
 * A Robolectric test of the video output options screen. It checks that the picture-in-picture
 * preferences are shown only while video_output is "2", that OK keeps the choices and returns
 * RESULT_OK, and that Cancel restores the stored values even after the preferences have written
 * new ones.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.gallalio.android.usbdualcamerapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoOutputOptionsActivityTest {
    /**
     * The picture-in-picture preferences whose visibility follows the output mode.
     */
    private static final String[] PIP_KEYS = {"pip_position", "pip_quality", "pip_size", "pip_padding"};

    private static void choose(ListPreference pref, String value) {
        // as the list dialog does on a choice
        if (pref.callChangeListener(value)) {
            pref.setValue(value);
        }
    }

    private static void assertPipVisible(PreferenceFragmentCompat fragment, boolean visible) {
        for (String key : PIP_KEYS) {
            // The key is passed as the message, so a failure names the preference.
            assertEquals(key, visible, fragment.findPreference(key).isVisible());
        }
    }

    @Test
    public void pipOptionsFollowModeAndOkKeepsCancelRestores() {
        ActivityController<VideoOutputOptionsActivity> controller = Robolectric.buildActivity(VideoOutputOptionsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        VideoOutputOptionsActivity activity = controller.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The screen first opens with a mode other than "2", so the picture-in-picture keys are
        // hidden.
        assertPipVisible(fragment, false);
        ListPreference output = fragment.findPreference("video_output");
        choose(output, "2");
        assertPipVisible(fragment, true);
        choose(output, "1");
        assertPipVisible(fragment, false);
        choose(output, "2");
        activity.findViewById(R.id.buttonOk).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Running the rest of the lifecycle shows that destroy after OK does not undo the saved
        // choice.
        controller.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("2", prefs.getString("video_output", "0"));

        controller = Robolectric.buildActivity(VideoOutputOptionsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The new screen reads the stored "2", so the picture-in-picture keys are shown from the
        // start.
        assertPipVisible(fragment, true);
        choose((ListPreference) fragment.findPreference("video_output"), "0");
        ((SeekBarPreference) fragment.findPreference("pip_size")).setValue(80);
        // The seek bar writes to the preferences at once, before either button is pressed.
        assertEquals(80, prefs.getInt("pip_size", 66));
        activity.findViewById(R.id.buttonCancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancel leaves the result code at something other than RESULT_OK.
        assertFalse(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        controller.pause().stop().destroy();
        assertEquals("2", prefs.getString("video_output", "0"));
        // The default of 0 here means a stored 66 was put back, not merely that the key is absent.
        assertEquals(66, prefs.getInt("pip_size", 0));
    }
}
