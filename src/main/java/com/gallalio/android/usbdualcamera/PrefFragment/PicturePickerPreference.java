package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The watermark picture. The picked URI is stored under the key and shown as the summary; the
 * picture itself is copied to getPictureFile, where the service loads it.
 */
public final class PicturePickerPreference extends Preference {
    public PicturePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static File getPictureFile(Context context) {
        return new File(context.getFilesDir(), "watermark_picture");
    }

    @Override
    protected final void onSetInitialValue(Object defaultValue) {
        setSummary(getPersistedString(null));
    }

    // Copies the content at uri to file; false when it cannot be read or written.
    public static boolean copy(Context context, Uri uri, File file) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void setPicture(Uri uri) {
        if (copy(getContext(), uri, getPictureFile(getContext()))) {
            persistString(uri.toString());
            setSummary(uri.toString());
        }
    }
}
