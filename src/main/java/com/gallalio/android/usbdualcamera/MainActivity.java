/*
 * Runs the main screen of a USB camera app. It gets the camera and microphone permissions, then
 * starts USBCameraService in the foreground and binds it, and from then on drives the service from
 * menus, dialogs and buttons. cameraService stays null until the binding completes, so most
 * actions check it. onServiceBound hands the preview views and level meters to the service, and
 * the service's status comes back through two local broadcast receivers. Most dialogs go through
 * showDialog, so only one of them is open at a time. A Settings visit that changed any preference
 * restarts the service, and leaving the screen stops it unless the user chose to keep it running.
 */
package com.gallalio.android.usbdualcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamerapro.R;
import com.gallalio.android.VolumeView.VolumeView;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import capture.CaptureSource;

import media.CameraEventListener;
import usb.CameraController;
import usb.DeviceDialog;
import usb.StreamProfile;

import app.ui.MultiKeyComparator;
import app.ui.handlers.AppUtils;
import app.ui.handlers.AudioConfig;
import app.ui.handlers.CameraChoiceListener;
import app.ui.handlers.CameraSelectListener;
import app.ui.handlers.DialogActionListener;
import app.ui.handlers.DialogActionListener2;
import app.ui.handlers.DismissDialogListener;
import app.ui.handlers.LayoutAnimListener;
import app.ui.handlers.MainButtonClickListener;
import app.ui.handlers.MainClickListener;
import app.ui.handlers.MainDialogClickListener;
import app.ui.handlers.OptionsApplyListener;
import app.ui.handlers.SelectionClickListener;
import app.ui.handlers.SizeChangeListener;

import app.ui.handlers.LayoutChangeListener;
import app.ui.handlers.MainServiceConnection;
import app.ui.handlers.ServiceStatusReceiver;
import app.ui.handlers.TextureListener;
import app.ui.handlers.WeakSurfaceListener;

/**
 * The main screen: the previews, meters, buttons and server panel of USBCameraService, which it
 * starts and binds. The letter methods still native have no caller and no body (no native library
 * exists).
 */
public final class MainActivity extends BaseAppActivity implements CameraEventListener {
    public static final int DEFAULT_STATE;
    /**
     * The bound service. It is null until the binding completes and again after releaseViews, so
     * most uses check it first.
     */
    public USBCameraService cameraService;
    public SharedPreferences prefs;
    /**
     * Preview views, each with its own WeakSurfaceListener. layoutPreviews sizes entries 0 and 1
     * to the USB camera slots and applies the display scale to all three.
     */
    public final ZoomableTextureView[] zoomViews = new ZoomableTextureView[3];
    public final WeakSurfaceListener[] renderers = new WeakSurfaceListener[3];
    public boolean recording = false;
    /**
     * True from proceed's bindService until releaseViews. It stops proceed from starting and
     * binding twice, and stops releaseViews from unbinding a service that was never bound.
     */
    public boolean cameraActive = false;
    public boolean streamStarted = false;
    public TextureView firstCameraView;
    public TextureView secondCameraView;
    public VolumeView volumeView;
    public VUMeterView vuMeterA;
    public VUMeterView vuMeterB;
    public FloatingActionMenu fabMenu;
    public FloatingActionButton fabAction1;
    public FloatingActionButton fabAction2;
    public FloatingActionButton fabAction3;
    public TextView rtmpStatus;
    public TextView infoText1;
    public TextView infoText2;
    public TextView infoText3;
    public final TextureListener textureListenerA = new TextureListener(this, 0);
    public final TextureListener textureListenerB = new TextureListener(this, 1);
    public ServiceStatusReceiver statusReceiver;
    /**
     * Registered in onCreate for ServiceStatusReceiver.ACTION_FINISH, while statusReceiver takes
     * the service's status broadcasts.
     */
    public final ServiceStatusReceiver finishReceiver = new ServiceStatusReceiver(this, 0);
    /**
     * The frame-rate texts of the two slots; refreshLayout clears them when a slot has no camera.
     */
    public final TextView[] infoTexts = new TextView[2];
    public CheckBox optionCheck;
    public boolean pipEnabled = false;
    /**
     * restartPending and settingsBefore work as a pair: openSettings takes a snapshot of all
     * preferences, and onResume compares the current ones against it once.
     */
    public boolean restartPending = false;
    public Map<String, ?> settingsBefore;
    /**
     * The dialog that showDialog has open, held weakly so that a closed dialog can be collected.
     */
    public WeakReference weakRefA;
    /**
     * The back-key exit dialog is shown outside showDialog and tracked here instead. It therefore
     * does not dismiss the managed dialog, and a second back press can see that it is open.
     */
    public WeakReference exitDialogRef;
    public boolean firstLaunch = true;
    public double lastFps = 0.0;

    public int curState = 0;
    public int prevState = 0;
    /**
     * Set while the permission prompt is out, so that onResume can carry on after the user grants
     * the permissions on the app's settings page.
     */
    public boolean needsPermission = false;
    public boolean wasPaused = false;
    public final MainServiceConnection serviceConnection = new MainServiceConnection(this);
    public final LayoutChangeListener previewLayoutListener = new LayoutChangeListener(this, 0);
    public final LayoutChangeListener mainLayoutListener = new LayoutChangeListener(this, 1);
    // keepRunning: finishing leaves the service running; exitPending: the exit choice is showing;
    // the surface flags follow the phone-camera and screen previews (TextureListener); fitScale -1
    // shows whole frames; layoutWidth/Height: the preview area.
    public boolean keepRunning = false;
    public boolean exitPending = false;
    /**
     * panelCollapsed follows toggleControls and keeps the panel hidden after picture-in-picture
     * ends; serverContentHidden is true while in picture-in-picture.
     */
    public boolean panelCollapsed = false;
    public boolean firstSurfaceReady = false;
    public boolean secondSurfaceReady = false;
    public boolean serverContentHidden = false;
    public int fitScale = -1;
    public int layoutWidth;
    public int layoutHeight;

