/*
 * Handles clicks for the main activity in one of two modes chosen at construction, both working
 * through the service's recorder (an MjpegServer). Mode 0 is bound to a floating action button: it
 * resets the WAN label's style, then stops the server if it is running, asks for confirmation
 * before starting on a mobile network, or starts it directly. Any other mode is bound to a Button
 * and, while the server runs, builds every reachable stream URL and shows them in a dialog. Clicks
 * do nothing when the activity has no camera service or the service has no recorder.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Chooses the behaviour in onClick: 0 toggles streaming, any other value shows the share
     * dialog.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Each mode casts this view to the type it expects, a FloatingActionButton in mode 0 and a
     * Button otherwise, so a view of the wrong type throws a ClassCastException.
     */
    public final View view;

    public MainClickListener(MainActivity activity, View view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        int currentMode = this.mode;
        View boundView = this.view;
        MainActivity mainActivity = this.activity;
        switch (currentMode) {
            case 0:
                FloatingActionButton floatingActionButton = (FloatingActionButton) boundView;
                int defaultState = MainActivity.DEFAULT_STATE;
                TextView textView = (TextView) mainActivity.findViewById(R.id.textViewWan);
                textView.setTextColor(Color.WHITE);
                // Removes the strike-through by clearing only that paint flag, leaving the other
                // flags as they were.
                textView.getPaint().setFlags(textView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                USBCameraService service = mainActivity.cameraService;
                if (service != null) {
                    MjpegServer mjpegServer = service.recorder;
                    if (mjpegServer != null) {
                        if (mjpegServer.running) {
                            mjpegServer.stop();
                            return;
                        } else if (AppUtils.isMobileNetwork(mainActivity)) {
                            // On a mobile network the server is not started here; the Yes answer
                            // goes to DialogActionListener2 with action 5 and the button, and No
                            // just closes the dialog.
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(R.string.mobile_prompt_title)
                                    .setMessage(R.string.mobile_prompt)
                                    .setPositiveButton(android.R.string.yes, new DialogActionListener2(mainActivity, 5, floatingActionButton))
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                            return;
                        } else {
                            mjpegServer.start();
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                Button button = (Button) boundView;
                USBCameraService cameraService = mainActivity.cameraService;
                if (cameraService != null) {
                    MjpegServer server = cameraService.recorder;
                    if (server != null && server.running) {
                        boolean hotspot = AppUtils.isHotspotEnabled(mainActivity);
                        // Uses the address lists cached on the server, and queries the interfaces
                        // only when there are none.
                        SparseArray addresses = server.addresses;
                        if (addresses == null) {
                            addresses = AppUtils.getInterfaceAddresses(mainActivity);
                        }

                        // Lists are looked up with keys 4 and 6 for IPv4 and IPv6; with the
                        // hotspot on, only the hotspot address is offered and IPv6 is left out.
                        List ipv4s = hotspot ? Collections.singletonList(MainActivity.getHotspotAddress()) : (List) addresses.get(4);
                        List ipv6s = hotspot ? new ArrayList() : (List) addresses.get(6);
                        // list holds the bare URLs and list2 the labelled entries shown in the
                        // dialog; they are filled in step, so dialog item i maps to list entry i
                        // for MainDialogClickListener.
                        ArrayList list = new ArrayList();
                        ArrayList list2 = new ArrayList();

                        int httpPort = server.getHttpPort();
                        if (server.rtspConfig.isEnabled()) {
                            int rtspPort = server.getRtspPort();
                            for (String ip : (List<String>) ipv4s) {
                                String rtspUrl = "rtsp://" + ip + ":" + rtspPort + "/live";
                                list.add(rtspUrl);
                                list2.add("RTSP: " + rtspUrl);
                            }

                            PortMapping portMapping = server.portMapping;
                            String wanHost = portMapping.externalAddress;
                            String rtspWanUrl = "";
                            if (!TextUtils.isEmpty(wanHost)) {
                                int port = server.getRtspPort();
                                // The local RTSP port is looked up in the port mapping, and a
                                // result of zero or less adds no WAN RTSP entry.
                                int mappedPort = portMapping.mappedPorts.get(port);
                                if (mappedPort > 0) {
                                    rtspWanUrl = "rtsp://" + wanHost + ":" + mappedPort + "/live";
                                }
                            }

                            if (!TextUtils.isEmpty(rtspWanUrl)) {
                                list.add(rtspWanUrl);
                                list2.add("RTSP " + mainActivity.getString(R.string.wan_url) + ": " + rtspWanUrl);
                            }

                            for (String ipv6 : (List<String>) ipv6s) {
                                String rtspIpv6Url = "rtsp://[" + ipv6 + "]:" + rtspPort + "/live";
                                list.add(rtspIpv6Url);
                                list2.add("RTSP IPv6: " + rtspIpv6Url);
                            }
                        }

                        // HTTP entries follow in the same order: LAN IPv4, then the server's WAN
                        // URL if it is not empty, then bracketed IPv6.
                        for (String ip : (List<String>) ipv4s) {
                            String httpUrl = "http://" + ip + ":" + httpPort;
                            list.add(httpUrl);
                            list2.add(mainActivity.getString(R.string.lan_url) + ": " + httpUrl);
                        }

                        String wanUrl = server.getWanUrl();
                        if (!TextUtils.isEmpty(wanUrl)) {
                            list.add(wanUrl);
                            list2.add(mainActivity.getString(R.string.wan_url) + ": " + wanUrl);
                        }

                        for (String ipv6 : (List<String>) ipv6s) {
                            String httpIpv6Url = "http://[" + ipv6 + "]:" + httpPort;
                            list.add(httpIpv6Url);
                            list2.add("IPv6: " + httpIpv6Url);
                        }

                        String[] strArr = new String[list2.size()];
                        list2.toArray(strArr);

                        // Shown through showManagedDialog, so the activity keeps track of the
                        // dialog; picking an item passes the matching bare URL and the button to
                        // MainDialogClickListener in mode 0.
                        mainActivity.showManagedDialog(new AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.share)
                                .setPositiveButton(android.R.string.ok, null)
                                .setItems(strArr, new MainDialogClickListener(mainActivity, list, button, 0))
                                .create());
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
