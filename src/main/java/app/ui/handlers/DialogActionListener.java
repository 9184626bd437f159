/*
 * A dialog button listener whose kind, fixed at construction, picks the single action a click runs
 * against the stored MainActivity. The actions include recording that a warning was shown,
 * requesting runtime permissions, opening the store page or this app's system settings page,
 * finishing the activity with or without stopping the camera service, saving per-device audio mix
 * gains as JSON in preferences, and forwarding to activity or service methods. Any kind not
 * matched by a case, including negative ones, opens settings with no section. Only kind 9 uses the
 * clicked item index.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the onClick branch. It is final, so one instance always performs the same action.
     */
    public final int kind;
    public final MainActivity activity;

    public DialogActionListener(MainActivity mainActivity, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // commit writes synchronously and returns only after the flag is stored, unlike
                // apply.
                SharedPreferences.Editor edit = mainActivity.prefs.edit();
                edit.putBoolean("remove_device_warning_shown", true);
                edit.commit();
                return;
            case 1:
                int i4 = MainActivity.DEFAULT_STATE;
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                // versions this click does nothing. Request code 302 identifies the result in the
                // activity's permission callback.
                if (Build.VERSION.SDK_INT >= 33) {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 302);
                    return;
                }
                return;
            case 2:
                int i5 = MainActivity.DEFAULT_STATE;
                try {
                    // The market scheme needs a store app; if no activity handles it,
                    // startActivity throws and the catch retries with the web URL instead.
                    Uri parse = Uri.parse("market://details?id=com.example.android.WebCam");
                    Intent intent = new Intent("android.intent.action.VIEW", parse);
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, so the store opens in its own
                    // task.
                    intent.addFlags(268435456);
                    mainActivity.startActivity(intent);
                    return;
                } catch (Exception e) {
                    Uri parse2 = Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.WebCam");
                    Intent intent2 = new Intent("android.intent.action.VIEW", parse2);
                    intent2.addFlags(268435456);
                    mainActivity.startActivity(intent2);
                    return;
                }
            case 3:
                int i6 = MainActivity.DEFAULT_STATE;
                // Opens the system details page for this package and then finishes the activity;
                // kind 19 opens the same page without finishing.
                Intent intent3 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent3.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
                mainActivity.startActivity(intent3);
                mainActivity.finish();
                return;
            case 4:
                int i7 = MainActivity.DEFAULT_STATE;
                mainActivity.finish();
                return;
            case 5:
                // keepRunning is cleared before stopService and finish. Kind 16 does the same,
                // while kinds 10 and 17 set it true and finish without stopping the service.
                mainActivity.keepRunning = false;
                mainActivity.stopCameraService();
                mainActivity.finish();
                return;
            case 6:
                int i8 = MainActivity.DEFAULT_STATE;
                mainActivity.proceed();
                return;
            case 7:
                int i9 = MainActivity.DEFAULT_STATE;
                mainActivity.retry();
                return;
            case 8:
                // Saves the current three gains under the current audio device names in a JSON
                // object kept in preferences. Entries for other device names are kept, and an
                // existing entry for these names is replaced.
                USBCameraService usbCameraService = mainActivity.cameraService;
                String audioDeviceNames = usbCameraService.getAudioDeviceNames();
                // Null names leave preferences untouched.
                if (audioDeviceNames != null) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append(usbCameraService.prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_mix_volume_settings", ""));
                        JSONObject jSONObject = null;
                        try {
                            // When nothing is stored or the stored text is not valid JSON, parsing
                            // throws and a new empty object is used instead.
                            jSONObject = new JSONObject(sb.toString());
                        } catch (Exception e) {
                            jSONObject = new JSONObject();
                        }
                        JSONObject jSONObject2 = new JSONObject();
                        jSONObject2.put("usbAudioMixVolume", usbCameraService.audioGainLeft);
                        jSONObject2.put("usbAudioSecondaryMixVolume", usbCameraService.audioGainRight);
                        jSONObject2.put("builtInMicMixVolume", usbCameraService.audioGainOut);
                        jSONObject.put(audioDeviceNames, jSONObject2);
                        SharedPreferences.Editor edit2 = usbCameraService.prefs.edit();
                        edit2.putString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_mix_volume_settings", jSONObject.toString());
                        edit2.commit();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    return;
                }
            case 9:
                if (mainActivity.cameraService != null) {
                    // The clicked item index is forwarded as the selection; nothing happens while
                    // the service is null.
                    mainActivity.selectItem(which, true);
                    return;
                }
                return;
            case 10:
                mainActivity.keepRunning = true;
                mainActivity.finish();
                return;
            case 11:
                USBCameraService usbCameraService2 = mainActivity.cameraService;
                if (usbCameraService2 != null) {
                    usbCameraService2.startMotionRecording();
                    return;
                }
                return;
            case 12:
                // Kind 12 is wired to the stop push button in MainButtonClickListener.
                mainActivity.cameraService.stopPublisher(null);
                return;
            case 13:
                int i10 = MainActivity.DEFAULT_STATE;
                mainActivity.openSettings("rtmp_addr_mgr");
                return;
            case 14:
                int i11 = MainActivity.DEFAULT_STATE;
                mainActivity.reset();
                return;
            case 15:
                int i12 = MainActivity.DEFAULT_STATE;
                // Unlike kind 13, this first marks the dialog closable through AppUtils and then
                // opens the same rtmp_addr_mgr section.
                AppUtils.setDialogClosable(dialogInterface, true);
                mainActivity.openSettings("rtmp_addr_mgr");
                return;
            case 16:
                mainActivity.keepRunning = false;
                mainActivity.stopCameraService();
                mainActivity.finish();
                return;
            case 17:
                mainActivity.keepRunning = true;
                mainActivity.finish();
                return;
            case 18:
                int i13 = MainActivity.DEFAULT_STATE;
                // Request code 300 identifies this storage permission result in the activity's
                // callback.
                ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 300);
                return;
            case 19:
                int i14 = MainActivity.DEFAULT_STATE;
                Intent intent4 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent4.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
                mainActivity.startActivity(intent4);
                return;
            default:
                int i15 = MainActivity.DEFAULT_STATE;
                // Null opens settings without jumping to a section.
                mainActivity.openSettings(null);
                return;
        }
    }
}