    static {
        DEFAULT_STATE = 0;
    }

    // The host that clients use in hotspot mode: the address of the phone's own access point.
    public static String getHotspotAddress() {
        // Takes the first non-loopback IPv4 address of any interface that is up and whose name
        // starts with ap, swlan or wlan, in the system's interface order; a Wi-Fi client interface
        // also matches. The fixed fallback below is returned when nothing matches or the
        // enumeration fails, for example when a null interface list makes Collections.list throw.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                if (!networkInterface.isUp() || !(name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("wlan")))
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "192.168.43.1";
    }

    public final native void A();

    public final native void B();

    public final native void C(int value);

    public final native void D(int value);

    public final native void E(int value);

    // The runtime permissions the previews and the sound need that are not granted yet.
    public final String[] getMissingPermissions() {
        // Only the camera and the microphone are checked. An empty array means both are granted,
        // which onCreate, onResume and the 201 result all test for.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }

    // The scale that makes the first preview fill its slot (used when fitScale is not -1).
    public final double getDisplayScale() {
        // Takes the larger of the two slot-to-view ratios, so the scaled view covers the slot in
        // both directions: an 800x450 view in a 1000x1000 slot gives max(1.25, 2.22) = 2.22. A
        // view not yet laid out has zero size and gets 1.0, which also avoids dividing by zero.
        View view = zoomViews[0];
        View slot = (View) view.getParent();
        if (view.getWidth() == 0 || view.getHeight() == 0)
            return 1.0;
        return Math.max((double) slot.getWidth() / view.getWidth(), (double) slot.getHeight() / view.getHeight());
    }

    public final native String I(AudioTrack track);

    public final native String J(UVCCamera camera);

    // Picture-in-picture keeps the aspect of the preview area, within the limits Android allows.
    public final PictureInPictureParams.Builder buildPipParams() {
        View view = findViewById(R.id.previewLayout);
        // Math.max(1, ...) keeps the ratio valid before the view is laid out. The height is then
        // raised to at least width / 2.39 and capped at width * 2.39, the widest and tallest
        // aspects Android accepts for picture-in-picture. A 1000x600 area passes unchanged.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        height = Math.max(height, (int) (width / 2.39));
        height = Math.min(height, (int) (width * 2.39));
        return new PictureInPictureParams.Builder().setAspectRatio(new Rational(width, height));
    }

    // The SSID of the connected Wi-Fi, or "" when it is unknown (Android hides it without location).
    public final String getWifiSsid() {
        // Each step may yield null (no Wi-Fi service, no connection info), and each null gives "".
        // Android wraps a name it can decode in double quotes, which are stripped; the length
        // check keeps a lone quote from counting as both ends.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || "<unknown ssid>".equals(ssid))
            return "";
        return ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1 ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public final native void M();

    public final native boolean N();

    // Opens the settings, at the preference with this key when it is not null.
    // The service reads its settings at its start: coming back with one changed restarts it.
    public final void openSettings(String key) {
        restartPending = true;
        // The defaults that the screen stores at its first showing are no change of the user's.
        androidx.preference.PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        settingsBefore = prefs.getAll();
        startActivity(new Intent(this, SettingsActivity.class).putExtra(SettingsActivity.TAG, key));
    }

    public final native void P();

    // Lets the user route one monitoring track: item 0 is the default output, then the devices.
    public final void updateTrackRouting(AudioTrack track, String title, boolean cancelable) {
        // Item i + 1 stands for devices[i]. DialogActionListener2 kind 8 receives the track and
        // the devices array, so items and devices must stay offset by one as they are here.
        AudioDeviceInfo[] devices = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        String[] items = new String[devices.length + 1];
        items[0] = getString(R.string.default_device);
        for (int i = 0; i < devices.length; i++)
            items[i + 1] = devices[i].getProductName().toString();
        showDialog(new AlertDialog.Builder(this).setTitle(title).setCancelable(cancelable)
                .setItems(items, new DialogActionListener2(track, 8, devices)).create());
    }

    public final native void R();

    public final native void S(boolean enabled);

    public final native void T();

    // Takes the sound from this USB device; exclusive leaves no other USB input open.
    public final void applyProfile(StreamProfile profile, boolean exclusive) {
        // Does nothing while unbound or when no profile is given.
        if (cameraService != null && profile != null)
            USBCameraService.openAudio(cameraService, profile, exclusive);
    }

    public final native void V(boolean enabled);

    // Shows a prompt until the user ticks it off: the key is the preference that stores the choice.
    public final void showPromptOnce(String message, DialogInterface.OnClickListener listener, String key) {
        // A key that was never stored counts as true, so the prompt keeps showing. The
        // don't-show-again button hands the key to DialogActionListener2 kind 2.
        if (!prefs.getBoolean(key, true))
            return;
        showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(R.string.dont_show_again, new DialogActionListener2(this, 2, key)).create());
    }

    public final native void X(boolean enabled);

    public final native void Y();

    // Shows the image controls of the camera in this slot, or hides them (which saves them).
    public final void setCameraControlsVisible(int slot, boolean visible) {
        FrameLayout container = findViewById(R.id.cameraControl);
        // Any controls view shown before is removed first, so the container holds at most one. The
        // ad container takes the space whenever the controls are hidden or the slot has no camera.
        container.removeAllViews();
        USBCameraService service = cameraService;
        UVCCamera camera = service == null ? null : service.getCamera(slot);
        if (!visible || camera == null) {
            container.setVisibility(View.GONE);
            findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
            return;
        }
        VideoOptionsView view = new VideoOptionsView(this, null);
        view.serviceRef = new WeakReference<>(service);
        view.cameraId = slot;
        // The slot tag goes on every view in the new tree before the controls are synced to the
        // camera's current values.
        tagViews(view, slot);
        view.syncControls(camera);
        container.addView(view);
        container.setVisibility(View.VISIBLE);
        findViewById(R.id.adcontainer).setVisibility(View.GONE);
    }

    public final native void a0();

    // One managed dialog at a time: a new one replaces the one shown before.
    public final void showDialog(AlertDialog dialog) {
        DialogInterface shown = (DialogInterface) AppUtils.deref(weakRefA);
        if (shown != null)
            shown.dismiss();
        // Only the newest dialog is remembered. A dialog shown by other means, such as the
        // back-key exit dialog, is not replaced by this.
        weakRefA = new WeakReference(dialog);
        dialog.show();
    }

    public final native void c0();

    public final native void d0();

    public final native void e0(boolean enabled);

    public final native void f0();

    /**
     * Framework callbacks (o, p: no caller, still native). Their declared signatures must stay exactly as
     * the base classes define them, or the framework will no longer call them.
     */
    @Override
    public final native void o();

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        USBCameraService service = cameraService;
        switch (requestCode) {
            case 0:
                // The folder picked for recordings (DialogActionListener2 kind 3): the service reads
                // it when it starts again.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    // The persistable grant keeps access to the folder across restarts of the app,
                    // and commit() has stored the choice before proceed() runs.
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    prefs.edit().putString("sdcard_path_uri", data.getData().toString()).commit();
                }
                // proceed() runs whatever the result, so cancelling the picker still lets the
                // screen go on.
                proceed();
                return;
            case 1:
            case 2:
                // Back from the output options (1) or the overlay settings (2) with their OK: the
                // service applies what they stored.
                if (service == null || resultCode != RESULT_OK)
                    return;
                if (requestCode == 1)
                    service.loadOutputSettings();
                else
                    service.loadDisplaySettings();
                return;
            case 29:
            case 30:
                // Screen-capture consent: 29 to mix the sound output in, 30 for the screen picture.
                if (service == null || resultCode != RESULT_OK || data == null)
                    return;
                service.startForegroundWithProjection(resultCode, data);
                if (requestCode == 29) {
                    service.stopMicrophone();
                    service.startMicrophone();
                } else {
                    service.startScreenOverlay();
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change handled here only refreshes which slots show; their sizes follow
        // from the layout change listeners.
        refreshLayout();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        zoomViews[0] = findViewById(R.id.zoomView0);
        zoomViews[1] = findViewById(R.id.zoomView1);
        zoomViews[2] = findViewById(R.id.zoomView2);
        // Each zoom view gets a surface listener bound to its index, so renderers[i] serves
        // zoomViews[i].
        for (int i = 0; i < 3; i++) {
            renderers[i] = new WeakSurfaceListener(this, zoomViews[i], i);
            zoomViews[i].setSurfaceTextureListener(renderers[i]);
        }
        firstCameraView = findViewById(R.id.firstCameraView);
        secondCameraView = findViewById(R.id.secondCameraView);
        firstCameraView.setSurfaceTextureListener(textureListenerA);
        secondCameraView.setSurfaceTextureListener(textureListenerB);
        volumeView = findViewById(R.id.volumeView);
        vuMeterA = findViewById(R.id.vuMeterA);
        vuMeterB = findViewById(R.id.vuMeterB);
        fabMenu = findViewById(R.id.fabMenu);
        fabAction1 = findViewById(R.id.floating_action_record);
        fabAction2 = findViewById(R.id.floating_action_pause);
        fabAction3 = findViewById(R.id.floating_action_rtmp);
        rtmpStatus = findViewById(R.id.textViewRtmp);
        infoText1 = findViewById(R.id.infoText1);
        infoText2 = findViewById(R.id.infoText2);
        infoText3 = findViewById(R.id.infoText3);
        infoTexts[0] = findViewById(R.id.textViewFps0);
        infoTexts[1] = findViewById(R.id.textViewFps1);
        optionCheck = findViewById(R.id.checkBoxRtsp);
        // Each button gets its own MainButtonClickListener kind from 0 to 7. The kind, not the
        // view, decides what a click does.
        findViewById(R.id.floating_action_controls).setOnClickListener(new MainButtonClickListener(this, 0));
        fabAction3.setOnClickListener(new MainButtonClickListener(this, 1));
        fabAction1.setOnClickListener(new MainButtonClickListener(this, 2));
        fabAction2.setOnClickListener(new MainButtonClickListener(this, 3));
        findViewById(R.id.floating_action_snapshot).setOnClickListener(new MainButtonClickListener(this, 4));
        findViewById(R.id.buttonConnect).setOnClickListener(new MainButtonClickListener(this, 5));
        findViewById(R.id.buttonClient).setOnClickListener(new MainButtonClickListener(this, 6));
        findViewById(R.id.floating_action_split).setOnClickListener(new MainButtonClickListener(this, 7));
        View server = findViewById(R.id.floating_action_server);
        server.setOnClickListener(new MainClickListener(this, server, 0));
        View share = findViewById(R.id.buttonShare);
        share.setOnClickListener(new MainClickListener(this, share, 1));
        findViewById(R.id.previewLayout).addOnLayoutChangeListener(previewLayoutListener);
        findViewById(R.id.mainLayout).addOnLayoutChangeListener(mainLayoutListener);
        // The service's status broadcasts carry the package name as their action.
        statusReceiver = new ServiceStatusReceiver(this, 1);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(statusReceiver, new IntentFilter(getPackageName()));
        // Both receivers are registered before the service is started below, so the broadcasts it
        // sends once bound reach this screen; onDestroy unregisters both.
        manager.registerReceiver(finishReceiver, new IntentFilter(ServiceStatusReceiver.ACTION_FINISH));
        // With both permissions granted the service starts at once; otherwise askForPermissions
        // explains them first.
        String[] missing = getMissingPermissions();
        if (missing.length == 0) {
            proceed();
        } else {
            askForPermissions(missing);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(statusReceiver);
        manager.unregisterReceiver(finishReceiver);
        // Leaving the screen stops the service unless the user chose to keep it running.
        boolean stop = isFinishing() && !keepRunning;
        // The stop decision is made before releaseViews. A destroy that is not finishing, such as
        // one for a configuration change, only unbinds and leaves the service running.
        releaseViews();
        if (stop)
            stopService(new Intent(this, USBCameraService.class));
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With a camera open the user chooses between stopping and running on in the
                // background; a second back press while that choice is shown does nothing.
                AlertDialog shown = (AlertDialog) AppUtils.deref(exitDialogRef);
                exitPending = shown != null && shown.isShowing();
                if (!exitPending) {
                    // Without a bound service or an open camera there is nothing to keep running,
                    // so back finishes straight away.
                    if (cameraService == null || !cameraService.hasCamera()) {
                        keepRunning = false;
                        finish();
                    } else {
                        // Kinds 16 and 17 are the back-key counterparts of the menu's exit kinds 5
                        // and 10.
                        AlertDialog dialog = createExitDialog(16, 17);
                        exitDialogRef = new WeakReference(dialog);
                        dialog.show();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                if (cameraService != null) {
                    // The service returns a message. Only the storage-permission prompt text,
                    // compared by content, opens a dialog, whose OK and Settings buttons go to
                    // DialogActionListener kinds 18 and 19.
                    String result = cameraService.startRecordingIfPermitted();
                    if (getString(R.string.write_storage_permission_prompt).equals(result)) {
                        showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(result)
                                .setPositiveButton(android.R.string.ok, new DialogActionListener(this, 18))
                                .setNeutralButton(R.string.settings, new DialogActionListener(this, 19))
                                .setNegativeButton(android.R.string.cancel, null).create());
                    }
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Items that don't need the service are handled first. After them, an unbound service
        // leaves the item to the superclass, so the branches below can use service without
        // checking it.
        int id = item.getItemId();
        USBCameraService service = cameraService;
        if (id == R.id.action_settings) {
            openSettings(null);
            return true;
        } else if (id == R.id.action_live_push) {
            startActivity(new Intent(this, LivePushListActivity.class));
            return true;
        } else if (id == R.id.action_video_output) {
            startActivityForResult(new Intent(this, VideoOutputOptionsActivity.class), 1);
            return true;
        } else if (id == R.id.action_overlay) {
            startActivityForResult(new Intent(this, VideoOverlayActivity.class), 2);
            return true;
        } else if (id == R.id.action_exit) {
            showDialog(createExitDialog(5, 10));
            return true;
        } else if (id == R.id.action_pip) {
            if (Build.VERSION.SDK_INT >= 26)
                enterPictureInPictureMode(buildPipParams().build());
            return true;
        } else if (id == R.id.action_fill) {
            fitScale = fitScale == -1 ? 0 : -1;
            layoutPreviews();
            invalidateOptionsMenu();
            return true;
        } else if (service == null) {
            return super.onOptionsItemSelected(item);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(item.getTitle());
        // The branches below use the primary camera when there is one and the secondary otherwise;
        // camera may still be null.
        UVCCamera camera = service.primaryCamera != null ? service.primaryCamera : service.secondaryCamera;
        String[] slots = new String[]{getString(R.string.primary), getString(R.string.secondary)};
        if (id == R.id.action_devices) {
            showDialog(new DeviceDialog(this, service.cameraController));
        } else if (id == R.id.action_video_format) {
            // With no camera, or no known preview size, the item does nothing.
            com.gallalio.android.USBVideo.Size current = camera == null ? null : camera.getPreviewSize();
            if (current == null)
                return true;
            List<com.gallalio.android.USBVideo.Size> sizes = camera.getSupportedSizes(-1);
            // The supported sizes are sorted with MultiKeyComparator kind 7 before the format view
            // lists them.
            Collections.sort(sizes, new MultiKeyComparator(7));
            VideoFormatView view = new VideoFormatView(this, sizes, current);
            // Two cameras share one size, so their dialog (kind 1) compares the size alone.
            showDialog(builder.setView(view).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new SizeChangeListener(this, view, current, service.isDualCamera() ? 1 : 0)).create());
        } else if (id == R.id.action_camera_controls) {
            // The same item hides controls that are already showing. With two cameras the user
            // first picks the slot (kind 9); with one camera its own slot is used.
            if (findViewById(R.id.cameraControl).getVisibility() == View.VISIBLE)
                setCameraControlsVisible(0, false);
            else if (service.isDualCamera())
                showDialog(builder.setItems(slots, new DialogActionListener(this, 9)).create());
            else
                setCameraControlsVisible(service.primaryCamera != null ? 0 : 1, true);
        } else if (id == R.id.action_flip || id == R.id.action_flip_secondary) {
            boolean primary = id == R.id.action_flip;
            int slot = primary ? 0 : 1;
            // The checked item is built from the flip flags the same way applyFlip splits it: bit
            // 0 is horizontal, bit 1 vertical. Both flags set give 3, the fourth item.
            int checked = (service.flipHorizontal[slot] ? 1 : 0) | (service.flipVertical[slot] ? 2 : 0);
            String[] items = new String[]{getString(R.string.flip_none), getString(R.string.flip_horizontal), getString(R.string.flip_vertical), getString(R.string.flip_both)};
            showDialog(builder.setSingleChoiceItems(items, checked, new SelectionClickListener(this, primary))
                    .setPositiveButton(android.R.string.ok, null).create());
        } else if (id == R.id.action_sub_device || id == R.id.action_sub_device_secondary) {
            // Mode 0 is the combined camera's, 1 the primary's, 2 the secondary's.
            UsbDevice device = null;
            // Mode starts at 2 for the secondary item. The primary item uses the combined camera
            // (mode 0) when there is one, otherwise the primary (mode 1). With no device there is
            // nothing to list.
            int mode = 2;
            if (id == R.id.action_sub_device_secondary) {
                device = service.secondaryCamera == null ? null : service.secondaryCamera.getDevice();
            } else if (service.superCamera != null) {
                device = service.superCamera.getDevice();
                mode = 0;
            } else if (service.primaryCamera != null) {
                device = service.primaryCamera.getDevice();
                mode = 1;
            }
            if (device == null)
                return true;
            // The checked item is the sub-device stored for this device in sparseIntArrayDefault,
            // or 0 when none is stored.
            ArrayList<String> subDevices = CameraController.getSubDevices(device);
            showDialog(builder.setSingleChoiceItems(subDevices.toArray(new String[0]), USBCameraService.sparseIntArrayDefault.get(USBCameraService.getDeviceKey(device), 0), new CameraChoiceListener(this, device, mode))
                    .setPositiveButton(android.R.string.cancel, null).create());
        } else if (id == R.id.action_dual_layout) {
            // An empty message means the dual layout is ready, and nothing is shown.
            String message = service.checkDualCameraReady();
            if (!TextUtils.isEmpty(message))
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (id == R.id.action_internal_camera) {
            // The phone's cameras are listed once a camera is opened; before that the list is made here.
            if (service.availableCameras.isEmpty())
                service.enumerateCameras();
            int selection = -1;
            for (int i = 0; i < service.availableCameras.size(); i++) {
                // The selection is the index whose text equals the current cameraId, or -1 when
                // none does; a later match would override an earlier one.
                if (service.availableCameras.get(i).toString().equals(service.cameraId))
                    selection = i;
            }
            InternalCameraOptionsView view = new InternalCameraOptionsView(this, service.cameraSource, service.availableCameras, selection, false);
            showDialog(builder.setView(view).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new CameraSelectListener(this, view, selection)).create());
        } else if (id == R.id.action_screen_capture) {
            // The screen source is edited with the same options view, given no camera list and the
            // current enabled state.
            InternalCameraOptionsView view = new InternalCameraOptionsView(this, service.screenSource, null, -1, service.screenCaptureEnabled);
            showDialog(builder.setView(view).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new OptionsApplyListener(this, view, service.screenCaptureEnabled)).create());
        } else if (id == R.id.action_motion) {
            // The item toggles. While detection runs it is stopped without asking; otherwise a
            // prompt offers to start it (kind 11) or to open its settings (kind 20).
            if (service.motionActive || service.motionDetection.isRunning()) {
                service.stopMotionDetection();
            } else {
                showDialog(builder.setMessage(R.string.motion_detection_prompt).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.start, new DialogActionListener(this, 11))
                        .setNeutralButton(R.string.settings, new DialogActionListener(this, 20)).create());
            }
        } else if (id == R.id.action_device_info) {
            showDialog(builder.setMessage(service.getDeviceNames()).setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.copy, camera == null ? null : new DialogActionListener2(this, 4, camera)).create());
        } else if (id == R.id.action_usb_audio) {
            ArrayList<StreamProfile> profiles = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // names and profiles are filled together, so item i of the dialog stands for
            // profiles.get(i). Only profiles whose device is an audio input are listed.
            for (StreamProfile profile : service.cameraController.profiles.values()) {
                if (USBCameraService.isAudioInputDevice(profile.device)) {
                    profiles.add(profile);
                    names.add(service.getDeviceName(profile.device));
                }
            }
            if (profiles.isEmpty())
                Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();
            else
                showDialog(builder.setItems(names.toArray(new String[0]), new DialogActionListener2(this, 0, profiles)).create());
        } else if (id == R.id.action_audio_format) {
            AudioConfig current = service.getAudioConfig();
            // No current audio configuration means there is no device to set a format for, which a
            // toast reports.
            if (current == null) {
                Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();
                return true;
            }
            AudioFormatView view = new AudioFormatView(this, service.getCommonAudioFormats(), current);
            showDialog(builder.setView(view).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new MainDialogClickListener(this, view, current, 1)).create());
        } else if (id == R.id.action_audio_input) {
            // Item 0 (null) is the default input.
            AudioDeviceInfo[] inputs = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_INPUTS);
            AudioDeviceInfo[] devices = new AudioDeviceInfo[inputs.length + 1];
            String[] items = new String[devices.length];
            items[0] = getString(R.string.default_device);
            // Item 0, with devices[0] left null, is the default input; it stays checked unless an
            // input equals service.audioDevice2.
            int checked = 0;
            for (int i = 0; i < inputs.length; i++) {
                devices[i + 1] = inputs[i];
                items[i + 1] = inputs[i].getProductName().toString();
                if (inputs[i].equals(service.audioDevice2))
                    checked = i + 1;
            }
            showDialog(builder.setSingleChoiceItems(items, checked, new DialogActionListener2(this, 7, devices)).create());
        } else if (id == R.id.action_audio_output) {
            AudioTrack first = service.audioTrack;
            AudioTrack second = service.audioTrackMix;
            // With both tracks the user picks one first. With one track the routing list opens
            // directly and can be cancelled. With none, a toast says so.
            if (first != null && second != null)
                showDialog(builder.setItems(slots, new MainDialogClickListener(this, first, second, 2)).create());
            else if (first != null || second != null)
                updateTrackRouting(first != null ? first : second, getString(R.string.audio_out_routing), true);
            else
                Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.action_mix_volume) {
            // The sliders act at once; OK (kind 8) keeps the gains for these audio devices.
            showDialog(builder.setView(new MixVolumeView(this, service))
                    .setPositiveButton(android.R.string.ok, new DialogActionListener(this, 8)).create());
        } else if (id == R.id.action_restart) {
            // The restart runs only after confirmation, through DialogActionListener kind 14.
            showDialog(builder.setMessage(R.string.restart_prompt).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogActionListener(this, 14)).create());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // In the small window only the previews show.
        pipEnabled = isInPictureInPictureMode;
        serverContentHidden = isInPictureInPictureMode;
        int visibility = isInPictureInPictureMode ? View.GONE : View.VISIBLE;
        fabMenu.setVisibility(visibility);
        findViewById(R.id.floating_action_controls).setVisibility(visibility);
        // The panel stays hidden after picture-in-picture ends if the user had collapsed it.
        findViewById(R.id.panelLayout).setVisibility(isInPictureInPictureMode || panelCollapsed ? View.GONE : View.VISIBLE);
        if (getSupportActionBar() != null) {
            if (isInPictureInPictureMode)
                getSupportActionBar().hide();
            else
                getSupportActionBar().show();
        }
        if (isInPictureInPictureMode)
            setCameraControlsVisible(0, false);
        // The server panel shows only outside picture-in-picture and while the service's recorder
        // is running.
        findViewById(R.id.server_content).setVisibility(!isInPictureInPictureMode && cameraService != null && cameraService.recorder.running ? View.VISIBLE : View.GONE);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        USBCameraService service = cameraService;
        boolean bound = service != null;
        // Camera items are enabled only with a bound service that has a camera. The secondary
        // items appear only while a secondary camera is open.
        menu.setGroupEnabled(R.id.group_camera, bound && service.hasCamera());
        menu.findItem(R.id.action_flip_secondary).setVisible(bound && service.secondaryCamera != null);
        menu.findItem(R.id.action_sub_device_secondary).setVisible(bound && service.secondaryCamera != null);
        menu.findItem(R.id.action_internal_camera).setChecked(bound && !TextUtils.isEmpty(service.cameraId));
        menu.findItem(R.id.action_screen_capture).setChecked(bound && service.screenCaptureEnabled);
        menu.findItem(R.id.action_motion).setChecked(bound && (service.motionActive || service.motionDetection.isRunning()));
        menu.findItem(R.id.action_mix_volume).setVisible(bound && service.mixWithUsbAudio);
        menu.findItem(R.id.action_fill).setChecked(fitScale != -1);
        // Picture-in-picture needs API 26 and the device feature.
        menu.findItem(R.id.action_pip).setVisible(Build.VERSION.SDK_INT >= 26 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 201:
                // Request 201 counts as a success only when nothing is missing afterwards,
                // whatever grantResults holds.
                String[] missing = getMissingPermissions();
                if (missing.length == 0) {
                    proceed();
                    return;
                }
                // Asking again only helps while Android still shows its request; otherwise the
                // app's settings page is offered.
                boolean ask = false;
                for (String permission : missing)
                    ask |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                // This dialog can't be cancelled. Its buttons are retry (kind 7) or settings (kind
                // 3), continue without (kind 6), and exit (kind 4).
                showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.permission_denied)
                        .setCancelable(false)
                        .setPositiveButton(ask ? R.string.retry : R.string.settings, new DialogActionListener(this, ask ? 7 : 3))
                        .setNeutralButton(R.string.continue_without, new DialogActionListener(this, 6))
                        .setNegativeButton(R.string.exit, new DialogActionListener(this, 4)).create());
                return;
            case 301:
                // Location lets the server panel show the Wi-Fi name.
                if (cameraService != null)
                    cameraService.sendStatusBroadcast(13, -1);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Back from the app's settings page with the permissions granted there.
        if (needsPermission && getMissingPermissions().length == 0)
            proceed();
        // Back from the Settings screen.
        if (restartPending) {
            restartPending = false;
            // Map equality compares every key and value, so any changed, added or removed
            // preference restarts the service through reset.
            if (!prefs.getAll().equals(settingsBefore))
                reset();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The meters are handed back when the screen shows again.
        if (cameraService != null)
            cameraService.setVuMeters(vuMeterA, vuMeterB);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The meters are not drawn while the screen is hidden.
        if (cameraService != null)
            cameraService.setVuMeters(null, null);
    }

    @Override
    public final native void p();

    public final native void q();

    public final native void r();

    public final native void s();

    public final native void t(TextureView view, CaptureSource settings, Size size, boolean firstOption, boolean secondOption, int firstValue, int secondValue);

    public final native void u();

    public final native void v();

    public final native Toolbar w();

    // Explains the missing permissions and asks for them (request 201).
    public final void askForPermissions(String[] permissions) {
        // This dialog can't be cancelled. OK passes the missing permissions to
        // DialogActionListener2 kind 1, and Exit goes to DialogActionListener kind 4.
        needsPermission = true;
        showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.permission_prompt)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogActionListener2(this, 1, permissions))
                .setNegativeButton(R.string.exit, new DialogActionListener(this, 4)).create());
    }

    public final native void y();

    public final native void z();

    // Starts the service and binds it; asks for a recordings folder the settings name but can't open.
    public final void proceed() {
        // needsPermission is cleared first so that onResume does not call this again. The
        // cameraActive guard makes a second call do nothing while bound.
        needsPermission = false;
        if (cameraActive)
            return;
        Intent intent = new Intent(this, USBCameraService.class);
        // Starting the service before binding it keeps it running after unbinding, until
        // stopService.
        ContextCompat.startForegroundService(this, intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        cameraActive = true;
        // From API 33 notifications need their own permission. The prompt follows the stored
        // choice, and its OK goes to kind 1.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            showPromptOnce(getString(R.string.notification_prompt), new DialogActionListener(this, 1), "show_notification_prompt");
        // When saving to the SD card is on and MainFragment rejects the stored folder, the user is
        // offered the folder picker (kind 3), whose result returns as request 0.
        if (prefs.getBoolean("save_to_sdcard", false) && !MainFragment.isValidSdcardPath(this, prefs.getString("sdcard_path_uri", ""))) {
            Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.sdcard_path_summary)
                    .setPositiveButton(android.R.string.ok, new DialogActionListener2(this, 3, tree))
                    .setNegativeButton(android.R.string.cancel, null).create());
        }
    }

    public final void retry() {
        // Asks again for whatever is missing now; the answer arrives in onRequestPermissionsResult
        // as request 201.
        ActivityCompat.requestPermissions(this, getMissingPermissions(), 201);
    }

    // Restarts the service.
    public final void reset() {
        // The order matters: releaseViews inside stopCameraService clears cameraActive, and
        // without that proceed would return at once.
        stopCameraService();
        proceed();
    }

    public final void stopCameraService() {
        releaseViews();
        stopService(new Intent(this, USBCameraService.class));
    }

    // Detaches the screen from the service and unbinds it.
    public final void releaseViews() {
        // cameraService is null from here on, before the service clears the state kept under this
        // screen's token, the same hashCode that onServiceBound passes to updateStatus.
        // unbindService runs only if proceed had bound.
        setCameraControlsVisible(0, false);
        USBCameraService service = cameraService;
        cameraService = null;
        if (service != null)
            service.clearCameraState(hashCode(), true);
        if (cameraActive)
            unbindService(serviceConnection);
        cameraActive = false;
    }

    // Called by MainServiceConnection: hands the previews and meters to the service, which then
    // sends every status again (updateStatus) under this activity's token.
    public final void onServiceBound() {
        // Requires cameraService to be set. The previews go to the service as weak references, so
        // it does not keep this screen's views alive.
        USBCameraService service = cameraService;
        service.previewViewRef = new WeakReference(firstCameraView);
        service.previewViewRef2 = new WeakReference(secondCameraView);
        service.setVuMeters(vuMeterA, vuMeterB);
        service.updateStatus(hashCode());
        refreshLayout();
        invalidateOptionsMenu();
    }

    public final void toggleControls() {
        panelCollapsed = !panelCollapsed;
        if (panelCollapsed)
            hidePanel();
        else
            showPanel();
    }

    // The side panel slides in and out; LayoutAnimListener follows a toggle made meanwhile.
    public final void showPanel() {
        LinearLayout panel = findViewById(R.id.panelLayout);
        panel.setVisibility(View.VISIBLE);
        // The panel is made visible before it slides back into place, so it shows during the
        // animation.
        panel.animate().translationX(0).setListener(new LayoutAnimListener(this, panel, 1));
    }

    public final void hidePanel() {
        LinearLayout panel = findViewById(R.id.panelLayout);
        // Slides the panel right by its own width; LayoutAnimListener kind 0 receives the panel
        // when the animation ends.
        panel.animate().translationX(panel.getWidth()).setListener(new LayoutAnimListener(this, panel, 0));
    }

    public final void updateFirstCameraState() {
        // Relays a change of the first camera: the previews are resized, then the menu is rebuilt.
        layoutPreviews();
        invalidateOptionsMenu();
    }

    public final void updateSecondCameraState() {
        updateSecondaryViews();
        invalidateOptionsMenu();
    }

    // Shows the slots of the open cameras; a slot without a camera shows its prompt and no frame rate.
    public final void refreshLayout() {
        USBCameraService service = cameraService;
        // Slot 0 shows for the primary or the combined camera, and also when no camera is open, so
        // its prompt has a place. Slot 1 shows only for a secondary camera. With only a secondary
        // camera open, slot 0 is hidden.
        boolean first = service != null && (service.primaryCamera != null || service.superCamera != null);
        boolean second = service != null && service.secondaryCamera != null;
        findViewById(R.id.previewSlot0).setVisibility(first || !second ? View.VISIBLE : View.GONE);
        findViewById(R.id.previewSlot1).setVisibility(second ? View.VISIBLE : View.GONE);
        infoText1.setVisibility(first ? View.GONE : View.VISIBLE);
        infoText2.setVisibility(second ? View.GONE : View.VISIBLE);
        if (!first)
            infoTexts[0].setText("");
        if (!second)
            infoTexts[1].setText("");
    }

    // Sizes each preview to its camera's frame within its slot, and the phone camera's preview
    // within a quarter of the screen, then applies the display scale.
    public final void layoutPreviews() {
        USBCameraService service = cameraService;
        // Nothing is sized until the service is bound and the preview area has a size.
        if (service == null || layoutWidth == 0 || layoutHeight == 0)
            return;
        // With both slots visible each gets half the width: a 1920x1080 area gives 960x1080 per
        // slot, and a 1280x720 camera frame fits in it as 960x540. A camera without a preview size
        // fills its slot.
        int slots = findViewById(R.id.previewSlot0).getVisibility() == View.VISIBLE && findViewById(R.id.previewSlot1).getVisibility() == View.VISIBLE ? 2 : 1;
        for (int i = 0; i < 2; i++) {
            UVCCamera camera = service.getCamera(i);
            com.gallalio.android.USBVideo.Size size = camera == null ? null : camera.getPreviewSize();
            fitView(zoomViews[i], size == null ? 0 : size.width, size == null ? 0 : size.height, layoutWidth / slots, layoutHeight);
        }
        // The phone camera's preview is sized only once its frame size is known, within a quarter
        // of each dimension.
        if (service.camera2Width > 0 && service.camera2Height > 0)
            fitView(firstCameraView, service.camera2Width, service.camera2Height, layoutWidth / 4, layoutHeight / 4);
        double scale = getDisplayScale();
        // The flag is true while fitScale is -1, the whole-frame mode.
        for (ZoomableTextureView view : zoomViews)
            view.applyScale(scale, fitScale == -1);
    }

    // The screen preview keeps the screen's aspect within a quarter of the screen.
    public final void updateSecondaryViews() {
        if (layoutWidth == 0 || layoutHeight == 0)
            return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The display's pixel size serves as the frame. A 1080x2400 display in a 480x270 box fits
        // as 121x270.
        fitView(secondCameraView, metrics.widthPixels, metrics.heightPixels, layoutWidth / 4, layoutHeight / 4);
    }

    /**
     * Puts the server panel back to its state before any status arrives: no LAN address, the UPnP
     * placeholder, IPv6 and SSID hidden, and zero clients.
     */
    public final void resetServerInfo() {
        ((TextView) findViewById(R.id.textViewLan)).setText("");
        ((TextView) findViewById(R.id.textViewWan)).setText(R.string.upnp_init);
        findViewById(R.id.textViewIpv6).setVisibility(View.GONE);
        findViewById(R.id.textViewWiFiSSID).setVisibility(View.GONE);
        ((Button) findViewById(R.id.buttonClient)).setText(getString(R.string.client, 0));
    }

    // The last camera is gone.
    public final void handleNoDevices() {
        refreshLayout();
        // The warning shows while remove_device_warning_shown is false; its don't-show-again
        // button goes to DialogActionListener kind 0.
        if (!prefs.getBoolean("remove_device_warning_shown", false)) {
            showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.remove_device_warning)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.dont_show_again, new DialogActionListener(this, 0)).create());
        }
    }

    public final void selectPrimary(int index) {
        applyFlip(0, index);
    }

    public final void selectSecondary(int index) {
        applyFlip(1, index);
    }

    // index bit 0 mirrors the camera of the slot, bit 1 turns it upside down; the service applies
    // and stores the flags per device.
    public final void applyFlip(int slot, int index) {
        // Requires a bound service. Index 3 sets both flags, and saveFrameSettings then stores
        // them.
        cameraService.flipHorizontal[slot] = (index & 1) != 0;
        cameraService.flipVertical[slot] = (index & 2) != 0;
        cameraService.saveFrameSettings();
    }

    public final void updateFabState(boolean enabled) {
        // Record, snapshot and split are enabled or disabled together, and the menu is rebuilt to
        // match.
        fabAction1.setEnabled(enabled);
        findViewById(R.id.floating_action_snapshot).setEnabled(enabled);
        findViewById(R.id.floating_action_split).setEnabled(enabled);
        invalidateOptionsMenu();
    }

    public final void selectItem(int index, boolean visible) {
        setCameraControlsVisible(index, visible);
    }

    public final void showManagedDialog(AlertDialog dialog) {
        showDialog(dialog);
    }

    // stopKind stops the service and finishes (DialogActionListener 5 or 16), keepKind finishes
    // and leaves it running (10 or 17).
    public final AlertDialog createExitDialog(int stopKind, int keepKind) {
        return new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.exit_prompt)
                .setPositiveButton(R.string.keep_running, new DialogActionListener(this, keepKind))
                .setNegativeButton(R.string.stop_and_exit, new DialogActionListener(this, stopKind))
                .setNeutralButton(android.R.string.cancel, new DismissDialogListener(0)).create();
    }

    // VideoOptionsView finds its camera through the tag of the control in use.
    public static void tagViews(View view, int slot) {
        // Every view in the tree gets the slot as an Integer tag, replacing any tag it had.
        view.setTag(slot);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tagViews(((ViewGroup) view).getChildAt(i), slot);
        }
    }

    // The largest box of the frame's aspect within maxWidth x maxHeight; without a frame size the
    // view fills its parent. An unchanged size is not set again: every layout pass runs the layout
    // listeners, which call this.
    public static void fitView(View view, int frameWidth, int frameHeight, int maxWidth, int maxHeight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The products are taken as long so that large sizes can't overflow int. When maxWidth *
        // frameHeight > maxHeight * frameWidth, the box is wider than the frame's aspect and the
        // height is the limit; otherwise the width is, and integer division rounds down. A
        // 1280x720 frame in 960x1080: 691200 is not above 1382400, so the width is 960 and the
        // height 960 * 720 / 1280 = 540.
        if (frameWidth > 0 && frameHeight > 0 && (long) maxWidth * frameHeight > (long) maxHeight * frameWidth) {
            height = maxHeight;
            width = maxHeight * frameWidth / frameHeight;
        } else if (frameWidth > 0 && frameHeight > 0) {
            width = maxWidth;
            height = maxWidth * frameHeight / frameWidth;
        }
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
