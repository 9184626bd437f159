/*
 * Receives broadcasts and turns them into changes on a MainActivity: finishing it, updating its
 * views and buttons, showing dialogs or asking for permissions. A receiver built with kind 0 only
 * checks the intent action and finishes the activity. Any other kind reads an integer status extra
 * and an optional camera index extra, then branches on the status, reading the bound
 * USBCameraService and its MjpegServer. Most branches return once their views are updated.
 * Statuses 0 and 2 instead fall out of the switch to refresh the pause button icon. Statuses
 * without their own case first refresh the camera controls and floating buttons, and then get
 * their own handling.
 */
package app.ui.handlers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.projection.MediaProjectionManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import usb.CameraController;
import usb.DeviceDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One receiver class serves both roles; the kind fixed at construction decides which branch
 * onReceive takes. All UI work goes through the activity's public fields and methods.
 */
public final class ServiceStatusReceiver extends BroadcastReceiver {

    // The action of the kind-0 registration; the extras below use the service's own spelling.
    public static final String ACTION_FINISH = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_finish";
    /**
     * Held as a strong final reference, so the activity stays reachable for as long as this
     * receiver object does.
     */
    public final MainActivity activity;
    /**
     * 0 selects the finish handling; every other value selects the status handling in the default
     * branch.
     */
    public final int kind;

