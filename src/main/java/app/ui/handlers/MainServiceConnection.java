/*
 * Passes the bound service to MainActivity: on connect the binder's service goes into the
 * activity's cameraService field and onServiceBound then runs; on disconnect that field is set to
 * null.
 */
package app.ui.handlers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * MainActivity's binding to USBCameraService (same process: the binder holds the service).
 */
public final class MainServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public MainServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Must be set before onServiceBound runs, so that the callback finds the service.
        activity.cameraService = ((ServiceBinder) binder).service;
        activity.onServiceBound();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cameraService = null;
    }
}
