/*
 * Handles a dialog click whose behaviour is chosen by the action code. The constructor's `target`
 * and `data` are cast per case, so each creator must pass exactly the types its case expects.
 * Actions 0–7 take a `MainActivity` plus a profile list, a permission array, a pref key, an
 * Intent, a camera, a button, an adapter or an input device array. Action 8 takes an `AudioTrack`
 * and an output device array, and any other code takes a `ServiceStatusReceiver` and a `CheckBox`.
 * The dialog supplies `which`, the clicked item index or button constant.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import usb.StreamProfile;

import java.util.ArrayList;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;
    public final Object data;

    public DialogActionListener2(Object target, int action, Object data) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int localAction = action;
        Object mTarget = target;
        Object mData = data;
        switch (localAction) {
            case 0:
                MainActivity act = (MainActivity) mTarget;
                ArrayList<StreamProfile> profiles = (ArrayList<StreamProfile>) mData;
                int DEFAULT_STATE = MainActivity.DEFAULT_STATE;
                // `which` indexes the profile list directly, so it must follow the order the
                // dialog items were built in.
                act.applyProfile(profiles.get(which), true);
                break;
            case 1:
                MainActivity act2 = (MainActivity) mTarget;
                String[] permissionsToRequest = (String[]) mData;
                int flag = MainActivity.DEFAULT_STATE;
                // 201 is the request code the activity's permission result callback receives for
                // this request.
                ActivityCompat.requestPermissions(act2, permissionsToRequest, 201);
                break;
            case 2:
                MainActivity act3 = (MainActivity) mTarget;
                String prefKey = (String) mData;
                SharedPreferences.Editor editor = act3.prefs.edit();
                // Stores false under whatever key the dialog was built with. `commit` writes
                // synchronously before the click returns.
                editor.putBoolean(prefKey, false);
                editor.commit();
                break;
            case 3:
                MainActivity act4 = (MainActivity) mTarget;
                Intent serviceIntent = (Intent) mData;
                int generalFlag = MainActivity.DEFAULT_STATE;
                // The views and the service are released before the Intent is launched for a
                // result with request code 0. `cameraActive` false leaves the activity treating
                // the camera as off.
                act4.releaseViews();
                act4.stopService(new Intent(act4, USBCameraService.class));
                act4.cameraActive = false;
                act4.startActivityForResult(serviceIntent, 0);
                break;
            case 4:
                MainActivity act5 = (MainActivity) mTarget;
                UVCCamera targetCamera = (UVCCamera) mData;
                int routeFlag = MainActivity.DEFAULT_STATE;
                String deviceName = targetCamera.getDeviceName();
                if (deviceName != null) {
                    AppUtils.copyText(act5, deviceName);
                }
                break;
            case 5:
                MainActivity act6 = (MainActivity) mTarget;
                FloatingActionButton actionButton = (FloatingActionButton) mData;
                USBCameraService service = act6.cameraService;
                // The recorder starts only if the service is bound, a recorder exists, the button
                // is enabled and the recorder is not already running. A second click while it runs
                // does nothing.
                if (service != null && service.recorder != null && actionButton.isEnabled() && !service.recorder.running) {
                    service.recorder.start();
                }
                break;
            case 6:
                MainActivity act7 = (MainActivity) mTarget;
                LiveUrlAdapter urlAdapter = (LiveUrlAdapter) mData;
                int saveStateFlag = MainActivity.DEFAULT_STATE;
                LiveUrlEditorView editorView = new LiveUrlEditorView(act7);
                // Opens a nested add dialog whose positive button is handled by
                // `MenuActionListener` code 2 with the editor and adapter. Because it is not
                // cancelable, it closes only through its buttons.
                new AlertDialog.Builder(act7)
                        .setTitle(R.string.add)
                        .setView(editorView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.add, new MenuActionListener(act7, editorView, urlAdapter, 2))
                        .setNegativeButton(android.R.string.cancel, new DismissDialogListener(1))
                        .setNeutralButton(R.string.manage, new DialogActionListener(act7, 15))
                        .create()
                        .show();
                break;
            case 7:
                MainActivity act8 = (MainActivity) mTarget;
                AudioDeviceInfo[] deviceList = (AudioDeviceInfo[]) mData;
                boolean pass = false;
                USBCameraService svc = act8.cameraService;
                if (svc != null) {
                    // `which` indexes the device array directly, and an entry may be null, which
                    // this code treats as the default route.
                    AudioDeviceInfo newDevice = deviceList[which];
                    // Only two nulls count as a match. Picking the same non-null device again is
                    // still saved, and its routing is still checked.
                    boolean match = svc.audioDevice2 == null && newDevice == null;
                    if (!match) {
                        svc.audioDevice2 = newDevice;
                        SharedPreferences.Editor prefEditor = svc.prefs.edit();
                        if (newDevice != null) {
                            // Type and id are persisted so the choice can be restored later. The
                            // default route is saved as type 0 and id -1.
                            prefEditor.putInt("last_audio_input_device_type", newDevice.getType());
                            prefEditor.putInt("last_audio_input_device_id", newDevice.getId());
                        } else {
                            prefEditor.putInt("last_audio_input_device_type", 0);
                            prefEditor.putInt("last_audio_input_device_id", -1);
                        }
                        prefEditor.commit();

                        // Rerouting is attempted only while a recorder exists. Otherwise the user
                        // gets the routing prompt.
                        if (svc.audioRecord != null || svc.audioRecord2 != null) {
                            AudioDeviceInfo selectedDevice = svc.audioDevice2;
                            if (selectedDevice != null) {
                                AudioDeviceInfo routedDevice = null;
                                if (svc.audioRecord != null) {
                                    routedDevice = svc.audioRecord.getRoutedDevice();
                                } else if (svc.audioRecord2 != null) {
                                    routedDevice = svc.audioRecord2.getRoutedDevice();
                                }
                                // If the first active recorder is already routed to the chosen
                                // device, nothing more is done.
                                boolean alreadyActive = routedDevice != null && selectedDevice.equals(routedDevice);
                                if (alreadyActive) {
                                    pass = true;
                                }
                            }

                            if (!pass) {
                                // For the default route, nothing is done when the active recorder
                                // has no preferred device set.
                                if (svc.audioDevice2 == null) {
                                    AudioDeviceInfo preferredDevice = null;
                                    if (svc.audioRecord != null) {
                                        preferredDevice = svc.audioRecord.getPreferredDevice();
                                    } else if (svc.audioRecord2 != null) {
                                        preferredDevice = svc.audioRecord2.getPreferredDevice();
                                    }
                                    boolean isDefault = preferredDevice == null;
                                    if (isDefault) {
                                        pass = true;
                                    }
                                }

                                if (!pass) {
                                    // Only `audioRecord` is restarted, stop then start, so it
                                    // reopens on the new device. With only `audioRecord2` active,
                                    // the user gets the prompt instead.
                                    if (svc.audioRecord != null) {
                                        svc.stopMicrophone();
                                        svc.startMicrophone();
                                    } else {
                                        svc.showToast(Toast.LENGTH_LONG, svc, svc.getString(R.string.audio_in_routing_prompt));
                                    }
                                }
                            }
                        } else {
                            svc.showToast(Toast.LENGTH_LONG, svc, svc.getString(R.string.audio_in_routing_prompt));
                        }
                    }
                }
                // The dialog is dismissed even when no service is bound.
                dialog.dismiss();
                break;
            case 8:
                AudioTrack targetTrack = (AudioTrack) mTarget;
                AudioDeviceInfo[] outDeviceList = (AudioDeviceInfo[]) mData;
                int localKbReset = MainActivity.DEFAULT_STATE;
                // Index 0 is the default route, the devices follow
                if (which <= 0) {
                    targetTrack.setPreferredDevice(null);
                } else {
                    // Devices are shifted by one, so `which` 2 selects `outDeviceList[1]`.
                    AudioDeviceInfo selectedOut = outDeviceList[which - 1];
                    targetTrack.setPreferredDevice(selectedOut);
                }
                break;
            default:
                ServiceStatusReceiver receiver = (ServiceStatusReceiver) mTarget;
                CheckBox checkBox = (CheckBox) mData;
                SharedPreferences.Editor finalEditor = receiver.activity.prefs.edit();
                // The checkbox means "don't show again", so the stored flag is its negation.
                // Checked stores false.
                finalEditor.putBoolean("show_usb_audio_prompt", !checkBox.isChecked());
                finalEditor.commit();
                break;
        }
    }
}
