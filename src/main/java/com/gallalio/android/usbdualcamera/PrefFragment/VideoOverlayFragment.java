/*
 * Drives the overlay settings screen and its font and watermark choices. onCreatePreferences hands
 * the custom-font preference to MultiTypeHolder and wires the text-font and watermark preferences
 * to this fragment. The text font is picked in a single-choice dialog whose tap lands in onClick.
 * Picked files come back in onActivityResult and are copied into app storage. updateFontPrefs
 * refreshes both font summaries after each change and keeps the list font disabled while a custom
 * font is stored.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.gallalio.android.usbdualcamerapro.R;

import java.io.File;
import java.util.Arrays;

/**
 * The overlay settings: text, font, colors and the watermark. Request 6 brings a custom TTF font
 * (MultiTypeHolder), request 7 the watermark picture.
 */
public final class VideoOverlayFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {
    public static final String DEFAULT_FONT = "sans-serif";

    public Preference customFontPref;
    public Preference textFontPref;

    // The custom font file, or null while no custom font is set.
    public static File getFontFile(Context context) {
        File file = new File(context.getFilesDir(), "custom_font.ttf");
        // Both the stored Uri and the copied file must exist; onActivityResult writes the key only
        // after the copy succeeds.
        if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("custom_font", "")) || !file.exists()) {
            return null;
        }
        return file;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_overlay, rootKey);
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        customFontPref = findPreference("custom_font");
        textFontPref = findPreference("text_font");
        customFontPref.setOnPreferenceClickListener(new MultiTypeHolder(this, prefs, context, customFontPref, textFontPref));
        textFontPref.setOnPreferenceClickListener(this);
        findPreference("watermark_picture").setOnPreferenceClickListener(this);
        // Sets the initial summaries and enabled state from the stored values.
        updateFontPrefs();
    }

    public final void updateFontPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String customFont = prefs.getString("custom_font", "");
        customFontPref.setSummary(TextUtils.isEmpty(customFont) ? null : customFont);
        textFontPref.setSummary(prefs.getString("text_font", DEFAULT_FONT));
        // The list font can only be chosen while no custom font is stored.
        textFontPref.setEnabled(TextUtils.isEmpty(customFont));
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == textFontPref) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            String[] names = getResources().getStringArray(R.array.font_names);
            String selected = prefs.getString("text_font", DEFAULT_FONT);
            // font_style is kept as a string holding an int, and FontStyleAdapter receives it
            // along with the current font.
            int style = Integer.parseInt(prefs.getString("font_style", "0"));
            // The checked row is the stored font's index in font_names; a font that is not in the
            // array gives -1, so no row is checked.
            new AlertDialog.Builder(requireContext()).setTitle(R.string.pref_text_font)
                    .setSingleChoiceItems(new FontStyleAdapter(requireContext(), names, requireContext(), style, selected), Arrays.asList(names).indexOf(selected), this)
                    .setNegativeButton(android.R.string.cancel, null).create().show();
        } else {
            // Only the watermark preference also reaches this branch, since the custom-font
            // preference has its own listener; the picked image returns as request 7.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 7);
        }
        return true;
    }

    // A font picked in the list.
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's index into the same font_names array that built the list.
        String[] names = getResources().getStringArray(R.array.font_names);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("text_font", names[which]).apply();
        dialog.dismiss();
        updateFontPrefs();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == 6) {
            // The copy goes to the same file that getFontFile returns, and the Uri string that is
            // stored also becomes the summary.
            if (PicturePickerPreference.copy(requireContext(), data.getData(), new File(requireContext().getFilesDir(), "custom_font.ttf"))) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("custom_font", data.getData().toString()).apply();
                updateFontPrefs();
            }
        } else if (requestCode == 7) {
            ((PicturePickerPreference) findPreference("watermark_picture")).setPicture(data.getData());
        }
    }
}
