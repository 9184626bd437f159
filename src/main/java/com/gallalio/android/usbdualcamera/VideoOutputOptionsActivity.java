/*
 * A dialog that edits the video output and picture-in-picture preferences through PrefsFragment,
 * which writes to the default shared preferences as the user changes them. onCreate takes a
 * snapshot of the five values. onDestroy writes that snapshot back while saveOnExit is true, which
 * undoes the fragment's edits. So keeping the edits depends on saveOnExit being false by the time
 * the activity is destroyed. The OK button gets this activity and the preferences through
 * PrefsClickListener, and Cancel gets a FinishClickListener.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.gallalio.android.usbdualcamerapro.R;

import app.ui.handlers.FinishClickListener;

import listeners.PrefsClickListener;

public class VideoOutputOptionsActivity extends AppCompatActivity {
    /**
     * These defaults are overwritten in onCreate, where the stored-preference fallbacks can
     * differ; for example, pip_position falls back to "3".
     */
    public String videoOutput = "";
    public String pipPosition = "";
    public int pipSize = 66;
    public String pipQuality = "0";
    public int pipPadding = 16;
    /**
     * While this stays true, onDestroy restores the snapshot taken in onCreate.
     */
    public boolean saveOnExit = true;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            videoOutput = prefs.getString("video_output", "0");
            pipPosition = prefs.getString("pip_position", "3");
            pipQuality = prefs.getString("pip_quality", "0");
            pipSize = prefs.getInt("pip_size", 66);
            pipPadding = prefs.getInt("pip_padding", 16);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content, new PrefsFragment());
        fragmentTransaction.commit();

        final Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new PrefsClickListener(this, 1, PreferenceManager.getDefaultSharedPreferences(this)));
        final Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new FinishClickListener(9, this));
        // The result stays canceled unless another handler sets a different one.
        setResult(RESULT_CANCELED);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Example: the user switches video_output from "0" to "2" in the fragment; if saveOnExit
        // is still true here, "0" is written back.
        if (saveOnExit) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString("video_output", videoOutput);
            edit.putString("pip_position", pipPosition);
            edit.putString("pip_quality", pipQuality);
            edit.putInt("pip_size", pipSize);
            edit.putInt("pip_padding", pipPadding);
            edit.commit();
        }

    }

    public static class PrefsFragment extends PreferenceFragmentCompat {
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences are inflated before the context check, so they exist even when the
            // early return skips the wiring.
            setPreferencesFromResource(R.xml.preferences_vo, rootKey);
            final Context context = getContext();
            if (context == null)
                return;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SummaryListener summaryListener = new SummaryListener();
            final ListPreference pipPositionPref = findPreference("pip_position");
            final ListPreference pipQualityPref = findPreference("pip_quality");
            pipPositionPref.setOnPreferenceChangeListener(summaryListener);
            // Summaries start from the stored entry, and SummaryListener keeps them current after
            // that.
            pipPositionPref.setSummary(pipPositionPref.getEntry());
            pipQualityPref.setOnPreferenceChangeListener(summaryListener);
            pipQualityPref.setSummary(pipQualityPref.getEntry());
            final SeekBarPreference pipSizePref = findPreference("pip_size");
            final SeekBarPreference pipPaddingPref = findPreference("pip_padding");

            final ListPreference videoOutputPref = findPreference("video_output");
            // The listener only runs on a change, so the initial visibility of the four
            // picture-in-picture preferences is set below from the stored value.
            videoOutputPref.setOnPreferenceChangeListener(new PipPreferenceListener(pipPositionPref, pipQualityPref, pipSizePref, pipPaddingPref));
            videoOutputPref.setSummary(videoOutputPref.getEntry());

            // Same rule as PipPreferenceListener: only "2" shows the picture-in-picture
            // preferences, and a missing value counts as "0".
            final boolean isPipVisible = "2".equals(prefs.getString("video_output", "0"));
            pipPositionPref.setVisible(isPipVisible);
            pipQualityPref.setVisible(isPipVisible);
            pipSizePref.setVisible(isPipVisible);
            pipPaddingPref.setVisible(isPipVisible);
        }
    }
}
