/*
 * Dialog listener with two behaviours chosen by kind. Kind 0 treats target as a Button and
 * simulates a click on it. Any other kind treats target as a Context and opens the app settings
 * through MainFragment.openAppSettings.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

public final class ClickForwarder implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object target;
        switch(kind) {
        case 0:
            target = this.target;
            // A target of any other type makes this cast throw ClassCastException.
            View view = (Button) target;
            int state = MainActivity.DEFAULT_STATE;
            view.performClick();
            return;
        default:
            MainFragment.openAppSettings((Context)this.target);
        }
    }
}
