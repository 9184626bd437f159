package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A preference whose click shows qrValue as a QR code (see QrTask).
 */
public final class QrInputPreference extends Preference {
    public String qrValue;

    public QrInputPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
