/*
 * Robolectric tests that run USBCameraService from its start to its end: its foreground
 * notification, the controls in that notification, the media button and what destroy releases.
 * setUp writes a free port into the preferences, installs the media store and starts the service
 * through Host. Tests open a camera by attaching it, then wait on the status codes the service
 * reports and on its executor. Each notification tap replays the Intent saved inside an action's
 * PendingIntent through startCommand. tearDown destroys the service unless a test already did,
 * then waits on the executor.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.gallalio.android.USBVideo.UVCCamera;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.ui.handlers.ServiceBinder;
import testsupport.Host;
import testsupport.Media;

/** The service's start, its notification's controls, the media button and its end. */
@RunWith(RobolectricTestRunner.class)
public class ServiceControlsTest {
    private ServiceController<USBCameraService> controller;
    private USBCameraService svc;
    private List<Integer> statuses;
    private Media.MediaStore store;

    @Before
    public void setUp() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed before the
        // service starts, so the port is free when it is written.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // commit() writes synchronously, so the port is stored before Host.startService runs.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putString("server_port", String.valueOf(port)).commit();
        store = Media.install();
        // Tests clear this list before an action so that they see only the codes that action
        // causes.
        statuses = Host.statuses();
        controller = Host.startService();
        svc = controller.get();
    }

    // The system stops the service; its cameras close on its executor before the next test.
    @After
    public void tearDown() throws Exception {
        // controller is null when a test has already destroyed the service itself, so destroy is
        // not called twice.
        if (controller != null) controller.destroy();
        // Blocks until the executor has terminated or five seconds have passed; the result is not
        // checked.
        svc.executor.awaitTermination(5, TimeUnit.SECONDS);
    }

    // Plugs in a camera and waits until it runs and its opening is done (the open's last step
    // runs on the service's executor after status 35).
    private void openCamera() {
        Host.attach(Host.camera(1), true);
        // Both codes must appear, in either order, within ten seconds.
        assertTrue(Host.waitFor(() -> statuses.contains(35) && statuses.contains(20), 10000));
        // An empty task marks the point reached in the executor's queue; waiting for it lets work
        // queued ahead of it go first.
        Future<?> done = svc.executor.submit(() -> { });
        assertTrue(Host.waitFor(done::isDone, 5000));
        // A condition that is never true turns waitFor into a fixed 100 ms pause.
        Host.waitFor(() -> false, 100);
    }

    // What the system does when the user taps a notification action.
    private void tap(Notification notification, int index) {
        // getSavedIntent returns the Intent wrapped in the action's PendingIntent, and
        // startCommand delivers it with flags 0 and start id 2.
        controller.withIntent(shadowOf(notification.actions[index].actionIntent).getSavedIntent()).startCommand(0, 2);
        Host.waitFor(() -> false, 200);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the service posts it under.
        return shadowOf(manager).getNotification(svc.notificationId);
    }

    // The notification as it stands once an activity has bound (updateStatus refreshes it).
    private Notification boundNotification() {
        svc.updateStatus(7);
        Host.waitFor(() -> false, 100);
        return notification();
    }

    @Test
    public void startsInTheForegroundAndABoundActivityGetsTheBinderAndTheFullStatus() {
        // A non-null last foreground notification shows that the service entered the foreground
        // during create.
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        openCamera();
        ServiceBinder binder = (ServiceBinder) svc.onBind(new Intent(Host.context(), USBCameraService.class));
        assertSame(svc, binder.service);
        statuses.clear();
        // MainActivity's connection hands its token to updateStatus.
        binder.service.updateStatus(7);
        // 19 is the last code expected, so once it appears the whole list has arrived.
        assertTrue(Host.waitFor(() -> statuses.contains(19), 2000));
        // not recording, server off, motion detection off, no push, screen, devices, camera 1 on, camera 2 off
        assertEquals(List.of(1, 11, 16, 9, 12, 34, 18, 19), statuses);
        Notification notification = notification();
        String prefix = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_";
        String[] actions = new String[notification.actions.length];
        for (int i = 0; i < actions.length; i++) {
            Intent intent = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(USBCameraService.class.getName(), intent.getComponent().getClassName());
            // Only the part after the shared prefix is kept, which leaves each action's short
            // name.
            actions[i] = intent.getAction().substring(prefix.length());
        }
        // This order fixes the indices tap uses: 0 is record, 1 is server, 2 is snapshot.
        assertArrayEquals(new String[]{"record", "server", "snapshot"}, actions);
    }

    @Test
    public void notificationActionsRecordSaveASnapshotAndRunTheServer() throws Exception {
        openCamera();
        Notification notification = boundNotification();

        statuses.clear();
        tap(notification, 0);
        assertTrue(svc.isRecording());
        // Code 0 follows the start of recording and code 1 its stop, as in the list the bound
        // activity gets.
        assertTrue(statuses.contains(0));
        statuses.clear();
        tap(notification, 0);
        assertFalse(svc.isRecording());
        assertTrue(statuses.contains(1));

        tap(notification, 1);
        // Index 1 toggles the recorder's server, and code 11 reports it off.
        assertTrue(svc.recorder.running);
        statuses.clear();
        tap(notification, 1);
        assertFalse(svc.recorder.running);
        assertTrue(statuses.contains(11));

        tap(notification, 2);
        // The frame after the tap is stored as a JPEG picture.
        assertTrue(Host.waitFor(() -> store.entries("images", "DCIM/USBDualCamera/").size() == 1, 5000));
        byte[] picture = Files.readAllBytes(store.file(store.entries("images", "DCIM/USBDualCamera/").get(0)).toPath());
        // A JPEG file begins with the bytes FF D8, its start-of-image marker.
        assertTrue(picture.length > 2 && (picture[0] & 0xff) == 0xff && (picture[1] & 0xff) == 0xd8);
    }

    // On a phone without USB host the service keeps only its notification: its server control
    // does nothing, and it ends with nothing to release.
    @Test
    public void withoutUsbHostTheServerControlDoesNothingAndTheServiceEnds() {
        // The feature is turned off before the service is built, so its create sees a phone
        // without USB host.
        shadowOf(Host.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        // Only create runs here, with no start command, and recorder stays null.
        ServiceController<USBCameraService> bare = Robolectric.buildService(USBCameraService.class).create();
        assertNull(bare.get().recorder);
        // The server action reaches a service whose recorder is null; the test passes if this
        // throws nothing.
        bare.withIntent(new Intent("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server")).startCommand(0, 1);
        bare.destroy();
        assertTrue(shadowOf(bare.get()).isForegroundStopped());
    }

    @Test
    public void mediaButtonPressTogglesRecording() throws Exception {
        openCamera();
        // A headset-hook press is a down event followed by an up event.
        Intent down = new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        Intent up = new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        // The system fills the key event into the service's media-button PendingIntent.
        svc.mediaButtonIntent.send(Host.context(), 0, down);
        svc.mediaButtonIntent.send(Host.context(), 0, up);
        assertTrue(Host.waitFor(svc::isRecording, 2000));
        // After a further 300 ms recording is still on, so the up event did not toggle it back.
        // The lone down event below then stops it, so toggling happens on the down event.
        Host.waitFor(() -> false, 300);
        assertTrue(svc.isRecording());
        svc.mediaButtonIntent.send(Host.context(), 0, down);
        assertTrue(Host.waitFor(() -> !svc.isRecording(), 2000));
    }

    @Test
    public void destroyStopsAndReleasesWhatRuns() throws Exception {
        openCamera();
        Notification notification = boundNotification();
        tap(notification, 0);
        tap(notification, 1);
        assertTrue(svc.isRecording() && svc.recorder.running && svc.usbAudio != null);
        // The camera is kept here because destroy sets primaryCamera to null.
        UVCCamera camera = svc.primaryCamera;
        statuses.clear();
        controller.destroy();
        // Set to null so that tearDown does not destroy the service a second time.
        controller = null;
        // The cameras close on the service's executor.
        assertTrue(Host.waitFor(() -> statuses.contains(22) && camera.getDevice() == null, 3000));
        assertFalse(svc.isRecording());
        assertFalse(svc.recorder.running);
        assertNull(svc.primaryCamera);
        assertNull(svc.usbAudio);
        assertTrue(svc.cameraController.profiles.isEmpty());
    }
}
