package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera controls panel and the format/options dialogs, opened from MainActivity's menu with a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    private USBCameraService service;
    private UsbDevice device;
    private MainActivity activity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "Maker", "Cam A", "1.00",
                new UsbConfiguration[0], null, false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        service = Robolectric.buildService(USBCameraService.class).create().get();
        service.primaryCamera = openCamera();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.cameraService = service;
    }

    private UVCCamera openCamera() {
        UVCCamera camera = new UVCCamera(service);
        camera.open(service.cameraManager2.openDevice(device), 0, 1.0f);
        camera.setPreviewSize(333333L, 640, 480, UVCCamera.FRAME_FORMAT_MJPEG);
        return camera;
    }

    private VideoOptionsView showPanel() {
        shadowOf(activity).clickMenuItem(R.id.action_camera_controls);
        return (VideoOptionsView) ((ViewGroup) activity.findViewById(R.id.cameraControl)).getChildAt(0);
    }

    private AlertDialog openDialog(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void accept(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CountDownLatch done = new CountDownLatch(1);
        service.executeTask(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item))
                spinner.setSelection(i);
    }

    @Test
    public void sliderSetsControlAndIsAppliedWhenCameraOpensAgain() {
        VideoOptionsView panel = showPanel();
        panel.onStartTrackingTouch(panel.brightnessBar);
        panel.brightnessBar.setProgress(75);
        panel.onStopTrackingTouch(panel.brightnessBar);
        assertEquals(75, service.primaryCamera.getBrightness());

        shadowOf(activity).clickMenuItem(R.id.action_camera_controls);
        service.primaryCamera = openCamera();
        service.loadFrameSettings();
        assertEquals(75, service.primaryCamera.getBrightness());
    }

    @Test
    public void autoBoxDisablesItsSliderResetRestoresDefaultsPowerLineIsSet() {
        VideoOptionsView panel = showPanel();
        UVCCamera camera = service.primaryCamera;
        assertTrue(panel.whiteBalanceBox.isChecked());
        assertFalse(panel.whiteBalanceBar.isEnabled());
        panel.whiteBalanceBox.performClick();
        assertFalse(camera.getAutoWhiteBalance());
        assertTrue(panel.whiteBalanceBar.isEnabled());

        panel.brightnessBar.setProgress(10);
        panel.findViewById(R.id.buttonReset).performClick();
        assertEquals(50, camera.getBrightness());
        assertTrue(camera.getAutoWhiteBalance());
        assertFalse(panel.whiteBalanceBar.isEnabled());

        panel.findViewById(R.id.radioButton60Hz).performClick();
        assertEquals(2, camera.getPowerlineFrequency());
    }

    @Test
    public void chosenVideoSizeReopensTheCamera() throws Exception {
        AlertDialog dialog = openDialog(R.id.action_video_format);
        select(dialog.findViewById(R.id.spinnerSize), "MJPEG 1280x720");
        accept(dialog);
        assertEquals(1280, service.primaryCamera.getPreviewSize().width);
        assertEquals(720, service.primaryCamera.getPreviewSize().height);
    }

    @Test
    public void chosenAudioFormatRestartsTheAudio() throws Exception {
        service.startAudioCapture(service.cameraManager2.openDevice(device), 0, 48000, 2, false);
        AlertDialog dialog = openDialog(R.id.action_audio_format);
        Spinner rates = dialog.findViewById(R.id.spinnerSampleRate);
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
        assertTrue(service.audioEnabled3);
        assertEquals(1, service.audioQueueMix.rotation);

        service.cameraId = "0_0_0";
        AlertDialog camera = openDialog(R.id.action_internal_camera);
        ((Spinner) camera.findViewById(R.id.spinnerCamera)).setSelection(0);
        accept(camera);
        assertNull(service.cameraId);
    }
}
