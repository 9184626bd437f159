/*
 * Handles view clicks, each instance bound by its kind to one action against MainActivity and its
 * camera service: toggling controls, managing RTMP push targets, toggling motion recording,
 * pausing recording, starting recording, listing stream URLs, showing connections, or stopping a
 * segment. Every action except toggling controls does nothing while the service is null. Several
 * actions build dialogs whose buttons use DialogActionListener kinds 2, 12 and 13,
 * DialogActionListener2, or MainDialogClickListener.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import app.codec.AVWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MainButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainButtonClickListener(MainActivity mainActivity, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) { int index = 0;
        MainActivity mainActivity = this.activity;

        switch (this.kind) {
            case 0:
                int i15 = MainActivity.DEFAULT_STATE;
                mainActivity.toggleControls();
                return;
            case 1:
                USBCameraService usbCameraService = mainActivity.cameraService;
                if (usbCameraService != null) {
                    MjpegServer mjpegServer = usbCameraService.recorder;
                    // With no saved push URLs, a prompt is shown instead of the list; its settings
                    // button (kind 13) opens the rtmp_addr_mgr section.
                    ArrayList parseUrlList = LivePushListActivity.parseUrlList(LivePushListActivity.loadUrlList(mainActivity));
                    if (parseUrlList.isEmpty()) {
                        new AlertDialog.Builder(mainActivity).setTitle(R.string.rtmp_push).setMessage(R.string.rtmp_push_error_prompt).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).setNegativeButton(R.string.settings, new DialogActionListener(mainActivity, 13)).create().show();
                        return;
                    }
                    // The same active URL list goes to both the adapter and the item click
                    // listener, so they work from one snapshot. The stop push button is added only
                    // while the service is pushing.
                    ArrayList activeUrls = mjpegServer.getActiveUrls();
                    LiveUrlAdapter liveUrlAdapter = new LiveUrlAdapter(mainActivity, parseUrlList, activeUrls);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.rtmp_addr_mgr_title).setAdapter(liveUrlAdapter, new MainDialogClickListener(mainActivity, parseUrlList, activeUrls, 3)).setPositiveButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).setNeutralButton(R.string.add, new DialogActionListener2(mainActivity, 6, liveUrlAdapter));
                    if (mainActivity.cameraService.isPushing()) {
                        builder.setNegativeButton(R.string.stop_push, new DialogActionListener(mainActivity, 12));
                    }
                    mainActivity.showDialog(builder.create());
                    return;
                }
                return;
            case 2:
                if (mainActivity.cameraService != null) {
                    // The button is disabled before the toggle, and this listener never re-enables
                    // it.
                    view.setEnabled(false);
                    mainActivity.cameraService.toggleMotionRecording();
                    return;
                }
                return;
            case 3:
                USBCameraService usbCameraService2 = mainActivity.cameraService;
                if (usbCameraService2 != null) {
                    // Pausing is refused with a toast while motion detection is running.
                    if (usbCameraService2.motionDetection.isRunning()) {
                        Toast.makeText(mainActivity, R.string.pause_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Each writer's video and audio encoders are paused separately, skipping any
                    // that are null, and status 2 with -1 is broadcast after both writers are
                    // handled.
                    AVWriter aVWriter = usbCameraService2.primaryWriter;
                    if (aVWriter != null) {
                        if (aVWriter.videoEncoder != null) {
                            aVWriter.videoEncoder.pause();
                        }
                        if (aVWriter.audioEncoder != null) {
                            aVWriter.audioEncoder.pause();
                        }
                    }
                    AVWriter aVWriter2 = usbCameraService2.secondaryWriter;
                    if (aVWriter2 != null) {
                        if (aVWriter2.videoEncoder != null) {
                            aVWriter2.videoEncoder.pause();
                        }
                        if (aVWriter2.audioEncoder != null) {
                            aVWriter2.audioEncoder.pause();
                        }
                    }
                    usbCameraService2.sendStatusBroadcast(2, -1);
                    return;
                }
                return;
            case 4:
                USBCameraService usbCameraService3 = mainActivity.cameraService;
                if (usbCameraService3 != null) {
                    usbCameraService3.startRecording2(false);
                    return;
                }
                return;
            case 5:
                USBCameraService usbCameraService4 = mainActivity.cameraService;
                if (usbCameraService4 == null) {
                    return;
                }
                MjpegServer mjpegServer2 = usbCameraService4.recorder;
                // URLs are listed only while the server exists and is running.
                if (mjpegServer2 != null && mjpegServer2.running) {
                    List hosts;
                    // With the hotspot on, only the hotspot address is listed. Otherwise the
                    // server's cached addresses are used, falling back to a fresh interface query,
                    // and the host list stored under key 4 is taken.
                    if (AppUtils.isHotspotEnabled(mainActivity)) {
                        hosts = Collections.singletonList(MainActivity.getHotspotAddress());
                    } else {
                        SparseArray sparseArray = mjpegServer2.addresses;
                        if (sparseArray == null) {
                            sparseArray = AppUtils.getInterfaceAddresses(mainActivity);
                        }
                        hosts = (List) sparseArray.get(4);
                    }
                    StringBuilder sb = new StringBuilder(256);
                    int rtspPort = mjpegServer2.getRtspPort();
                    int httpPort = mjpegServer2.getHttpPort();
                    while (index < hosts.size()) {
                        String host = (String) hosts.get(index);
                        if (mjpegServer2.rtspConfig.isEnabled()) {
                            Locale locale = Locale.US;
                            sb.append("\nRTSP: rtsp://" + host + ":" + rtspPort + "/live");
                        }
                        Locale locale2 = Locale.US;
                        sb.append("\nMJPEG: http://" + host + ":" + httpPort + "/video");
                        sb.append("\nOPUS: http://" + host + ":" + httpPort + "/audio.opus");
                        sb.append("\nFLV: http://" + host + ":" + httpPort + "/live.flv\n");
                        index++;
                    }
                    // The message is the svr_prompt text, a newline, and then the collected lines.
                    // The learn more button uses kind 2, which opens the store listing.
                    mainActivity.showDialog(new AlertDialog.Builder(mainActivity).setTitle(R.string.connect).setMessage(mainActivity.getString(R.string.svr_prompt) + "\n" + sb).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).setNegativeButton(R.string.learn_more, new DialogActionListener(mainActivity, 2)).create());
                    return;
                }
                return;
            case 6:
                USBCameraService usbCameraService5 = mainActivity.cameraService;
                if (usbCameraService5 != null) {
                    MjpegServer mjpegServer3 = usbCameraService5.recorder;
                    if (mjpegServer3 != null && mjpegServer3.running) {
                        // Connections are shown only while the server exists and is running.
                        mjpegServer3.showConnections(mainActivity);
                        return;
                    }
                    return;
                }
                return;
            default:
                USBCameraService usbCameraService6 = mainActivity.cameraService;
                if (usbCameraService6 != null) {
                    // Any kind above 6 stops the current segment.
                    usbCameraService6.stopSegment();
                    return;
                }
                return;
        }
    }
}
