package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * Buttons of ServiceStatusReceiver's prompts. Kind 0 asks for the location permission that shows
 * the Wi-Fi name (request 301); kind 1 opens the app's store page ("learn more" about an
 * unsupported capture device).
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final ServiceStatusReceiver receiver;
    public final int kind;

    public DialogClickListener(ServiceStatusReceiver receiver, int kind) {
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = receiver.activity;
        switch (this.kind) {
            case 0:
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 301);
                return;
            default:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
                return;
        }
    }
}
