package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;

import app.ui.handlers.MainDialogClickListener;
import app.ui.handlers.OptionsApplyListener;
import app.ui.handlers.SizeChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera controls panel and the format/options dialogs, with a stand-in camera on the service. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    private USBCameraService service;
    private UsbDevice device;
    private Activity host;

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
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UVCCamera openCamera() {
        UVCCamera camera = new UVCCamera(service);
        camera.open(service.cameraManager2.openDevice(device), 0, 1.0f);
        camera.setPreviewSize(333333L, 640, 480, UVCCamera.FRAME_FORMAT_MJPEG);
        return camera;
    }

    // The panel as MainActivity shows it for camera 0: bound to the service, every control tagged.
    private VideoOptionsView showPanel() {
        VideoOptionsView panel = new VideoOptionsView(host, null);
        panel.serviceRef = new WeakReference<>(service);
        panel.cameraId = 0;
        tag(panel, 0);
        host.setContentView(panel);
        panel.syncControls(service.getCamera(0));
        return panel;
    }

    private static void tag(View view, Integer id) {
        view.setTag(id);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tag(((ViewGroup) view).getChildAt(i), id);
    }

    private MainActivity mainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.cameraService = service;
        return activity;
    }

    private void drainService() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        service.executeTask(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(item))
                spinner.setSelection(i);
    }

    @Test
    public void sliderSetsControlAndIsAppliedWhenCameraOpensAgain() {
        VideoOptionsView panel = showPanel();
        panel.onStartTrackingTouch(panel.brightnessBar);
        panel.brightnessBar.setProgress(75);
        panel.onStopTrackingTouch(panel.brightnessBar);
        assertEquals(75, service.primaryCamera.getBrightness());

        ((ViewGroup) panel.getParent()).removeView(panel);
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
        Size current = service.primaryCamera.getPreviewSize();
        VideoFormatView view = new VideoFormatView(host, service.primaryCamera.getSupportedSizes(-1), current);
        view.sizeSpinner.setSelection(1);
        Size chosen = view.getSelectedSize();
        assertEquals(1280, chosen.width);

        new SizeChangeListener(mainActivity(), view, current, 0).onClick(null, DialogInterface.BUTTON_POSITIVE);
        drainService();
        assertEquals(1280, service.primaryCamera.getPreviewSize().width);
        assertEquals(720, service.primaryCamera.getPreviewSize().height);
    }

    @Test
    public void chosenAudioFormatRestartsTheAudio() throws Exception {
        service.startAudioCapture(service.cameraManager2.openDevice(device), 0, 48000, 2, false);
        AudioFormatView view = new AudioFormatView(host, service.getCommonAudioFormats(), service.getAudioConfig());
        assertEquals(48000, view.sampleRateSpinner.getSelectedItem());
        select(view.sampleRateSpinner, 32000);
        select(view.channelSpinner, 1);

        new MainDialogClickListener(mainActivity(), view, service.getAudioConfig(), 1).onClick(null, DialogInterface.BUTTON_POSITIVE);
        drainService();
        assertEquals(32000, service.usbAudio.getSampleRate());
        assertEquals(1, service.usbAudio.getChannelCount());
    }

    @Test
    public void optionsDialogsEnableTheScreenAndDropThePhoneCamera() {
        InternalCameraOptionsView screen = new InternalCameraOptionsView(host, service.audioQueueMix, null, -1, false);
        assertEquals(View.GONE, screen.cameraSpinner.getVisibility());
        screen.enableCheckBox.setChecked(true);
        screen.rotationSpinner.setSelection(1);
        MainActivity activity = mainActivity();
        activity.secondSurfaceReady = true;
        new OptionsApplyListener(activity, screen, false).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(service.audioEnabled3);
        assertEquals(1, service.audioQueueMix.rotation);

        service.cameraId = "0_0_0";
        InternalCameraOptionsView camera = new InternalCameraOptionsView(host, service.audioQueue2, new ArrayList<>(), -1, false);
        assertEquals(View.GONE, camera.enableCheckBox.getVisibility());
        camera.cameraSpinner.setSelection(0);
        new app.ui.handlers.CameraSelectListener(mainActivity(), camera, -1).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertNull(service.cameraId);
    }
}
