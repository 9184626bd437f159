package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

import testsupport.Host;
import testsupport.Media;

/** Motion detection: armed as the menu's Start does, started 10 s later, recording into MD while the picture changes. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {
    private ServiceController<USBCameraService> controller;

    @After
    public void tearDown() {
        controller.destroy();
        Host.waitFor(() -> controller.get().primaryCamera == null && controller.get().usbAudio == null, 5000);
    }

    @Test
    public void changingFramesRecordIntoMdAndStillFramesStopIt() {
        Media.MediaStore store = Media.install();
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putInt("motion_timeout", 1).commit();
        controller = Host.startService();
        USBCameraService svc = controller.get();
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitFor(() -> svc.primaryCamera != null, 5000));
        List<Integer> statuses = Host.statuses();

        svc.startMotionRecording();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(statuses.contains(17));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertFalse(svc.motionDetection.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(svc.motionDetection.isRunning());
        assertTrue(statuses.contains(15));

        // The moving test pattern is motion: a recording starts in the motion folder
        assertTrue(Host.waitFor(svc::isRecording, 5000));
        assertEquals(1, store.entries("video", "DCIM/USBDualCamera/MD/").size());

        // A second of still frames ends it; detection goes on
        svc.primaryCamera.setStill(true);
        statuses.clear();
        assertTrue(Host.waitFor(() -> !svc.isRecording(), 10000));
        assertTrue(statuses.contains(1));
        assertTrue(svc.motionDetection.isRunning());

        // The menu's item while detection runs turns it off
        svc.stopMotionDetection();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(svc.motionDetection.isRunning());
        assertTrue(statuses.contains(16));
    }
}
