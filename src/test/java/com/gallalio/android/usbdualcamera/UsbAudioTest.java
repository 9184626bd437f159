/*
 * Robolectric tests of a camera's USB audio. A fake AAC encoder registered in setUp copies every
 * PCM buffer it receives into encoderInput, and an AudioTrack listener counts the bytes the
 * service's own track plays. The tests start the service, either bound bare or with MainActivity
 * launched, and plug in a camera through Host. They then compare the peaks of the encoded PCM, the
 * meter levels, the bytes played and the music stream volume against the settings. tearDown
 * removes the listener, destroys the service and waits for the camera and its audio to be
 * released.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.gallalio.android.usbdualcamerapro.R;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import testsupport.Host;
import testsupport.Media;

/** A camera's USB audio input: recorded, shown on the meters, monitored, mixed with the microphone at the volume set. */
@RunWith(RobolectricTestRunner.class)
public class UsbAudioTest {
    /**
     * Sent through startCommand to toggle recording, as the notification's record action does.
     */
    private static final String RECORD = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record";
    // The 16-bit PCM that reaches the recording's AAC encoder
    private final ByteArrayOutputStream encoderInput = new ByteArrayOutputStream();
    private final AtomicInteger played = new AtomicInteger();
    private ServiceController<USBCameraService> controller;
    private USBCameraService svc;
    // Only what this test's service plays counts
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        // Only byte counts are summed; the samples themselves are not kept.
        if (svc != null && track == svc.audioTrack) played.addAndGet(data.length);
    };

    @Before
    public void setUp() {
        Media.install();
        // Both buffer sizes are 65536. Each call copies the whole input buffer into encoderInput
        // and writes up to 8 zero bytes as output, so the recording gets some encoded data.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] pcm = new byte[in.remaining()];
            in.get(pcm);
            // The codec callback and the test's reads may run on different threads, so every
            // access to encoderInput locks it.
            synchronized (encoderInput) {
                encoderInput.write(pcm, 0, pcm.length);
            }
            out.put(new byte[Math.min(8, out.remaining())]);
        }));
        // The listener registry is static, so tearDown must remove this listener or it would
        // outlive the test.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        controller.destroy();
        // Waits for the service's release to finish, so no camera is still open when the next test
        // starts.
        Host.waitFor(() -> svc.primaryCamera == null && svc.usbAudio == null, 5000);
    }

    // The service as MainActivity binds it, then updateStatus.
    private USBCameraService boundService() {
        controller = Host.startService();
        svc = controller.get();
        svc.updateStatus(1);
        return svc;
    }

    // A camera with its own audio input, opened by the app's USB monitor
    private static void plugCamera(USBCameraService svc) {
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitFor(() -> svc.primaryCamera != null && svc.usbAudio != null && svc.usbAudio.isRecording(), 5000));
    }

    // The app started from the launcher, the service bound, a camera with its USB audio plugged in.
    private MainActivity launchWithCamera() {
        // Camera and microphone permissions are granted before MainActivity launches.
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Host.startService();
        svc = controller.get();
        MainActivity activity = Host.launch(svc).get();
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitIdle(() -> activity.cameraService != null && svc.usbAudio != null && svc.usbAudio.isRecording(), 5000));
        return activity;
    }

    private int[] encoderPeaks() {
        ByteBuffer pcm;
        synchronized (encoderInput) {
            // The bytes are read in native order, the order the PCM shorts are written in.
            pcm = ByteBuffer.wrap(encoderInput.toByteArray()).order(ByteOrder.nativeOrder());
        }
        // With no bytes captured, the result is {Integer.MAX_VALUE, Integer.MIN_VALUE}, and every
        // peak check then fails.
        int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
        // Each sample takes two bytes; a trailing odd byte is ignored.
        while (pcm.remaining() >= 2) {
            short s = pcm.getShort();
            max = Math.max(max, s);
            min = Math.min(min, s);
        }
        return new int[]{min, max};
    }

    private int encoded() {
        synchronized (encoderInput) {
            return encoderInput.size();
        }
    }

    @Test
    public void cameraAudioReachesTheRecordingAndTheMeters() {
        // The app started from the launcher; its meters show the camera's audio
        MainActivity activity = launchWithCamera();

        controller.withIntent(new Intent(RECORD)).startCommand(0, 2);
        assertTrue(svc.isRecording());
        // 48000 bytes are 24000 16-bit samples.
        assertTrue(Host.waitIdle(() -> encoded() > 48000, 5000));
        // The stand-in's tone: 440 Hz at 8000 of 32767 on both channels, about -15 dBFS
        int[] peaks = encoderPeaks();
        // The bounds allow for samples that fall just short of the sine's crest of 8000.
        assertTrue(peaks[1] > 7800 && peaks[1] <= 8000 && peaks[0] < -7800);
        assertTrue(activity.vuMeterA.getLevel(0) >= 80 && activity.vuMeterA.getLevel(0) <= 90);
        assertTrue(activity.vuMeterA.getLevel(1) >= 80 && activity.vuMeterA.getLevel(1) <= 90);
    }

    @Test
    public void monitoringPlaysTheAudioAndCapsTheVolume() {
        AudioManager audio = Host.context().getSystemService(AudioManager.class);
        // Set above the expected cap, so the service has to lower it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        USBCameraService svc = boundService();
        plugCamera(svc);
        assertTrue(Host.waitFor(() -> played.get() > 48000, 5000));
        // Monitoring caps the music volume at 30% of its maximum, using integer division: with a
        // maximum of 15, 15 * 30 / 100 = 4.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void monitoringOffPlaysNothingAndLeavesTheVolume() {
        // The preference is stored before the service starts, so the service reads it as off.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("uvc_audio_playback", false).commit();
        AudioManager audio = Host.context().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        USBCameraService svc = boundService();
        plugCamera(svc);
        // A fixed 300 ms pause gives any playback time to happen before the count is checked.
        Host.waitFor(() -> false, 300);
        assertEquals(0, played.get());
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void microphoneMixedInReachesTheRecordingAtTheMixVolume() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putBoolean("enable_mic", true).putBoolean("mix_with_usb_audio", true).commit();
        // The phone's microphone hears a steady 3000
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // duplicate leaves the buffer's own position unchanged; each putShort writes at an
                // absolute index, and an odd last byte is left alone.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    out.putShort(i, (short) 3000);
                }
                // Reports every requested byte as read, so the microphone never runs short.
                return sizeInBytes;
            }
        });
        MainActivity activity = launchWithCamera();

        controller.withIntent(new Intent(RECORD)).startCommand(0, 2);
        // 96000 bytes are 48000 samples, enough for both inputs to be mixed.
        assertTrue(Host.waitIdle(() -> encoded() > 96000, 5000));
        // Tone (peak 8000) plus the microphone (3000): neither input alone reaches 10000
        int[] peaks = encoderPeaks();
        // 8000 + 3000 = 11000; the upper bound of 11200 leaves a margin for rounding in the mix.
        assertTrue(peaks[1] > 10000 && peaks[1] < 11200);

        // The menu's mix volumes: the microphone at 200 % reaches the recording at once
        shadowOf(activity).clickMenuItem(R.id.action_mix_volume);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBarMicrophoneMix)).setProgress(200);
        // At 200% the microphone adds 3000 * 2 = 6000, and with the tone's 8000 the peak nears
        // 14000, above 13500.
        assertTrue(Host.waitIdle(() -> encoderPeaks()[1] > 13500, 5000));
        // OK keeps it for this camera's audio
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String saved = svc.prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_mix_volume_settings", "");
        // The setting is stored under the camera's audio device names, and 200% is kept as the
        // factor 2.0.
        assertEquals(2.0, new JSONObject(saved).getJSONObject(svc.getAudioDeviceNames()).getDouble("builtInMicMixVolume"), 0.001);
    }
}
