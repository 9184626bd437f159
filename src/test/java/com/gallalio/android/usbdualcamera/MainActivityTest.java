/*
 * Robolectric tests that drive MainActivity together with the USBCameraService it binds to, using
 * fake cameras that testsupport.Host plugs in and unplugs. Each test writes preferences first and
 * then launches: launch grants camera and audio permissions, while launchAsIs leaves them
 * ungranted. It then clicks buttons, menu items and dialog buttons, and polls on the main looper
 * through Host.waitIdle until the screen or the service shows the change. The fields keep both
 * controllers so that tearDown can stop the recorder, the publisher and the service after every
 * test. A test that swaps in a new service reassigns these fields.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.handlers.LivePushUrl;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.usbdualcamerapro.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import licensing.LicenseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Media;

/**
 * MainActivity's jobs from the launcher start. The licence check refuses 1.5 s after the
 * start (of the main looper's clock), so each job is done before then (Host.waitIdle).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the default preferences of the host context that the activity and the service
     * read. Tests commit values here before launching so that the values are in place at start.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.context());
    private ServiceController<USBCameraService> serviceController;
    private USBCameraService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // The user leaves the app and the system stops the service: nothing runs on into the next test.
    @After
    public void tearDown() throws Exception {
        // A test may already have finished and destroyed the activity itself, so it is torn down
        // only if it is still alive.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (serviceController != null) {
            // The recorder and every push are stopped before the service is destroyed. The wait on
            // the executor and the wait until primaryCamera clears let background work end before
            // the next test's looper starts.
            service.recorder.stop();
            service.stopPublisher(null);
            serviceController.destroy();
            service.executor.awaitTermination(5, TimeUnit.SECONDS);
            Host.waitFor(() -> service.primaryCamera == null, 5000);
        }
    }

    // The phone: the permissions granted, the service as the system runs it for the activity's
    // start and bind, and the app started from the launcher.
    private void launch() {
        // With both permissions already granted, the activity skips its prompt and binds to the
        // service straight away.
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launchAsIs();
    }

    private void launchAsIs() {
        // The service is started first so that Host.launch can hand it to the activity's binding.
        // The final idle runs the callbacks that the start and the bind posted.
        serviceController = Host.startService();
        service = serviceController.get();
        controller = Host.launch(service);
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A camera plugged in while the main screen shows; its preview takes the first slot.
    private void launchWithCamera() {
        launch();
        Host.attach(Host.camera(1), true);
        // Both conditions are needed: the camera must be open in the service, and the "no camera"
        // text must be hidden on screen.
        assertTrue(Host.waitIdle(() -> service.primaryCamera != null && activity.infoText1.getVisibility() == View.GONE, 10000));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A button of the dialog shown last; its listener runs on the main looper.
    private static void press(int button) {
        // Only the most recently shown dialog is reachable, so a test must call this before
        // another dialog appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void startShowsThePreviewOfAnAttachedCameraWithItsFpsUntilTheLicenceRefusalCloses() {
        // The FPS overlay is read at start, so it has to be committed before launch.
        prefs.edit().putBoolean("disp_fps", true).commit();
        launch();
        assertSame(service, activity.cameraService);
        assertEquals(View.VISIBLE, activity.infoText1.getVisibility());
        // With no camera attached the main action button stays disabled until the preview starts.
        assertFalse(activity.fabAction1.isEnabled());

        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitIdle(() -> activity.infoText1.getVisibility() == View.GONE, 10000));
        assertTrue(activity.fabAction1.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewSlot0).getVisibility());
        // The preview keeps the camera's aspect.
        Size size = service.primaryCamera.getPreviewSize();
        ViewGroup.LayoutParams preview = activity.zoomViews[0].getLayoutParams();
        // The slot height comes from its width through integer arithmetic. For a 640x480 camera in
        // a slot 1080 wide, 1080*480/640 gives a height of 810.
        assertEquals(preview.width * size.height / size.width, preview.height);
        // The expected overlay text has the form "29.9 FPS MJPEG 640x480", with one decimal for
        // the rate and the camera's preview size.
        assertTrue(Host.waitIdle(() -> text(activity.infoTexts[0]).matches("\\d+\\.\\d FPS MJPEG " + size.width + "x" + size.height), 5000));

        // Advancing the looper's clock 1.5 s reaches the licence refusal, which finishes the
        // activity and toasts the error with the NOT_LICENSED code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.licensing_error) + " P:" + LicenseServer.NOT_LICENSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithoutPermissionsAsksForThemAndGoesOnWhenTheUserContinuesWithout() {
        // Without the permissions the activity shows its prompt and has not bound the service yet.
        launchAsIs();
        assertEquals(activity.getString(R.string.permission_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(activity.cameraService);
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        // The request asks for camera and then audio, in that order.
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));

        // The denial is delivered directly for both permissions. The neutral button of the
        // resulting dialog continues without them, and the activity then binds the service.
        activity.onRequestPermissionsResult(201, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_denied), shadowOf(denied).getMessage().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertSame(service, activity.cameraService);
    }

    @Test
    public void recordButtonStartsAndStopsARecordingAndPauseButtonPausesIt() {
        Media.MediaStore store = Media.install();
        // The app's own setting for encoders fed through their input buffers, as the host has no GL.
        prefs.edit().putBoolean("hw_use_legacy_api", true).commit();
        launchWithCamera();
        TextView rec = activity.findViewById(R.id.textViewRecording);

        click(R.id.floating_action_record);
        assertTrue(Host.waitIdle(() -> rec.getVisibility() == View.VISIBLE, 5000));
        assertTrue(text(rec).endsWith("REC"));
        // The media store entry already exists when REC shows, and it stays the same row through
        // to the end of the recording.
        long id = store.entries("video", "DCIM/USBDualCamera/").get(0);
        assertTrue(Host.waitIdle(() -> Media.videoFrames.get() > 2, 10000));

        assertEquals(View.VISIBLE, activity.fabAction2.getVisibility());
        click(R.id.floating_action_pause);
        assertTrue(service.isPaused());

        click(R.id.floating_action_record);
        assertTrue(Host.waitIdle(() -> rec.getVisibility() == View.GONE, 5000));
        ContentValues row = store.row(id);
        // The saved toast joins the save string with the quoted relative path and the file's
        // display name.
        assertEquals(activity.getString(R.string.save) + "\"DCIM/USBDualCamera/" + row.getAsString("_display_name") + "\"", ShadowToast.getTextOfLatestToast());
        // The row is only released (is_pending back to 0) after the file has been finalized, which
        // can come after the toast.
        assertTrue(Host.waitIdle(() -> store.row(id).getAsInteger("is_pending") == 0, 10000));
    }

    @Test
    public void recordingGoesOnWithTheCamerasFramesAfterTheScreenIsLeftRunning() {
        Media.install();
        prefs.edit().putBoolean("hw_use_legacy_api", true).commit();
        launchWithCamera();
        click(R.id.floating_action_record);
        assertTrue(Host.waitIdle(() -> Media.videoFrames.get() > 2, 10000));
        // Back asks for confirmation. The positive button finishes the activity, and the
        // controller then destroys it while the service keeps recording.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        int frames = Media.videoFrames.get();
        // The frame counter must keep growing with no activity alive, which proves the service
        // feeds the encoder on its own.
        assertTrue(Host.waitFor(() -> Media.videoFrames.get() > frames + 2, 10000));
        assertTrue(service.isRecording());
    }

    @Test
    public void twoCamerasPluggedInBeforeTheStartBothOpenAndTheirSlotsClearWhenUnplugged() {
        prefs.edit().putBoolean("disp_fps", true).commit();
        // Both cameras are present before the service starts, so it finds them on its first scan
        // rather than through attach events.
        Host.attach(Host.camera(1), true);
        Host.attach(Host.camera(2), true);
        launch();
        // The service's first look at the plugged-in devices, 200 ms after its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(Host.waitIdle(() -> service.isDualCamera() && !text(activity.infoTexts[1]).isEmpty(), 10000));
        assertTrue(Host.waitIdle(() -> !text(activity.infoTexts[0]).isEmpty(), 5000));
        Host.detach(Host.camera(2));
        Host.detach(Host.camera(1));
        assertTrue(Host.waitIdle(() -> !service.hasCamera() && activity.infoText1.getVisibility() == View.VISIBLE, 5000));
        // The always-false condition just lets the looper and the workers run for 300 ms. Stale
        // overlay updates would otherwise land after the check. The result is ignored.
        Host.waitIdle(() -> false, 300);
        assertEquals("", text(activity.infoTexts[0]));
        assertEquals("", text(activity.infoTexts[1]));
    }

    @Test
    public void snapshotButtonSavesAJpeg() {
        Media.MediaStore store = Media.install();
        launchWithCamera();
        click(R.id.floating_action_snapshot);
        assertTrue(Host.waitIdle(() -> !store.entries("images", "DCIM/USBDualCamera/").isEmpty(), 5000));
        long id = store.entries("images", "DCIM/USBDualCamera/").get(0);
        assertTrue(store.row(id).getAsString("_display_name").endsWith(".jpg"));
        assertTrue(Host.waitIdle(() -> store.file(id).length() > 2, 5000));
    }

    @Test
    public void serverButtonStartsTheServerShowsItsUrlsAndShareShowsTheirQrCode() throws Exception {
        int port;
        // Port 0 gives a free loopback port, which is released before the service binds it from
        // the server_port preference.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        prefs.edit().putString("server_port", String.valueOf(port)).commit();
        launch();
        click(R.id.floating_action_server);
        // The host's phone is on mobile data: the user accepts the prompt about it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitIdle(() -> activity.findViewById(R.id.server_content).getVisibility() == View.VISIBLE, 5000));
        // The server lists the host's own network addresses (the host needs one besides loopback).
        String host = service.recorder.addresses.get(4).get(0);
        assertTrue(Host.waitIdle(() -> text(activity.findViewById(R.id.textViewLan)).contains("http://" + host + ":" + port), 5000));

        click(R.id.buttonConnect);
        String urls = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The connect dialog lists the stream URLs on the same host and port as the LAN text.
        assertTrue(urls, urls.contains("MJPEG: http://" + host + ":" + port + "/video"));

        click(R.id.buttonShare);
        // The first share option opens a dialog whose image holds the QR code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageQR)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The bitmap's ARGB pixels go through ZXing's luminance source and binarizer, and the
        // decoded text is JSON carrying the server URL.
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("http://" + host + ":" + port, new JSONObject(content).getString("url"));
    }

    @Test
    public void pushButtonListsTheSavedAddressesAndStartsThePushChosenUntilStopped() throws Exception {
        // A plain loopback socket stands in for the ingest server. The test only needs its
        // connection to be accepted.
        try (ServerSocket ingest = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            LivePushUrl saved = new LivePushUrl();
            saved.title = "Studio";
            saved.rtmpServer = "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live";
            saved.rtmpStreamKey = "key";
            launchWithCamera();
            // Without saved addresses the button offers their settings.
            click(R.id.floating_action_rtmp);
            press(AlertDialog.BUTTON_NEGATIVE);
            // The negative button of the empty-list dialog opens SettingsActivity on the RTMP
            // address manager page, named by the TAG extra.
            assertEquals("rtmp_addr_mgr", shadowOf(activity).getNextStartedActivity().getStringExtra(SettingsActivity.TAG));

            // The address is saved only after the first press, so that press sees an empty list.
            LivePushListActivity.saveUrlEntry(Host.context(), saved);

            click(R.id.floating_action_rtmp);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(1, list.getListView().getCount());
            shadowOf(list).clickOnItem(0);
            // accept blocks, so it runs on its own thread while waitIdle keeps the main looper
            // turning.
            FutureTask<Socket> accepted = new FutureTask<>(ingest::accept);
            new Thread(accepted).start();
            assertTrue(Host.waitIdle(() -> accepted.isDone() && text(activity.rtmpStatus).equals(activity.getString(R.string.rtmp_pushing)), 10000));
            // The active URL is the server address joined with the stream key by a slash.
            assertTrue(service.recorder.getActiveUrls().contains(saved.rtmpServer + "/key"));

            click(R.id.floating_action_rtmp);
            // While a push is live the button asks again, and its negative button stops every
            // push.
            press(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(Host.waitIdle(() -> activity.rtmpStatus.getVisibility() == View.GONE, 5000));
            assertFalse(service.recorder.isPublishing());
            accepted.get().close();
        }
    }

    @Test
    public void aSettingChangedInTheSettingsScreenTakesEffectWhenTheUserComesBack() throws Exception {
        Media.install();
        prefs.edit().putBoolean("hw_use_legacy_api", true).commit();
        launchWithCamera();
        // disp_fps is off in this test, so after idling the first slot's overlay must still be
        // empty.
        Host.waitIdle(() -> false, 300);
        assertEquals("", text(activity.infoTexts[0]));
        // Fresh install: the first visit, Back with nothing changed, restarts nothing; the recording goes on
        click(R.id.floating_action_record);
        assertTrue(Host.waitIdle(() -> Media.videoFrames.get() > 2, 10000));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        controller.pause();
        // The settings screen is built from the intent the menu started and is closed with nothing
        // changed, just like pressing Back.
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause().stop().destroy();
        controller.stop().restart().resume();
        // An unchanged visit stops no service, so the recording that is running keeps producing
        // frames.
        assertNull(shadowOf((Application) Host.context()).getNextStoppedService());
        assertTrue(service.isRecording());
        int frames = Media.videoFrames.get();
        assertTrue(Host.waitIdle(() -> Media.videoFrames.get() > frames, 5000));
        click(R.id.floating_action_record);
        assertTrue(Host.waitIdle(() -> !service.isRecording(), 5000));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        controller.pause().stop();
        // The user turns "Show frame rate" on and comes back
        prefs.edit().putBoolean("disp_fps", true).commit();
        // The replacement service is bound to Host before resume, so the activity's rebinding
        // after the restart reaches it.
        ServiceController<USBCameraService> next = Robolectric.buildService(USBCameraService.class);
        Host.bind(next.get());
        controller.restart().resume();
        // The app has stopped the service and started it again; the system runs that
        assertEquals(USBCameraService.class.getName(), shadowOf((Application) Host.context()).getNextStoppedService().getComponent().getClassName());
        next.create().startCommand(0, 1);
        // The old service is destroyed and the fields are switched over, so tearDown cleans up the
        // live service.
        serviceController.destroy();
        service.executor.awaitTermination(5, TimeUnit.SECONDS);
        serviceController = next;
        service = next.get();
        // 200 ms lets the new service make its first scan and reopen the camera, now with the FPS
        // overlay on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(service, activity.cameraService);
        assertTrue(Host.waitIdle(() -> text(activity.infoTexts[0]).contains("FPS"), 10000));
    }

    @Test
    public void menuOpensTheSettingsScreensAndTheServiceAppliesWhatTheirOkStored() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_live_push);
        assertEquals(LivePushListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_video_output);
        Intent output = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoOutputOptionsActivity.class.getName(), output.getComponent().getClassName());
        // The preference is stored before RESULT_OK is returned, and the activity makes the
        // service reapply its settings on that result. Here a video_output of "1" leads to a
        // displayMode of 2.
        prefs.edit().putString("video_output", "1").commit();
        shadowOf(activity).receiveResult(output, Activity.RESULT_OK, null);
        assertEquals(2, service.displayMode);

        shadowOf(activity).clickMenuItem(R.id.action_overlay);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        prefs.edit().putBoolean("display_dev_name", true).commit();
        // The overlay screen's OK works the same way and turns on the service's device name flag.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        assertTrue(service.displayDevName);
    }
}
