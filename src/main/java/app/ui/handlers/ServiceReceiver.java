package app.ui.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;

import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

/**
 * The service's receivers. Kind 0 gets ACTION_SHUTDOWN and stops a running recording so the file
 * is finished. Kind 1 gets ACTION_BATTERY_CHANGED and updates the battery line of the OSD. Kind 2
 * gets the media-button key that RemoteMediaButtonReceiver forwards and toggles recording once per
 * press. Kind 3 gets the eject and unmount of a storage volume and lets go of the recordings folder
 * when it is on that volume.
 */
public final class ServiceReceiver extends BroadcastReceiver {
    public final int kind;
    public final USBCameraService service;

    public ServiceReceiver(USBCameraService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        USBCameraService svc = this.service;
        switch (this.kind) {
            case 0:
                svc.stopRecording(false);
                return;
            case 1:
                // Level over scale in percent, e.g. 45 of 50 gives 90.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                USBCameraService.setStatusText(svc, svc.getString(R.string.osd_battery, level));
                return;
            case 3:
                if (svc.isOutputOnVolume(intent.getData()))
                    svc.runOnMainThread(new CameraServiceTask(svc, 0));
                return;
            default:
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (key != null && key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0) {
                    svc.toggleMotionRecording();
                }
                return;
        }
    }
}
