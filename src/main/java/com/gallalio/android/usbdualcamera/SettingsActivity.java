package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;

import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The settings screen. The intent extra named TAG holds the key of a preference to scroll to.
 */
public class SettingsActivity extends AppEdgeToEdgeActivity {
    public static final String TAG = "SettingsActivity";

    // Recordings and snapshots go here when neither a tree URI nor MediaStore is used.
    public static String getOutputPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/USBDualCamera";
    }

    // The push URLs kept in the "live_push_urls" set, shown as selected in the list.
    public static ArrayList getLivePushUrls(Context context) {
        return new ArrayList<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("live_push_urls", new HashSet<>()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            MainFragment fragment = new MainFragment();
            Bundle args = new Bundle();
            args.putString(TAG, getIntent().getStringExtra(TAG));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
