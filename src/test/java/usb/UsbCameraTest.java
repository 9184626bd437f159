/*
 * Robolectric tests of the service's USB handling. Each test registers status listeners through
 * Host, starts USBCameraService with the FPS preference on, and plugs fake devices in or out. It
 * then runs the main looper until an expected status code arrives, within a wall-clock limit. The
 * assertions cover the camera fields, preview sizes and the controller's device and profile
 * records. tearDown destroys the service and waits for its executor, so cameras are closed before
 * the next test.
 */
package usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.preference.PreferenceManager;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import testsupport.Host;

/** The service's USB monitor finds, opens and closes cameras as the host plugs them in and out. */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    /**
     * Set by start() and used by tearDown(), so every test must call start().
     */
    private ServiceController<USBCameraService> controller;

    private USBCameraService start() {
        // The FPS label makes the frame callbacks report to the activity (status 21 per camera).
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("disp_fps", true).commit();
        // Turns on FEATURE_USB_HOST, then runs onCreate and onStartCommand.
        controller = Host.startService();
        return controller.get();
    }

    // The system stops the service; its cameras close on its executor before the next test.
    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // Waits up to 5 s for the service's executor to finish closing cameras after onDestroy.
        controller.get().executor.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Test
    public void attachedCameraOpensAndItsFramesReachTheFrameCallback() {
        // Receivers are registered before the service starts, so its first broadcasts are not
        // missed.
        List<Integer> statuses = Host.statuses();
        List<Integer> first = Host.statuses(0);
        USBCameraService svc = start();
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitFor(() -> statuses.contains(35), 10000));
        // Compared with a freshly built Host.camera(1), a new object with the same path and ids.
        assertEquals(Host.camera(1), svc.primaryCamera.getDevice());
        assertTrue(Host.waitFor(() -> first.contains(21), 5000));
    }

    @Test
    public void secondCameraJoinsAtACommonSizeAndFeedsTheSecondCallback() {
        List<Integer> statuses = Host.statuses();
        List<Integer> second = Host.statuses(1);
        USBCameraService svc = start();
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitFor(() -> statuses.contains(35), 10000));
        // Clearing the list makes the next wait react to the second camera's status 35, not the
        // first one's.
        statuses.clear();
        Host.attach(Host.camera(2), true);
        assertTrue(Host.waitFor(() -> statuses.contains(35), 10000));
        assertTrue(svc.isDualCamera());
        Size a = svc.primaryCamera.getPreviewSize();
        Size b = svc.secondaryCamera.getPreviewSize();
        // Sizes are compared as "WxH" strings, so both cameras and the service must agree on width
        // and height.
        assertEquals(a.width + "x" + a.height, b.width + "x" + b.height);
        assertEquals(svc.previewWidth + "x" + svc.previewHeight, a.width + "x" + a.height);
        assertTrue(Host.waitFor(() -> second.contains(21), 5000));
    }

    @Test
    public void refusedDeviceStaysClosedAndADetachedCameraIsClosedAndReported() {
        List<Integer> statuses = Host.statuses();
        USBCameraService svc = start();
        UsbDevice refused = Host.camera(1);
        Host.attach(refused, false);
        // The device must be recorded as attached before the permission answer is sent.
        assertTrue(Host.waitFor(() -> svc.cameraController.attachedDevices.contains(refused), 5000));
        // The user answers "deny" to the system's permission dialog.
        Host.context().sendBroadcast(new Intent(svc.cameraController.actionUsbPermission).setPackage(Host.context().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, refused).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // The condition is never true, so this only runs the looper for about 500 ms before the
        // checks.
        Host.waitFor(() -> false, 500);
        assertFalse(svc.hasCamera());
        assertTrue(svc.cameraController.profiles.isEmpty());
        // The refused device is unplugged before the second camera is attached.
        Host.detach(refused);

        UsbDevice camera = Host.camera(2);
        Host.attach(camera, true);
        assertTrue(Host.waitFor(() -> statuses.contains(35), 10000));
        UVCCamera opened = svc.primaryCamera;
        // Only statuses sent after the detach are kept, so both 19 and 22 must come from it.
        statuses.clear();
        Host.detach(camera);
        assertTrue(Host.waitFor(() -> statuses.contains(19) && statuses.contains(22), 5000));
        assertNull(svc.primaryCamera);
        // The UVCCamera object kept from before the detach must have released its device.
        assertNull(opened.getDevice());
        assertNull(svc.cameraController.profiles.get(camera));
    }

    @Test
    public void listedUnsupportedCaptureDeviceGetsStatus38() {
        List<Integer> statuses = Host.statuses();
        USBCameraService svc = start();
        // A device with two video-class interfaces and no audio interface, which the service is
        // expected to answer with status 38.
        Host.attach(Host.device("/dev/bus/usb/001/009", 7025, 12290, "Capture", 14, 14), true);
        assertTrue(Host.waitFor(() -> statuses.contains(38), 5000));
        // Runs the looper about 300 ms longer, so a late open would show up in the checks below.
        Host.waitFor(() -> false, 300);
        assertFalse(svc.hasCamera());
        assertFalse(statuses.contains(35));
    }
}
