/*
 * Shows a long toast with the licensing error string and the stored code, then finishes the
 * activity held by the LicenseCallback. Kind 0 prefixes the code with " P:" and other kinds with "
 * E:", so code 3 under kind 0 appends " P:3". Both branches cast the activity to BaseAppActivity,
 * so it must be one.
 */
package app.ui.handlers;

import android.widget.Toast;

import com.gallalio.android.usbdualcamera.BaseAppActivity;
import com.gallalio.android.usbdualcamerapro.R;

import licensing.LicenseCallback;

public final class LicensingErrorRunnable implements Runnable {
    public final int kind;
    public final LicenseCallback info;
    public final int code;

    /**
     * The second argument is the code and the third is the kind.
     */
    public LicensingErrorRunnable(LicenseCallback callback, int i2, int i3) {
        this.kind = i3;
        this.info = callback;
        this.code = i2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LicenseCallback callback = this.info;
                Toast.makeText((BaseAppActivity) callback.activity, ((BaseAppActivity) callback.activity).getString(R.string.licensing_error) + " P:" + this.code, Toast.LENGTH_LONG).show();
                ((BaseAppActivity) this.info.activity).finish();
                return;
            default:
                LicenseCallback callback2 = this.info;
                Toast.makeText((BaseAppActivity) callback2.activity, ((BaseAppActivity) callback2.activity).getString(R.string.licensing_error) + " E:" + this.code, Toast.LENGTH_LONG).show();
                ((BaseAppActivity) this.info.activity).finish();
                return;
        }
    }
}
