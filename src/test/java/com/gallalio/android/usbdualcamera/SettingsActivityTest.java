/*
 * A Robolectric test of the settings screen. It opens the screen at a given preference key, checks
 * that the preference is laid out and that its click starts another activity, then checks that
 * edits land in the default SharedPreferences under the keys the service reads.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void storesSettingsUnderServiceKeysAndOpensAtKey() {
        // The TAG extra names the preference key the screen should open at.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra(SettingsActivity.TAG, "rtmp_addr_mgr");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling the main looper lets the fragment commit, lay out and scroll before the list is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // Opened at a key: that preference is laid out on screen.
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition("rtmp_addr_mgr");
        // A position past 20 puts the preference well down the list, so a bound view holder means
        // the list moved to it.
        assertTrue(position > 20);
        assertNotNull(list.findViewHolderForAdapterPosition(position));
        fragment.findPreference("rtmp_addr_mgr").performClick();
        assertEquals("com.gallalio.android.usbdualcamera.LivePushListActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((EditTextPreference) fragment.findPreference("server_port")).setText("9090");
        ((TwoStatePreference) fragment.findPreference("loop_recording")).performClick();
        ((EditTextPreference) fragment.findPreference("each_segment_length_video")).setText("10");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each default differs from the value set, so a match proves the value was written.
        assertEquals("9090", prefs.getString("server_port", "8080"));
        assertTrue(prefs.getBoolean("loop_recording", false));
        assertEquals("10", prefs.getString("each_segment_length_video", "0"));
    }
}
