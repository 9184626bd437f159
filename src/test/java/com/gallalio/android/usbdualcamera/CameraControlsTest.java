/*
 * Drives the camera controls panel and the format and options dialogs through MainActivity's menu,
 * then checks the effect on the service's camera, audio and saved settings. setUp grants the
 * permissions, starts the service, launches the activity bound to it and attaches a camera through
 * Host, then waits until the camera, the audio and the binding are all present. Dialog tests click
 * OK and then wait on the service's task queue, so their assertions see applied values. tearDown
 * destroys the activity and the service and waits for the devices to be released.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Host;

/** The camera controls panel and the format/options dialogs, opened from MainActivity's menu with a stand-in camera plugged in. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    private ServiceController<USBCameraService> serviceController;
    private ActivityController<MainActivity> controller;
    private USBCameraService service;
    private MainActivity activity;

    // The app started from the launcher, bound to its service, with a camera (and its audio) plugged in.
    @Before
    public void setUp() {
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        serviceController = Host.startService();
        service = serviceController.get();
        controller = Host.launch(service);
        activity = controller.get();
        Host.attach(Host.camera(1), true);
        // All three must hold before a test runs, otherwise it could read a null camera, audio or
        // service reference.
        assertTrue(Host.waitIdle(() -> service.primaryCamera != null && service.usbAudio != null && activity.cameraService != null, 10000));
    }

    @After
    public void tearDown() {
        // The guard keeps the lifecycle from being driven again on an activity that is already
        // destroyed.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        serviceController.destroy();
        // The wait's result is not asserted; it gives the service time to release the camera and
        // audio before the next test.
        Host.waitFor(() -> service.primaryCamera == null && service.usbAudio == null, 5000);
    }

    private VideoOptionsView showPanel() {
        shadowOf(activity).clickMenuItem(R.id.action_camera_controls);
        // The panel is taken as the first child of the cameraControl container after the menu
        // click.
        return (VideoOptionsView) ((ViewGroup) activity.findViewById(R.id.cameraControl)).getChildAt(0);
    }

    private AlertDialog openDialog(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void accept(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CountDownLatch done = new CountDownLatch(1);
        // A no-op task is run through executeTask and awaited for up to 10 seconds, which lets the
        // click's background work settle before the main looper is idled for posted UI updates.
        service.executeTask(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Spinner spinner, String item) {
        // Selects the last item whose text equals item. With no match the selection stays as it
        // was, so a later assertion exposes it.
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item))
                spinner.setSelection(i);
    }

    @Test
    public void sliderSetsControlAndIsAppliedWhenCameraOpensAgain() throws Exception {
        VideoOptionsView panel = showPanel();
        // The start and stop tracking calls bracket the progress change as a drag would; bar
        // position 75 is expected as brightness 75 on the camera.
        panel.onStartTrackingTouch(panel.brightnessBar);
        panel.brightnessBar.setProgress(75);
        panel.onStopTrackingTouch(panel.brightnessBar);
        assertEquals(75, service.primaryCamera.getBrightness());

        // The second click on the same menu item comes before the saved settings are checked.
        shadowOf(activity).clickMenuItem(R.id.action_camera_controls);
        // Saved for this camera; unplugged and plugged in again, it opens with the value
        String saved = service.prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", "");
        // Saved settings form a JSON object keyed by the camera's device name, and each value
        // holds control values such as brightness.
        assertEquals(75, new JSONObject(saved).getJSONObject(service.primaryCamera.getDeviceName()).getInt("brightness"));
        Host.detach(Host.camera(1));
        assertTrue(Host.waitIdle(() -> service.primaryCamera == null, 5000));
        Host.attach(Host.camera(1), true);
        // The reattached camera is a new object, and the wait needs its brightness back at the
        // saved 75.
        assertTrue(Host.waitIdle(() -> service.primaryCamera != null && service.primaryCamera.getBrightness() == 75, 5000));
    }

    @Test
    public void autoBoxDisablesItsSliderResetRestoresDefaultsPowerLineIsSet() {
        VideoOptionsView panel = showPanel();
        UVCCamera camera = service.primaryCamera;
        // Auto white balance starts checked with its slider disabled; unchecking it turns it off
        // on the camera and enables the slider.
        assertTrue(panel.whiteBalanceBox.isChecked());
        assertFalse(panel.whiteBalanceBar.isEnabled());
        panel.whiteBalanceBox.performClick();
        assertFalse(camera.getAutoWhiteBalance());
        assertTrue(panel.whiteBalanceBar.isEnabled());

        panel.brightnessBar.setProgress(10);
        // Reset after moving brightness to 10 brings it to 50, turns auto white balance back on
        // and disables its slider again.
        panel.findViewById(R.id.buttonReset).performClick();
        assertEquals(50, camera.getBrightness());
        assertTrue(camera.getAutoWhiteBalance());
        assertFalse(panel.whiteBalanceBar.isEnabled());

        panel.findViewById(R.id.radioButton60Hz).performClick();
        // Choosing 60 Hz must reach the camera as power-line value 2.
        assertEquals(2, camera.getPowerlineFrequency());
    }

    @Test
    public void chosenVideoSizeReopensTheCamera() throws Exception {
        AlertDialog dialog = openDialog(R.id.action_video_format);
        select(dialog.findViewById(R.id.spinnerSize), "MJPEG 1280x720");
        accept(dialog);
        // The chosen size is read back from the reopened camera's preview size.
        assertEquals(1280, service.primaryCamera.getPreviewSize().width);
        assertEquals(720, service.primaryCamera.getPreviewSize().height);
    }

    @Test
    public void chosenAudioFormatRestartsTheAudio() throws Exception {
        AlertDialog dialog = openDialog(R.id.action_audio_format);
        Spinner rates = dialog.findViewById(R.id.spinnerSampleRate);
        // getSelectedItem returns an Object, so this passes only if the item is an Integer equal
        // to 48000. select still finds "32000" because it compares through String.valueOf.
        assertEquals(48000, rates.getSelectedItem());
        select(rates, "32000");
        select(dialog.findViewById(R.id.spinnerChannel), "1");
        accept(dialog);
        assertEquals(32000, service.usbAudio.getSampleRate());
        assertEquals(1, service.usbAudio.getChannelCount());
    }

    @Test
    public void optionsDialogsEnableTheScreenAndDropThePhoneCamera() throws Exception {
        AlertDialog screen = openDialog(R.id.action_screen_capture);
        ((CheckBox) screen.findViewById(R.id.checkBoxEnable)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.spinnerRotation)).setSelection(1);
        accept(screen);
        assertTrue(service.screenCaptureEnabled);
        // Rotation spinner position 1 must arrive unchanged as screenSource.rotation.
        assertEquals(1, service.screenSource.rotation);

        // cameraId is given a value first, so the assertion shows that choosing the first camera
        // entry clears it to null.
        service.cameraId = "0_0_0";
        AlertDialog camera = openDialog(R.id.action_internal_camera);
        ((Spinner) camera.findViewById(R.id.spinnerCamera)).setSelection(0);
        accept(camera);
        assertNull(service.cameraId);
    }
}
