/*
 * Reacts to changes of the video output list preference. It parses the new value as an index and
 * shows the four picture-in-picture preferences only when that index is 2. It then sets the list's
 * summary to the entry at that index. A non-numeric or out-of-range value makes it return false,
 * so the preference framework rejects the change.
 */
package com.gallalio.android.usbdualcamera;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

public final class PipPreferenceListener implements Preference.OnPreferenceChangeListener {
    /**
     * Held so that one change of output mode can toggle the visibility of all four preferences
     * together.
     */
    public final ListPreference pipPositionPref;

    public final ListPreference pipQualityPref;

    public final SeekBarPreference pipSizePref;

    public final SeekBarPreference pipPaddingPref;

    public PipPreferenceListener(ListPreference positionPref, ListPreference qualityPref, SeekBarPreference sizePref, SeekBarPreference paddingPref) {
        pipPositionPref = positionPref;
        pipQualityPref = qualityPref;
        pipSizePref = sizePref;
        pipPaddingPref = paddingPref;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast needs the listened preference to be a ListPreference, because the summary text
        // comes from its entries.
        final CharSequence[] entries = ((ListPreference) preference).getEntries();
        try {
            int mode = Integer.parseInt((String) newValue);
            // output mode 2 is picture-in-picture
            final boolean isPipMode = mode == 2;
            pipPositionPref.setVisible(isPipMode);
            pipQualityPref.setVisible(isPipMode);
            pipSizePref.setVisible(isPipMode);
            pipPaddingPref.setVisible(isPipMode);
            preference.setSummary(entries[mode]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
