/*
 * Passes the chosen list index to the activity's primary or secondary camera selection, fixed by
 * `isPrimary` at construction. Clicks are ignored while no camera service is bound.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.gallalio.android.usbdualcamera.MainActivity;

public final class SelectionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean isPrimary;

    public SelectionClickListener(MainActivity activity, boolean isPrimary) {
        this.activity = activity;
        this.isPrimary = isPrimary;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        if (activity.cameraService == null) return;
        if (isPrimary) activity.selectPrimary(index);
        else activity.selectSecondary(index);
    }
}
