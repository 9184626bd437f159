/*
 * Tests the two picture-in-picture sources: a phone camera chosen in a menu dialog, and screen
 * capture granted through the consent screen's result. setUp grants permissions, registers one
 * back-facing camera with two YUV sizes, starts the service, launches the bound activity and
 * attaches a USB camera, then waits until all three are ready. The PhoneCameraFrames shadow
 * replaces ImageReader.acquireLatestImage, so each frame posted to a reader's surface comes back
 * as a uniform image whose first plane holds the static value. Tests change that value to tell a
 * newer image from an older one. chooseInDialog clicks a menu item, lets the test set the dialog's
 * views, presses OK and runs the main looper's pending work.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.gallalio.android.usbdualcamerapro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import testsupport.Host;
import testsupport.Media;

/** The phone's camera and the screen as the picture-in-picture source. */
@RunWith(RobolectricTestRunner.class)
public class PipSourceTest {
    /**
     * Full control action that starts recording, sent through startCommand like the notification's
     * button.
     */
    private static final String RECORD = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record";
    private ServiceController<USBCameraService> controller;
    private USBCameraService svc;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The value is static and a test lowers it to 100, so it is reset here before each test.
        PhoneCameraFrames.value = 200;
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A back-facing camera offering YUV at 640x480 and 320x240; the first test expects the
        // service to pick 320x240.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
        // Registered under id "0" with the shadow CameraManager, so the service can list and open
        // it.
        shadowOf((CameraManager) Host.context().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        controller = Host.startService();
        svc = controller.get();
        // The app started from the launcher and bound to the service, a USB camera plugged in
        activity = Host.launch(svc).get();
        Host.attach(Host.camera(1), true);
        // Waits up to 10 s, running the main looper, for the USB camera, its audio and the
        // activity's binding to the service.
        assertTrue(Host.waitIdle(() -> svc.primaryCamera != null && svc.usbAudio != null && activity.cameraService != null, 10000));
    }

    // The dialog of a menu item, its OK pressed after prepare has set its views.
    private void chooseInDialog(int menuItem, Consumer<AlertDialog> prepare) {
        shadowOf(activity).clickMenuItem(menuItem);
        // The latest dialog is the one the menu click just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        prepare.accept(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK handler posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Waits up to 5 s for the service to release the USB camera and its audio; the result is
        // not asserted.
        Host.waitFor(() -> svc.primaryCamera == null && svc.usbAudio == null, 5000);
    }

    // The phone camera's and the screen's frames: what is posted to a reader's surface comes out as
    // an image of the reader's format, every byte of its first plane at value (luma 200 for YUV).
    @Implements(ImageReader.class)
    public static class PhoneCameraFrames extends ShadowImageReader {
        /**
         * Volatile, because the test thread writes it while readers may acquire images on other
         * threads.
         */
        static volatile int value = 200;
        /**
         * The real reader supplies the width, height and format the service asked for.
         */
        @RealObject private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // Chroma sizes round up; e.g. 320x240 gives 160x120, and 321 wide gives 161.
            int w = reader.getWidth(), h = reader.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
            int format = reader.getImageFormat();
            // RGBA gets one plane with 4 bytes per pixel, e.g. 240x135 has stride 960 and 129600
            // bytes. YUV gets a luma plane at value and two chroma planes at 128.
            Image.Plane[] planes = format == PixelFormat.RGBA_8888 ? new Image.Plane[]{plane(w * 4, 4, w * h * 4, value)}
                    : new Image.Plane[]{plane(w, 1, w * h, value), plane(cw, 1, cw * ch, 128), plane(cw, 1, cw * ch, 128)};
            // Each image reports timestamp 0, and its close() does nothing.
            return new Image() {
                @Override public int getFormat() { return format; }
                @Override public int getWidth() { return w; }
                @Override public int getHeight() { return h; }
                @Override public long getTimestamp() { return 0L; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Image.Plane[] getPlanes() { return planes; }
                @Override public void close() { }
            };
        }

