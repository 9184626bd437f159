package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A list whose decimal entry values are stored as ints (the service reads the colors with
 * getInt).
 */
public final class IntListPreference extends ListPreference {
    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected final String getPersistedString(String defaultValue) {
        return String.valueOf(getPersistedInt(defaultValue == null ? 0 : Integer.parseInt(defaultValue)));
    }
}
