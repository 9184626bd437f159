package licensing;

import android.os.Handler;
import android.os.Looper;

import app.ui.handlers.LicensingErrorRunnable;

/**
 * Receives the licence server's answer for one activity: a refusal (kind 0) shows the licensing
 * error on the main thread and finishes the activity.
 */
public final class LicenseCallback implements LicenseServer.Callback {
    public final Object activity;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseCallback(Object activity) {
        this.activity = activity;
    }

    @Override
    public final void dontAllow(int reason) {
        handler.post(new LicensingErrorRunnable(this, reason, 0));
    }
}
