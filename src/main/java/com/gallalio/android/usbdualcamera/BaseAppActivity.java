package com.gallalio.android.usbdualcamera;

import android.os.Bundle;

import com.gallalio.android.Other.AppEdgeToEdgeActivity;

import licensing.LicenseCallback;
import licensing.LicenseServer;

/**
 * Base of the app's main activity. The licence check starts with the activity; its refusal
 * closes it (LicensingErrorRunnable).
 */
public abstract class BaseAppActivity extends AppEdgeToEdgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LicenseServer.check(new LicenseCallback(this));
    }

    public abstract void o();

    public abstract void p();
}