        /**
         * Every getBuffer() call wraps the same filled array in a new buffer positioned at 0, so
         * repeated reads all see the full contents.
         */
        private static Image.Plane plane(int stride, int pixelStride, int size, int value) {
            byte[] bytes = new byte[size];
            Arrays.fill(bytes, (byte) value);
            return new Image.Plane() {
                @Override public int getRowStride() { return stride; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }
    }

    @Test
    @Config(shadows = PhoneCameraFrames.class)
    public void phoneCameraOfAFreshInstallIsChosenFromTheListOpensAtHalfTheUsbSizeAndClosesWhenDeselected() {
        // The phone-camera preview's surface is up; nothing is chosen yet, the dialog lists the phone's camera
        activity.textureListenerA.onSurfaceTextureAvailable(null, 640, 480);
        // Nothing is chosen on a fresh install, so no phone camera is open yet.
        assertNull(svc.cameraDevice);
        chooseInDialog(R.id.action_internal_camera, dialog -> {
            Spinner cameras = dialog.findViewById(R.id.spinnerCamera);
            // Two entries: "no device" at 0 and the registered back camera at 1.
            assertEquals(2, cameras.getCount());
            cameras.setSelection(1);
        });
        // The service opens it, its reader at the listed size nearest half the USB camera's 640x480
        assertNotNull(svc.cameraDevice);
        // The reader is created after the camera opens, so the test polls for it.
        assertTrue(Host.waitIdle(() -> svc.imageReader != null, 5000));

        assertEquals(320, svc.imageReader.getWidth());
        assertEquals(240, svc.imageReader.getHeight());
        assertEquals(ImageFormat.YUV_420_888, svc.imageReader.getImageFormat());

        // While recording, the camera's frames reach the picture-in-picture source
        Media.install();
        controller.withIntent(new Intent(RECORD)).startCommand(0, 2);
        Surface surface = svc.imageReader.getSurface();
        // Posting one empty canvas to the reader's surface makes the shadow hand back a 320x240
        // image with luma 200.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        // Index 320*240 - 1 = 76799 is the last luma byte, so the whole plane was copied into the
        // source.
        assertTrue(Host.waitIdle(() -> svc.cameraSource.width == 320 && svc.cameraSource.buffer.get(320 * 240 - 1) == (byte) 200, 5000));

        // The user picks "no device" in the phone-camera options
        chooseInDialog(R.id.action_internal_camera, dialog -> ((Spinner) dialog.findViewById(R.id.spinnerCamera)).setSelection(0));
        // Choosing entry 0 closes the device and reader, empties the source and hides the first
        // preview.
        assertNull(svc.cameraDevice);
        assertNull(svc.imageReader);
        assertEquals(0, svc.cameraSource.width);
        assertEquals(View.GONE, activity.firstCameraView.getVisibility());
    }

    // The system's screen-capture grant, as the consent screen hands it back.
    private static final class Projection extends IMediaProjection.Stub {
        /**
         * Set by start(), so the test can later end the capture through the callback's onStop().
         */
        volatile IMediaProjectionCallback callback;
        /**
         * Set by stop(); isValid() then reports false.
         */
        volatile boolean stopped;

        @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        @Override public void stop() { stopped = true; }
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        /**
         * Returns the flags unchanged.
         */
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        /**
         * No launch cookie; the task id is -1.
         */
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int id) { }
        @Override public boolean isValid() { return !stopped; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }

    /**
     * The qualifiers make the screen 1280x720 dp, a 16:9 aspect that fixes the mirror's height.
     */
    @Test
    @Config(shadows = PhoneCameraFrames.class, qualifiers = "w1280dp-h720dp")
    public void screenCaptureStartsAsSecondSourceDeliversItsImagesAndStopsWithTheProjection() throws Exception {
        // Captured before the dialog, so the status that asks for the capture is recorded.
        List<Integer> statuses = Host.statuses();
        // The user enables the screen in its options while its preview is up: the capture is asked for
        activity.textureListenerB.onSurfaceTextureAvailable(null, 640, 480);
        // Ticking "enable" while the second preview's surface is up makes the service ask for the
        // capture.
        chooseInDialog(R.id.action_screen_capture, dialog -> ((CheckBox) dialog.findViewById(R.id.checkBoxEnable)).setChecked(true));
        assertTrue(statuses.contains(30));
        // The consent screen's intent, answered below with receiveResult.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // ...and allows it (request 30)
        Projection projection = new Projection();
        Bundle grant = new Bundle();
        grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(grant));
        assertNotNull(svc.mediaProjection);
        assertNotNull(svc.virtualDisplay);
        // Mirrored at most half the USB camera's height wide, in the screen's aspect: 240x135
        assertEquals(240, svc.imageReader2.getWidth());
        assertEquals(135, svc.imageReader2.getHeight());
        // The screen is read as RGBA, so the shadow returns a single 4-byte-per-pixel plane.
        assertEquals(PixelFormat.RGBA_8888, svc.imageReader2.getImageFormat());

        // While recording, the screen's images reach the picture-in-picture source one after another
        Media.install();
        controller.withIntent(new Intent(RECORD)).startCommand(0, 2);
        // The screen draws again and again (an image is skipped while the last one is blended)
        Surface screen = svc.rendererHolder.getSurface();
        BooleanSupplier draw = () -> {
            screen.unlockCanvasAndPost(screen.lockCanvas(null));
            return true;
        };
        // grey 200 is luma 188
        assertTrue(Host.waitIdle(() -> draw.getAsBoolean() && svc.screenSource.width == 240 && svc.screenSource.buffer.get(0) == (byte) 188, 5000));
        // A new grey value shows that later images reach the source; the expected 102 follows the
        // same grey-to-luma mapping that turns 200 into 188.
        PhoneCameraFrames.value = 100;
        assertTrue(Host.waitIdle(() -> draw.getAsBoolean() && svc.screenSource.buffer.get(0) == (byte) 102, 5000));

        // The system ends the capture: CaptureCallback stops it
        projection.callback.onStop();
        // Runs the stop work that the callback posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(svc.mediaProjection);
        assertNull(svc.virtualDisplay);
        assertNull(svc.imageReader2);
        // The service also called stop() on the projection it held.
        assertTrue(projection.stopped);
        assertEquals(View.GONE, activity.secondCameraView.getVisibility());
    }
}
