/*
 * Loads the settings screen from the preferences XML and fills two summaries. One is the SD card
 * folder URI, shown only while a persisted write grant still covers it. The other is the server QR
 * value, built from an interface address and the stored port. Tapping the SD card entry opens the
 * document-tree picker. Its result takes a read and write grant, stores the URI string under
 * sdcard_path_uri and updates the summary. When the arguments carry a key under
 * SettingsActivity.TAG, the list scrolls to that preference.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.ui.ViewStateHolder;
import app.ui.handlers.AppUtils;

import com.gallalio.android.usbdualcamera.SettingsActivity;
import com.gallalio.android.usbdualcamerapro.R;

import java.util.List;

/**
 * The main settings. The SD card folder is picked as a document tree (request 1) and kept with a
 * persisted grant.
 */
public final class MainFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * Opens the system details page of this app, addressed by a package URI built from the app's
     * own package name.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    // A usable folder is one this app still holds a persisted write grant for.
    public static boolean isValidSdcardPath(Context context, String path) {
        // An empty or null path is refused before the grant list is read.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            // The match is on the exact URI string, so the stored value must be in the form
            // toString gives, which is how onActivityResult saves it.
            if (permission.isWritePermission() && permission.getUri().toString().equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Preference sdcardPref = findPreference("sdcard_path_uri");
        sdcardPref.setOnPreferenceClickListener(this);
        String sdcardUri = prefs.getString("sdcard_path_uri", "");
        if (isValidSdcardPath(context, sdcardUri)) {
            sdcardPref.setSummary(sdcardUri);
        }

        // The QR code carries the first IPv4 address with the server port; without one it stays
        // empty.
        QrInputPreference qrPref = findPreference("server_qr");
        List<String> addresses = AppUtils.getInterfaceAddresses(context).get(4);
        if (!addresses.isEmpty()) {
            qrPref.qrValue = addresses.get(0) + ":" + AppUtils.parseIntOrDefault(8080, prefs.getString("server_port", "8080"));
            qrPref.setSummary(qrPref.qrValue);
        }
        // The QR preference's click handler also receives the user and password preferences.
        qrPref.setOnPreferenceClickListener(new ViewStateHolder(context, qrPref, findPreference("server_user"), findPreference("server_password")));

        Bundle args = getArguments();
        String key = args == null ? null : args.getString(SettingsActivity.TAG);
        if (key != null) {
            scrollToPreference(key);
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Any preference using this fragment as its listener opens the picker. Here only the SD
        // card entry is registered.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no URI, leaves the stored folder and its summary
        // unchanged.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Taking a persistable read and write grant is what lets isValidSdcardPath find a write
        // permission for this URI on later visits.
        requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Saved with toString, the same form that isValidSdcardPath compares against.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("sdcard_path_uri", uri.toString()).apply();
        findPreference("sdcard_path_uri").setSummary(uri.toString());
    }
}
