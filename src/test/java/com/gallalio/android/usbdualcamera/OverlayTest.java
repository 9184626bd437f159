/*
 * Checks, from decoded snapshot JPEGs, that the service's overlay settings change the recorded
 * pixels: an OSD text box at the top left and a scaled grey watermark at the bottom right. It also
 * checks that battery and shutdown broadcasts reach the OSD text and the recording state.
 * serviceWithCamera() sets the controller that snapshot() and tearDown() use, so each test calls
 * it first. snapshot() sends the notification's snapshot action, waits for a new image row and
 * then for a complete JPEG, and decodes it. Preferences are written with commit(), which stores
 * them synchronously before the service is started.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import testsupport.Host;
import testsupport.Media;

/** The OSD text and the watermark picture in the recorded frames (seen in snapshots); the battery and shutdown receivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    /**
     * Prefix of the service's control actions; appending "snapshot" or "record" gives the intent
     * action sent through startCommand.
     */
    private static final String ACTION = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.context());

    /**
     * Relative path under which the fake media store lists the app's entries; each snapshot adds
     * an "images" entry here.
     */
    private static final String FOLDER = "DCIM/USBDualCamera/";
    private Media.MediaStore store;
    private ServiceController<USBCameraService> controller;

    @Before
    public void setUp() {
        store = Media.install();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Waits up to 5 s for the service to drop its camera and audio after destroy; the result
        // is not asserted.
        Host.waitFor(() -> controller.get().primaryCamera == null && controller.get().usbAudio == null, 5000);
    }

    /**
     * Starts the service and attaches one simulated USB camera, then asserts that both the camera
     * and its USB audio were opened within 5 s.
     */
    private USBCameraService serviceWithCamera() {
        controller = Host.startService();
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitFor(() -> controller.get().primaryCamera != null && controller.get().usbAudio != null, 5000));
        return controller.get();
    }

    // Takes a snapshot as the notification's snapshot button does; returns the JPEG decoded.
    private Bitmap snapshot() {
        // The new snapshot is taken to be the entry at index before, the first one past the
        // earlier count.
        int before = store.entries("images", FOLDER).size();
        // Flags 0 and start id 2, as the service would receive them from the notification button.
        controller.withIntent(new Intent(ACTION + "snapshot")).startCommand(0, 2);
        assertTrue(Host.waitFor(() -> store.entries("images", FOLDER).size() > before, 5000));
        File jpeg = store.file(store.entries("images", FOLDER).get(before));
        // Written once the next frame arrives: a whole JPEG ends with the EOI marker FF D9
        assertTrue(Host.waitFor(() -> {
            // read() returns an empty array when the file cannot be read, so the poll keeps
            // waiting instead of throwing.
            byte[] bytes = read(jpeg);
            return bytes.length > 2 && bytes[bytes.length - 2] == (byte) 0xFF && bytes[bytes.length - 1] == (byte) 0xD9;
        }, 5000));
        return BitmapFactory.decodeFile(jpeg.getPath());
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Integer luma with weights scaled by 1000, e.g. white (255,255,255) gives 1000*255/1000 = 255
     * and pure red gives 299*255/1000 = 76.
     */
    private static int luma(int color) {
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    @Test
    public void osdTextIsBlendedIntoTheRecordedFrames() {
        // Turns on all three OSD lines plus the battery item, on a black background, at text
        // position "0", which the checks below expect at the top left.
        prefs.edit().putBoolean("display_timestamp", true).putBoolean("display_battery_info", true)
                .putBoolean("display_dev_name", true).putBoolean("show_text_custom", true).putString("text_custom", "Gate 3")
                .putInt("background_color", Color.BLACK).putString("text_position", "0").commit();
        USBCameraService svc = serviceWithCamera();
        snapshot();
        // The first snapshot has the OSD drawn; the second carries it
        assertTrue(Host.waitFor(() -> svc.encoder2.alphaBuffer != null && svc.encoder2.alphaBuffer.get(svc.encoder2.width * svc.encoder2.height - 1) != 0, 5000));
        Bitmap frame = snapshot();

        // The camera's own picture has the same row down to a third of its height; the OSD box
        // (top left, black behind white text) replaces it there, and nothing right of the box.
        // At the default size the box holds its three lines (date, camera, custom text), each
        // under 6 % of the frame's height, and each third of it has text in it.
        int boxWidth = svc.encoder2.width, boxHeight = svc.encoder2.height, reference = boxHeight + 8;
        // The box size is taken from encoder2's buffer; e.g. for a 480-row frame the bound is
        // 3*480*6/100 = 86 rows.
        assertTrue(boxHeight < 3 * frame.getHeight() * 6 / 100);
        // Counts: box pixels that differ from the reference row, bright pixels per third of the
        // box, and changed pixels right of the box.
        int changed = 0, outside = 0;
        int[] text = new int[3];
        for (int y = 0; y < boxHeight; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                // y0 is the same column in row boxHeight + 8, just below the box, where the
                // unmodified camera picture serves as reference.
                int y0 = luma(frame.getPixel(x, reference)), yy = luma(frame.getPixel(x, y));
                if (x < boxWidth) {
                    // A pixel counts as changed when its luma differs from the reference by more
                    // than 40.
                    changed += Math.abs(yy - y0) > 40 ? 1 : 0;
                    // y*3/boxHeight picks the third; for a 60-row box, rows 0-19 give 0, 20-39
                    // give 1 and 40-59 give 2, and luma above 150 counts as white text.
                    text[y * 3 / boxHeight] += yy > 150 ? 1 : 0;
                } else if (x >= boxWidth + 16) {
                    // Columns up to 16 past the box are skipped as a margin; only pixels beyond it
                    // must stay unchanged.
                    outside += Math.abs(yy - y0) > 40 ? 1 : 0;
                }
            }
        }
        assertTrue(changed > boxWidth * boxHeight / 2);
        assertTrue(text[0] > 50 && text[1] > 50 && text[2] > 50);
        // Allows changes on under 2 % of the area right of the box.
        assertTrue(outside < (frame.getWidth() - boxWidth) * boxHeight / 50);
    }

    @Test
    public void watermarkPictureIsScaledAndBlendedIntoTheFrames() throws Exception {
        // Color.GRAY has channels 0x88 (136), within the tolerance of 16 around 128 that the pixel
        // checks use.
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        // Written as a PNG to the file that the picker preference's getPictureFile returns.
        try (FileOutputStream out = new FileOutputStream(PicturePickerPreference.getPictureFile(Host.context()))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Watermark at position "3", which the checks expect in the bottom right corner, with no
        // padding and at most 25 % of the frame's area.
        prefs.edit().putBoolean("watermark_overlay", true).putString("watermark_position", "3")
                .putInt("watermark_padding_int", 0).putInt("watermark_max_area_occupied_int", 25).commit();
        USBCameraService svc = serviceWithCamera();
        // Recording is started through the same control action before the snapshot is taken.
        controller.withIntent(new Intent(ACTION + "record")).startCommand(0, 2);
        assertTrue(svc.isRecording());
        Bitmap frame = snapshot();

        // 25% of 640x480 allows 160x120: the square shrinks to 120x120 in the bottom right corner.
        int w = frame.getWidth(), h = frame.getHeight();
        // The expected square size and the sample offsets assume a 640-wide frame.
        assertEquals(640, w);
        // Samples 6 px from the corner, 114 px in (just inside the far edge of a 120 px square)
        // and the square's centre.
        for (int[] p : new int[][]{{w - 6, h - 6}, {w - 114, h - 114}, {w - 60, h - 60}}) {
            int c = frame.getPixel(p[0], p[1]);
            assertTrue(Math.abs(Color.red(c) - 128) < 16 && Math.abs(Color.green(c) - 128) < 16 && Math.abs(Color.blue(c) - 128) < 16);
        }
        // 136 px in lies 16 px beyond the 120 px square, to the left and above, so those pixels
        // must not be the watermark's grey.
        int left = frame.getPixel(w - 136, h - 60), above = frame.getPixel(w - 60, h - 136);
        assertFalse(Math.abs(Color.red(left) - 128) < 16 && Math.abs(Color.green(left) - 128) < 16);
        assertFalse(Math.abs(Color.red(above) - 128) < 16 && Math.abs(Color.green(above) - 128) < 16);
    }

    @Test
    public void batteryLevelReachesTheOsdAndShutdownEndsTheRecording() {
        prefs.edit().putBoolean("display_battery_info", true).commit();
        USBCameraService svc = serviceWithCamera();
        // Level 45 on a scale of 50 is 45/50 = 90 %, which gives the "Battery 90%" text checked
        // below.
        Host.context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // A condition that is never true makes waitFor simply let 100 ms pass, so the broadcast
        // can be handled.
        Host.waitFor(() -> false, 100);

        controller.withIntent(new Intent(ACTION + "record")).startCommand(0, 2);
        assertTrue(svc.isRecording());
        // Only the battery item is enabled in this test, so the OSD text is exactly that line.
        assertEquals("Battery 90%", svc.primaryLayout.getText().toString());

        // Status 1 is also the one the recording test waits for after a recording stops.
        List<Integer> statuses = Host.statuses();
        Host.context().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Host.waitFor(() -> false, 100);
        assertFalse(svc.isRecording());
        assertTrue(statuses.contains(1));
    }
}