    public ServiceStatusReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Dispatches first on kind, then on the status extra. Every status branch returns except 0 and
     * 2, which break and reach the fabAction2 icon update at the end.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                // Intents with any other action reach a kind-0 receiver without effect.
                if (ACTION_FINISH.equals(intent.getAction())) {
                    activity.finish();
                }
                break;
            }
            default: {
                // The service is read once here. A null service drops the broadcast, and so does
                // an activity that is already finishing.
                final USBCameraService svc = activity.cameraService;
                if (svc == null || !intent.hasExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status") || activity.isFinishing()) {
                    return;
                }
                // -1 is both the default and the drop marker, so a broadcast that explicitly
                // carries -1 is ignored just like one without the extra.
                final int status = intent.getIntExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status", -1);
                if (status == -1) {
                    return;
                }
                // Stays -1 when the extra is absent. Statuses 18, 19 and 21 use it as an array
                // index, so broadcasts with those statuses must carry a valid camera index.
                final int cameraIdx = intent.getIntExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx", -1);
                // Computed once per broadcast; many branches below enable or disable buttons from
                // this single value.
                final boolean hasCamera = svc.hasCamera();

                switch (status) {
                    // Shows the recording state: the status text from getRecordingStatus(), a stop
                    // icon on fabAction1, and the pause button only if the recorder can pause.
                    case 0: {
                        ((TextView) activity.findViewById(R.id.textViewRecording)).setText(
                                activity.cameraService.getRecordingStatus());
                        activity.findViewById(R.id.textViewRecording).setVisibility(View.VISIBLE);
                        activity.fabAction1.setImageResource(R.drawable.ic_action_record_stop);
                        // The record button is only usable while the service reports a camera.
                        activity.fabAction1.setEnabled(hasCamera);

                        // When the recorder cannot pause, the pause button stays hidden. Otherwise
                        // open(true) opens a closed menu before fabAction2 is shown. Its icon
                        // is set after the switch.
                        if (activity.cameraService.recorder.cannotPause()) {
                            activity.fabAction2.setVisibility(View.GONE);
                        } else {
                            if (!activity.fabMenu.isOpened()) {
                                activity.fabMenu.open(true);
                            }
                            activity.fabAction2.setVisibility(View.VISIBLE);
                        }
                        // break rather than return, so the code after the switch sets fabAction2
                        // to resume or pause according to isPaused().
                        break;
                    }
                    // Restores the idle state: the timer text is reset to zero and hidden,
                    // fabAction1 gets the record icon, and the pause button is hidden with its
                    // icon reset to pause. Returning here skips the post-switch icon update.
                    case 1: {
                        ((TextView) activity.findViewById(R.id.textViewRecording)).setText("00:00:00 REC");
                        activity.findViewById(R.id.textViewRecording).setVisibility(View.GONE);
                        activity.fabAction1.setImageResource(R.drawable.ic_action_record);
                        activity.fabAction1.setEnabled(hasCamera);
                        activity.fabAction2.setVisibility(View.GONE);
                        activity.fabAction2.setImageResource(R.drawable.ic_action_pause);
                        return;
                    }
                    // Does nothing inside the switch; falling out of it refreshes only the
                    // pause/resume icon.
                    case 2:
                        break;
                    // Server-started state: the server panel follows serverContentHidden, the
                    // server button gets its off icon, and the client count resets to 0.
                    case 3: {
                        activity.findViewById(R.id.server_content).setVisibility(activity.serverContentHidden ? View.GONE : View.VISIBLE);
                        ((FloatingActionButton) activity.findViewById(R.id.floating_action_server))
                                .setImageResource(R.drawable.ic_action_server_off);
                        ((Button) activity.findViewById(R.id.buttonClient)).setText(activity.getString(R.string.client, 0));
                        // The location prompt appears only when Wi-Fi is connected and fine
                        // location is not granted. showPromptOnce receives the string key given as
                        // its last argument.
                        if (AppUtils.isWifiConnected(activity) && ContextCompat.checkSelfPermission(
                                activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // The code passed to DialogClickListener selects its action; code 1 of
                            // the same class serves the learn-more button of status 38.
                            activity.showPromptOnce(activity.getString(R.string.location_permission_ssid_prompt), new DialogClickListener(ServiceStatusReceiver.this, 0), "show_location_permission_ssid");
                        }
                        return;
                    }
                    // The client button shows the sum of the sizes of httpClients, wsClients and
                    // rtspClients plus extraClients. For example, 2, 1 and 0 clients plus 1 extra
                    // gives 4.
                    case 4: {
                        // The service's recorder field holds the MjpegServer whose client lists
                        // are counted here.
                        final MjpegServer svr = activity.cameraService.recorder;
                        ((Button) activity.findViewById(R.id.buttonClient)).setText(
                                activity.getString(R.string.client,
                                        svr.httpClients.size() +
                                                svr.wsClients.size() +
                                                svr.rtspClients.size() +
                                                svr.extraClients));
                        return;
                    }
                    // Acts only while the server runs. The WAN URL gets a " ..." suffix; the text
                    // turns red with a long toast when portMapping is unavailable, and white
                    // otherwise.
                    case 5: {
                        final MjpegServer rs = activity.cameraService.recorder;
                        if (rs.running) {
                            final TextView textWan = activity.findViewById(R.id.textViewWan);
                            textWan.setText(activity.getString(R.string.wan_url) + ": " + rs.getWanUrl() + " ...");
                            if (!rs.portMapping.available) {
                                textWan.setTextColor(Color.RED);
                                Toast.makeText(activity, R.string.wan_unavailable_prompt, Toast.LENGTH_LONG).show();
                            } else {
                                textWan.setTextColor(Color.WHITE);
                            }
                        }
                        return;
                    }
                    // The WAN line shows the hotspot prompt when a hotspot is on, and the UPnP
                    // failure text otherwise.
                    case 6: {
                        ((TextView) activity.findViewById(R.id.textViewWan))
                                .setText(AppUtils.isHotspotEnabled(context) ? R.string.hotspot_prompt : R.string.upnp_unable);
                        return;
                    }
                    // Statuses 7 to 10 drive the RTMP button and label. Here the button stays
                    // enabled if a camera exists, shows the off icon, and the label reads pushing.
                    case 7: {
                        activity.fabAction3.setEnabled(hasCamera);
                        activity.fabAction3.setImageResource(R.drawable.ic_action_rtmp_off);
                        activity.rtmpStatus.setText(R.string.rtmp_pushing);
                        activity.rtmpStatus.setVisibility(View.VISIBLE);
                        return;
                    }
                    // While connecting, the RTMP button is disabled regardless of hasCamera.
                    case 8: {
                        activity.fabAction3.setEnabled(false);
                        activity.fabAction3.setImageResource(R.drawable.ic_action_rtmp_off);
                        activity.rtmpStatus.setText(R.string.connecting);
                        activity.rtmpStatus.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Back to idle: normal RTMP icon and hidden label.
                    case 9: {
                        activity.fabAction3.setEnabled(hasCamera);
                        activity.fabAction3.setImageResource(R.drawable.ic_action_rtmp);
                        activity.rtmpStatus.setVisibility(View.GONE);
                        return;
                    }
                    // Only the enabled state and the label text change; the icon and label
                    // visibility stay as an earlier status left them.
                    case 10: {
                        activity.fabAction3.setEnabled(hasCamera);
                        activity.rtmpStatus.setText(R.string.reconnecting);
                        return;
                    }
                    // Server-stopped state: hides the panel, restores the server icon, blanks the
                    // LAN and IPv6 lines, resets the WAN line to its UPnP init text and unchecks
                    // the RTSP option.
                    case 11: {
                        activity.findViewById(R.id.server_content).setVisibility(View.GONE);
                        ((FloatingActionButton) activity.findViewById(R.id.floating_action_server))
                                .setImageResource(R.drawable.ic_action_server);
                        ((TextView) activity.findViewById(R.id.textViewLan)).setText("");
                        ((TextView) activity.findViewById(R.id.textViewIpv6)).setText("");
                        ((TextView) activity.findViewById(R.id.textViewWan)).setText(R.string.upnp_init);
                        activity.optionCheck.setChecked(false);
                        return;
                    }
                    // Both statuses rebuild the address display, and do nothing unless the server
                    // is running.
                    case 12:
                    case 13: {
                        USBCameraService service = activity.cameraService;
                        if (service == null) return;
                        final MjpegServer server = service.recorder;
                        if (!server.running) return;

                        final TextView textLAN = activity.findViewById(R.id.textViewLan);
                        final TextView textWan = activity.findViewById(R.id.textViewWan);
                        final TextView textIpv6 = activity.findViewById(R.id.textViewIpv6);
                        final TextView textSSID = activity.findViewById(R.id.textViewWiFiSSID);
                        String ssid = "";
                        // This single HTTP port is used in every http URL built below.
                        final int port = server.getHttpPort();
                        // In hotspot mode the host comes from getHotspotAddress(). These URLs get
                        // no " ..." suffix, and no SSID is looked up, so the SSID line is hidden
                        // below.
                        if (AppUtils.isHotspotEnabled(activity)) {
                            final String hostIp = MainActivity.getHotspotAddress();
                            String url = "http://" + hostIp + ":" + port;
                            textLAN.setText(activity.getString(R.string.lan_url) + ": " + url);
                            textWan.setText(R.string.hotspot_prompt);
                            textIpv6.setText(R.string.hotspot_prompt_summary);
                            textIpv6.setVisibility(View.VISIBLE);

                            if (activity.cameraService.isHardwareEncodeReady()) {
                                activity.optionCheck.setChecked(true);
                                url = "rtsp://" + hostIp + ":" + server.getRtspPort() + "/live";
                                activity.optionCheck.setText("RTSP: " + url);
                            }
                        } else {
                            // Falls back to getInterfaceAddresses when the server holds no address
                            // map. Keys 4 and 6 hold the lists formatted here as plain and
                            // bracketed IPv6 hosts. Both lists must exist, because isEmpty() is
                            // called on them directly. Only the first entry of each list is shown.
                            SparseArray<List<String>> addrMap = server.addresses;
                            if (addrMap == null) {
                                addrMap = AppUtils.getInterfaceAddresses(activity);
                            }
                            if (!addrMap.get(4).isEmpty()) {
                                String url = "http://" + addrMap.get(4).get(0) + ":" + port + " ...";
                                textLAN.setText(activity.getString(R.string.lan_url) + ": " + url);

                                if (activity.cameraService.isHardwareEncodeReady()) {
                                    activity.optionCheck.setChecked(true);
                                    url = "rtsp://" + addrMap.get(4).get(0) + ":" + server.getRtspPort() + "/live ...";
                                    activity.optionCheck.setText("RTSP: " + url);
                                }
                            }
                            // Hidden first, so a stale IPv6 line disappears when the list is now
                            // empty. The address is bracketed because it sits before a port in the
                            // URL.
                            textIpv6.setVisibility(View.GONE);
                            if (!addrMap.get(6).isEmpty()) {
                                String url = "http://[" + addrMap.get(6).get(0) + "]:" + port + " ...";
                                textIpv6.setText("IPv6: " + url);
                                textIpv6.setVisibility(View.VISIBLE);
                            }
                            // The SSID is looked up only outside hotspot mode; in hotspot mode
                            // ssid stays empty.
                            ssid = activity.getWifiSsid();
                        }
                        // The SSID line needs both a non-empty SSID and a connected Wi-Fi network.
                        if (!TextUtils.isEmpty(ssid) && AppUtils.isWifiConnected(activity)) {
                            textSSID.setText("SSID: " + ssid);
                            textSSID.setVisibility(View.VISIBLE);
                        } else {
                            textSSID.setVisibility(View.GONE);
                        }
                        // Runs after both paths. When hardware encoding is not ready it unchecks
                        // the option and restores its plain label, overriding any earlier text.
                        // When it is ready, the option keeps whatever the paths above set.
                        if (!activity.cameraService.isHardwareEncodeReady()) {
                            activity.optionCheck.setChecked(false);
                            activity.optionCheck.setText(R.string.rtsp_server);
                        }
                        return;
                    }
                    case 14: {
                        activity.resetServerInfo();
                        return;
                    }
                    // 15 and 17 rebuild the options menu and show the motion detection label; 16
                    // below hides the label and also re-enables fabAction1 from hasCamera.
                    case 15:
                    case 17: {
                        activity.invalidateOptionsMenu();
                        activity.findViewById(R.id.textViewMotionDetection).setVisibility(View.VISIBLE);
                        return;
                    }
                    case 16: {
                        activity.invalidateOptionsMenu();
                        activity.findViewById(R.id.textViewMotionDetection).setVisibility(View.GONE);
                        activity.fabAction1.setEnabled(hasCamera);
                        return;
                    }
                    // Locale.US keeps the decimal point a dot. For example, 29.97 with the extra
                    // "640x480" gives "30.0 FPS 640x480". A missing fps extra gives 0.0, and a
                    // missing string extra formats as "null".
                    case 21: {
                        activity.infoTexts[cameraIdx].setText(
                                String.format(Locale.US, "%.1f FPS %s",
                                        intent.getFloatExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps", 0.f),
                                        intent.getStringExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps_ex")));
                        return;
                    }
                    // Refreshes only the recording text; its visibility is left to statuses 0 and
                    // 1.
                    case 23: {
                        ((TextView) activity.findViewById(R.id.textViewRecording)).setText(
                                activity.cameraService.getRecordingStatus());
                        return;
                    }
                    // Shown directly with show(), unlike status 25, which hands its dialog to
                    // activity.showDialog().
                    case 24:
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.not_enough_space_warning)
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                        return;
                    // The alternative message is used only when there is no secondary output,
                    // displayMode is not 3, and exactly two cameras are counted. Any other
                    // combination gets the general message.
                    case 25: {
                        activity.showDialog(
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.app_name)
                                        .setMessage((!activity.cameraService.hasSecondaryOutput()
                                                && activity.cameraService.displayMode != 3
                                                && activity.cameraService.getCameraCount() == 2) ?
                                                R.string.record_error_resolution_too_big2 :
                                                R.string.record_error_resolution_too_big)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create()
                        );
                        return;
                    }
                    case 26:
                        ((TextView) activity.findViewById(R.id.textViewGPS)).setText(activity.cameraService.deviceTag);
                        return;
                    case 27:
                        activity.layoutPreviews();
                        return;
                    case 28:
                        activity.updateSecondaryViews();
                        return;
                    // The status itself is the request code, so the screen capture result comes
                    // back to the activity tagged 29 or 30.
                    case 29:
                    case 30: {
                        final MediaProjectionManager m = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        activity.startActivityForResult(m.createScreenCaptureIntent(), status);
                        return;
                    }
                    // Shown only while the show_usb_audio_prompt preference is true (default
                    // true). The dialog cannot be cancelled, and the OK listener with code 9
                    // receives the "don't show" checkbox to read.
                    case 32: {
                        if (activity.prefs.getBoolean("show_usb_audio_prompt", true)) {
                            final View promptView = LayoutInflater.from(activity).inflate(R.layout.dialog_prompt, null);
                            final TextView textView = promptView.findViewById(R.id.textView);
                            final CheckBox checkBox = promptView.findViewById(R.id.checkBoxDontShow);
                            textView.setText(R.string.usb_audio_prompt);
                            final AlertDialog d = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.usb_audio_prompt_title)
                                    .setCancelable(false)
                                    .setView(promptView)
                                    .setPositiveButton(android.R.string.ok, new DialogActionListener2(ServiceStatusReceiver.this, 9, checkBox))
                                    .create();
                            activity.showDialog(d);
                        }
                        return;
                    }
                    // Requests storage permission with request code 300 only when it is not
                    // already granted.
                    case 33: {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                        }
                        return;
                    }
                    // All three info lines get their no-device defaults first. They are
                    // overwritten only when a controller exists and at least one device is
                    // attached, so zero attached devices keeps the defaults.
                    case 34: {
                        activity.infoText1.setText(R.string.device_prompt);
                        activity.infoText2.setText(R.string.no_device);
                        activity.infoText3.setText(R.string.no_device);
                        if (svc == null) {
                            return;
                        }
                        final CameraController c = svc.cameraController;
                        if (c != null) {
                            final int cons, openedCount;
                            // Each list is locked separately, so the two counts are read one after
                            // the other rather than as one snapshot.
                            synchronized (c.attachedDevices) {
                                cons = c.attachedDevices.size();
                            }
                            synchronized (c.openedDevices) {
                                openedCount = c.openedDevices.size();
                            }
                            try {
                                if (cons == 1 && openedCount == 0) {
                                    activity.infoText1.setText(R.string.device_connection_prompt_0);
                                    activity.infoText2.setText(R.string.device_connection_prompt_0);
                                    activity.infoText3.setText(R.string.device_connection_prompt_0);
                                } else if (cons > 0) {
                                    // Attached but not opened. For example, 3 attached and 1
                                    // opened gives 2, selecting prompts 1 and 3 with the arguments
                                    // (3, 2). With 2 attached and 2 opened it gives 0, selecting
                                    // prompts 2 and 4 with 2.
                                    final int devices = cons - openedCount;
                                    if (devices == 0) {
                                        activity.infoText1.setText(activity.getString(R.string.device_connection_prompt_2, cons));
                                        activity.infoText2.setText(activity.getString(R.string.device_connection_prompt_4, cons));
                                        activity.infoText3.setText(activity.getString(R.string.device_connection_prompt_4, cons));
                                    } else if (devices == cons) {
                                        activity.infoText1.setText(R.string.device_connection_prompt_0);
                                        activity.infoText2.setText(R.string.device_connection_prompt_0);
                                        activity.infoText3.setText(R.string.device_connection_prompt_0);
                                    } else {
                                        activity.infoText1.setText(activity.getString(R.string.device_connection_prompt_1, cons, devices));
                                        activity.infoText2.setText(activity.getString(R.string.device_connection_prompt_3, cons, devices));
                                        activity.infoText3.setText(activity.getString(R.string.device_connection_prompt_3, cons, devices));
                                    }
                                }
                            } finally {
                                // Runs whichever text branch was taken: a DeviceDialog still
                                // referenced through weakRefA is dismissed and the reference
                                // cleared. A dialog of any other type is left open.
                                final DialogInterface dialog = (DialogInterface) AppUtils.deref(activity.weakRefA);
                                if (dialog instanceof DeviceDialog) {
                                    dialog.dismiss();
                                    activity.weakRefA = null;
                                }
                            }
                        }
                        return;
                    }
                    // Only with the popup_sub_device_dialog preference on (default true). Checks
                    // the first two camera slots, so getCameras() must return at least two
                    // entries. The first camera whose device key is not in sparseIntArrayDefault
                    // and that has more than one sub-device gets a single-choice dialog with item
                    // 0 preselected, and the loop stops there.
                    case 35: {
                        if (svc != null && activity.prefs.getBoolean("popup_sub_device_dialog", true)) {
                            final UVCCamera[] uvcCameras = svc.getCameras();
                            for (int i = 0; i < 2; i++) {
                                final UVCCamera c = uvcCameras[i];
                                if (c != null) {
                                    final UsbDevice device = c.getDevice();
                                    if (device != null) {
                                        final int key = USBCameraService.getDeviceKey(device);
                                        if (USBCameraService.sparseIntArrayDefault.indexOfKey(key) < 0) {
                                            final ArrayList<String> subDevices = CameraController.getSubDevices(device);
                                            if (subDevices.size() > 1) {
                                                final String[] items = new String[subDevices.size()];
                                                subDevices.toArray(items);
                                                activity.showDialog(
                                                        new AlertDialog.Builder(activity)
                                                                .setTitle(R.string.select_sub_device)
                                                                .setSingleChoiceItems(
                                                                        items, 0, new CameraChoiceListener(activity, device, 3))
                                                                .setPositiveButton(android.R.string.cancel, null)
                                                                .create());
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                    // A missing or empty message shows nothing; otherwise the text is shown in a
                    // dialog that must be closed with OK.
                    case 37: {
                        final String msg = intent.getStringExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_msg");
                        if (!TextUtils.isEmpty(msg)) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(msg)
                                    .setNegativeButton(android.R.string.ok, null)
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                        return;
                    }
                    // The learn-more button routes to DialogClickListener with code 1.
                    case 38:
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.easycap_prompt)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, null)
                                .setNegativeButton(R.string.learn_more, new DialogClickListener(ServiceStatusReceiver.this, 1))
                                .create()
                                .show();
                        return;
                    // Covers 18, 19, 20, 22, 31, 36 and any status not listed above. With no
                    // camera, the camera controls are hidden; otherwise the ad container takes the
                    // opposite visibility of the camera controls. updateFabState then runs for
                    // every such status.
                    default: {
                        // Remaining statuses refresh the camera controls before their own handling
                        final View camCtrls = activity.findViewById(R.id.cameraControl);
                        if (!hasCamera) {
                            activity.setCameraControlsVisible(0, false);
                        } else if (camCtrls.getVisibility() == View.VISIBLE) {
                            activity.findViewById(R.id.adcontainer).setVisibility(View.GONE);
                        } else {
                            activity.findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
                        }
                        activity.updateFabState(hasCamera);
                        switch (status) {
                            // Acts only when no camera remains. With exit_after_disconnect set,
                            // the activity drops its service reference and finishes unless it is
                            // already finishing or destroyed. Otherwise handleNoDevices() runs.
                            case 22: {
                                if (svc.getCameraCount() == 0) {
                                    if (activity.prefs.getBoolean("exit_after_disconnect", false)) {
                                        activity.exitPending = false;
                                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                                            activity.cameraService = null;
                                            activity.finish();
                                        }
                                        return;
                                    }
                                    activity.handleNoDevices();
                                }
                                return;
                            }
                            // When the extra-info string is present, the dialog gains a
                            // reset-resolution button backed by ClickForwarder code 1 and cannot
                            // be cancelled. The extra info itself is never displayed, only
                            // statusMsg.
                            case 31: {
                                final String statusMsg = intent.getStringExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_msg");
                                final String extraInfo = intent.getStringExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_extra_info");
                                if (extraInfo != null) {
                                    activity.showDialog(
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(statusMsg)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .setNeutralButton(R.string.reset_camera_resolution, new ClickForwarder(1, context))
                                                    .setCancelable(false)
                                                    .create());
                                } else {
                                    activity.showDialog(
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(statusMsg)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .create());
                                }
                                return;
                            }
                            // Gets only the shared control refresh above.
                            case 36:
                                return;
                            // Rebinds the preview for one camera slot: resets its renderer,
                            // attaches a surface, rescales every zoom view and lays the previews
                            // out again.
                            case 18: {
                                activity.renderers[cameraIdx].reset();
                                final UVCCamera[] cams = svc.getCameras();
                                // An empty slot continues only for slot 0 while a superCamera
                                // exists; any other empty slot stops after the renderer reset.
                                if (cams[cameraIdx] == null) {
                                    if (cameraIdx == 0 && svc.superCamera != null) {
                                    } else {
                                        return;
                                    }
                                }

                                ZoomableTextureView ztv = activity.zoomViews[cameraIdx];

                                // The Surface is cached on the view, so repeated statuses reuse it
                                // instead of wrapping the texture again. If the texture is not
                                // ready yet, the surface stays null and null is passed to the
                                // service.
                                if (ztv.surface == null) {
                                    final SurfaceTexture tex = ztv.getSurfaceTexture();
                                    if (tex != null) {
                                        ztv.surface = new Surface(tex);
                                    }
                                }
                                final Surface previewSurface = ztv.surface;

                                svc.setPreviewSurface(cameraIdx, previewSurface);

                                // One scale is computed and applied to every zoom view; the second
                                // argument is true only when fitScale is -1.
                                final double displayScale = activity.getDisplayScale();
                                for (ZoomableTextureView e : activity.zoomViews) {
                                    e.applyScale(displayScale, activity.fitScale == -1);
                                }
                                activity.refreshLayout();
                                activity.layoutPreviews();
                                return;
                            }
                            // Resets the renderer and refreshes the layout without touching
                            // surfaces or scale.
                            case 19: {
                                activity.renderers[cameraIdx].reset();
                                activity.refreshLayout();
                                return;
                            }
                            // Reapplies only the display scale, using the same fitScale rule as
                            // status 18.
                            case 20: {
                                final double displayScale = activity.getDisplayScale();
                                for (ZoomableTextureView e : activity.zoomViews) {
                                    e.applyScale(displayScale, activity.fitScale == -1);
                                }
                                return;
                            }
                            // Unlisted statuses end after the camera control and button refresh.
                            default:
                                return;
                        }
                    }
                }
                // Reached from statuses 0 and 2 only
                activity.fabAction2.setImageResource(activity.cameraService.isPaused() ?
                        R.drawable.ic_action_resume :
                        R.drawable.ic_action_pause);
            }
        }
    }
}
