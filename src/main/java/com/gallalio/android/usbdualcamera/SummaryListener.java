/*
 * Shows the chosen entry of a list preference as its summary, using the new value as a numeric
 * index into the entries. A value that fails to parse or is out of range is rejected by returning
 * false.
 */
package com.gallalio.android.usbdualcamera;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public final class SummaryListener implements Preference.OnPreferenceChangeListener {

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        final CharSequence[] entries = ((ListPreference) preference).getEntries();
        try {
            preference.setSummary(entries[Integer.parseInt((String) newValue)]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
