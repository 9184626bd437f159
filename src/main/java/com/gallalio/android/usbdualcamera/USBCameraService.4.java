package com.gallalio.android.usbdualcamera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import app.codec.AVWriter;
import codec.Clock;
import codec.NetworkUtils;
import codec.StreamEncoder;
import app.codec.VideoEncoder;

import display.DisplayModes;

import events.StatusListener;

import app.ui.handlers.AppUtils;
import handlers.AudioConfig;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.MjpegServer;
import app.ui.handlers.ServiceHolder;
import app.ui.handlers.SnapshotWriter;
import handlers.TextOverlay;

import org.json.JSONObject;

import storage.MediaScanEntry;
import storage.StorageHelper;

import tasks.ImageSaveTask;

import usb.CameraController;
import usb.StreamProfile;

/**
 * Foreground service that owns the USB cameras, audio inputs, file writers and the streaming
 * server. Most fields are public and shared across threads; only the volatile ones and those
 * guarded by audioLock, the encoder stream or firstSaveQueue have any ordering guarantee here.
 */
@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, StatusListener {
    // Locale.US keeps the digits ASCII whatever the device locale is. The millisecond field is
    // zero-padded to four digits, so 7 ms is written as 0007.
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    public SharedPreferences prefs;
    public USBAudio usbAudio;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public WeakReference previewRef;
    public WeakReference secondPreviewRef;
    public Surface previewSurface;
    public Surface previewSurface2;
    public CaptureRequest.Builder captureRequestBuilder;
    public USBAudio secondAudioInput;
    public AudioDeviceInfo audioDeviceInfo;
    public ByteBuffer frameBuffer;
    public PowerManager.WakeLock wakeLock;
    public CameraController cameraManager2;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public MjpegServer recorder;
    public SuperCamera superCamera;
    public AVWriter firstStatus;
    public AVWriter dualCamera;
    public NetworkUtils eglRenderer;
    public AudioRecord audioRecord2;
    public StorageHelper storageHelper;
    public AudioRecord audioRecordMix;
    public MediaProjection mediaProjection;
    public ByteBuffer audioBuffer2;
    public WeakReference listenerRef;
    public boolean h265Passthrough = false;
    public boolean h264Passthrough = false;
    public int cameraMode = UVCCamera.FRAME_FORMAT_MJPEG;
    public boolean forceJpegEncode = false;
    public int displayMode = 3;
    public final LinkedList<SnapshotWriter> firstSaveQueue = new LinkedList<SnapshotWriter>();
    public final ArrayList<MediaScanEntry> listeners = new ArrayList<MediaScanEntry>();
    public boolean serviceStarted = false;
    public int clientCount = 0;
    public boolean stopping = false;
    public boolean addDeviceNameToFilename = false;
    public boolean gpsEnabled = false;
    public String camera1Name = "";
    public String camera2Name = "";
    public String name3 = "";
    public volatile boolean audioMixRunning = true;
    public volatile boolean audioMixFailed = false;
    public volatile boolean audioEnabled2 = true;
    public volatile boolean cameraPaused = false;
    public float audioGainLeft = 1.0F;
    public float audioGainMain = 1.0F;
    public float audioGainOut = 1.0F;
    public float audioGainOutAlt = 1.0F;
    public WeakReference displayRef = null;
    public WeakReference secondDisplayRef = null;
    public int videoWidth;
    public int videoHeight;
    public volatile float zoomLevel;
    public final MotionDetection motionDetection;
    public boolean motionActive;
    public boolean dualPreview;
    public final ExecutorService executor;
    public final ExecutorService backgroundExecutor;
    public final TextOverlay encoder1;
    public final TextOverlay encoder2;
    public final TextOverlay encoder3;
    public boolean streamingRtmp;
    public String lastName;
    public final ArrayList cameraDevices;
    public long lastStartTime;
    public boolean previewRestarting;
    public final CameraServiceTask reconnectTask;
    public final CameraServiceTask refreshTask;
    public int retryCount;
    public boolean paused;
    public final Object audioLock;
    public final boolean[] cameraFlags;
    public long lastFrameTime;

    // Returns the stored resolution for the current camera name set. It returns null when there is
    // no key, when saving is turned off, when the stored JSON is missing or unparseable, or when
    // it has no entry for the key. The type is always 0 here, unlike getSavedResolutionFor, which
    // reads "type" from the entry.
    public final Size getSavedResolution() {
        final String key = getCameraDeviceNames();
        if (key == null || !prefs.getBoolean("save_latest_resolution", true)) return null;
        final String js = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
        try {
            final JSONObject root = new JSONObject(js);
            if (!root.has(key)) return null;
            final JSONObject json = root.getJSONObject(key);
            return new Size(json.getLong("interval"),
                    0, json.getInt("width"), json.getInt("height"));
        } catch (final Exception ignored) {}
        return null;
    }

    // Returns "" once the change has run, or a message saying why it was refused. The task runs on
    // executor, and the caller blocks until it finishes. An exception from the task is swallowed,
    // so "" does not prove the new size took effect.
    public final String changeResolution(final int resId) {
        final MjpegServer server = recorder;
        // Counts MJPEG, FLV and RTMP viewers together. One MJPEG plus one FLV client gives 2,
        // which is refused.
        final int clients = server.streamClients.size() + server.flvClients.size() + server.rtmpClientCount;
        if (clients > 1) return getString(com.gallalio.android.usbdualcamerapro.R.string.more_than_one_client);
        if (hasRtmpOutput() || motionDetection.isDetecting() || motionActive) {
            return getString(com.gallalio.android.usbdualcamerapro.R.string.cannot_change_size);
        }
        final Future<?> future = executor.submit(new androidx.emoji2.text.i_2(resId, 6, this));
        try {
            future.get();
        } catch (final Exception ignored) {}
        return "";
    }

    // Same lookup as getSavedResolution, keyed by one camera's device identifier and including the
    // stored format type.
    public final Size getSavedResolutionFor(final UVCCamera cam) {
        final String key = getDeviceIdentifier(cam.getDevice());
        if (key == null || !prefs.getBoolean("save_latest_resolution", true)) return null;
        final String js = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
        try {
            final JSONObject root = new JSONObject(js);
            if (!root.has(key)) return null;
            final JSONObject json = root.getJSONObject(key);
            return new Size(json.getLong("interval"), json.getInt("type"),
                    json.getInt("width"), json.getInt("height"));
        } catch (final Exception ignored) {}
        return null;
    }

    // Returns "" after the main-thread task has run and the caller has waited for it. It refuses
    // while output or motion detection is active, or unless both UVC cameras are open.
    public final String checkDualCameraReady() {
        if (hasRtmpOutput() || motionActive || motionDetection.isDetecting()) {
            return getString(com.gallalio.android.usbdualcamerapro.R.string.stop_recording);
        }
        if (primaryCamera != null && secondaryCamera != null) {
            final FutureTask<Object> tsk = new FutureTask<>(new CameraServiceTask(this, 11), null);
            runOnMainThread(tsk);
            try {
                tsk.get();
            } catch (final Exception ignored) {}
        } else {
            return getString(com.gallalio.android.usbdualcamerapro.R.string.server_requires_dual_cameraa);
        }
        return "";
    }

    // A combined camera takes precedence. Otherwise this returns a comma-separated list of the
    // open cameras, for example "A, B", or "" when none is open. A camera whose device lookup
    // throws is left out.
    public final String getDeviceNames() {
        if (superCamera != null) return getDeviceName(superCamera.getDevice());
        final StringBuilder builder = new StringBuilder(256);
        final UVCCamera[] cams = new UVCCamera[]{primaryCamera, secondaryCamera};
        for (int i = 0, length = cams.length; i < length; ++i) {
            final UVCCamera cam = cams[i];
            if (cam != null) {
                try {
                    final UsbDevice dev = cam.getDevice();
                    if (!TextUtils.isEmpty(builder))
                        builder.append(", ");
                    builder.append(getDeviceName(dev));
                } catch (final Exception ignored) {}
            }
        }
        return builder.toString();
    }

    // Returns true only when firstStatus started. The state of the second writer in the dual-file
    // path is not checked.
    public final boolean startRecording(final boolean withAudio) {
        final int videoWidth = getVideoWidth();
        final int videoHeight = getVideoHeight();
        if (primaryCamera != null) drawOverlay(encoder2, camera1Name, videoWidth, videoHeight, 1.0f);
        // && binds tighter than ||, so this draws when only the secondary camera is open, or
        // whenever a second writer exists.
        if (secondaryCamera != null && primaryCamera == null || dualCamera != null)
            drawOverlay(encoder3, camera2Name, videoWidth, videoHeight, 1.0f);
        final Date dt = new Date();
        String f = fileNameFormat.format(dt);
        final boolean write = withAudio;
        if (dualCamera != null && secondaryCamera != null && primaryCamera != null) {
            // With two writers each camera gets its own file. Both share one timestamp and end in
            // .L and .R, or in the sanitized camera names. The fields this.videoWidth and
            // this.videoHeight fill the same two argument slots that take the second input's
            // sample rate and channel count below.
            startWriter(firstStatus, addDeviceNameToFilename ? f + "."
                    + AppUtils.sanitize(camera1Name) : f + ".L", write, videoWidth, videoHeight, this.videoWidth,
                    this.videoHeight, null);
            f = addDeviceNameToFilename ? f + "."
                    + AppUtils.sanitize(camera2Name) : f + ".R";
            if (secondAudioInput != null) {
                startWriter(dualCamera, f, write, videoWidth, videoHeight,
                        secondAudioInput.getSampleRate(), secondAudioInput.getChannelCount(),
                        null);
            } else {
                startWriter(dualCamera, f, write, videoWidth,
                        videoHeight, this.videoWidth, this.videoHeight, null);
            }
        } else {
            final EGLContext eglContext;
            if (addDeviceNameToFilename) {
                if (isDualCamera()) {
                    f += "." + AppUtils.sanitize(camera1Name + "." + camera2Name);
                } else if (primaryCamera != null) {
                    f += "." + AppUtils.sanitize(camera1Name);
                } else if (secondaryCamera != null) {
                    f += "." + AppUtils.sanitize(camera2Name);
                }
            }
            int targetWidth, targetHeight;
            // One writer records both cameras as one frame. For 1280x720 sources, layout 0 gives
            // 2560x720, layout 1 gives 1280x1440, and any other layout keeps 1280x720.
            if (isDualCamera()) {
                // Both frames are placed side by side or one above the other
                switch (DisplayModes.toLayout(displayMode)) {
                    case 0:
                        targetWidth = videoWidth * 2;
                        targetHeight = videoHeight;
                        break;
                    case 1:
                        targetWidth = videoWidth;
                        targetHeight = videoHeight * 2;
                        break;
                    default:
                        targetWidth = videoWidth;
                        targetHeight = videoHeight;
                        break;
                }
                drawOverlay(encoder1, name3, videoWidth, videoHeight, 1.0f);
            } else {
                targetWidth = videoWidth;
                targetHeight = videoHeight;
            }
            // Null when the legacy API preference is set or the renderer could not be created. The
            // writer then gets no shared context.
            eglContext = getEglContext(targetWidth, targetHeight);
            startWriter(firstStatus, f, write, targetWidth, targetHeight,
                    this.videoWidth, this.videoHeight, eglContext);
        }
        if (firstStatus.started) return true;
        // Picks the message by whether the requested size can be recorded. Only the size failure
        // also broadcasts status 25.
        if (canRecordResolution()) {
            showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.record_error));
        } else {
            showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.record_error_resolution_too_big));
            sendStatusBroadcast(25, -1);
        }
        return false;
    }

    // Device id 0 is used when both USB inputs exist, and a single input's own id otherwise.
    // Returns null when neither exists, without calling selectAudioSource.
    public final AudioConfig getAudioConfig() {
        final USBAudio audio1 = usbAudio;
        final USBAudio audio2 = secondAudioInput;
        if (audio1 != null && audio2 != null) {
            selectAudioSource();
            return new AudioConfig(0, videoWidth, videoHeight);
        } else if (audio1 != null) {
            selectAudioSource();
            return new AudioConfig(audio1.getDeviceId(), videoWidth, videoHeight);
        } else if (audio2 != null) {
            selectAudioSource();
            return new AudioConfig(audio2.getDeviceId(), videoWidth, videoHeight);
        }
        return null;
    }

    public final void onDeviceAttached(final UsbDevice dev) {
        executeTask(new androidx.fragment.app.c_2(this, 7, dev));
    }

    // Mixes secondary audio into videoFrame in place. audioBytes is the byte count of this block.
    // The native mixer gets half of it, so 4096 bytes gives 2048.
    public final void mixAudio(final ByteBuffer videoFrame, final int audioBytes) {
        // Runs only while a stream, the first writer or the second writer still takes audio.
        // Otherwise the mix sources are shut down and nothing is mixed.
        if (!recorder.isStreamingAudio() && !firstStatus.isAudioActive()) {
            final AVWriter second = dualCamera;
            if (second == null || !second.isAudioActive()) {
                // Nothing consumes audio any more: release the mixing sources
                if (audioRecord2 != null) {
                    try {
                        audioRecord2.stop();
                    } catch (final Exception ignored) {
                    } finally {
                        audioRecord2.release();
                        audioRecord2 = null;
                        Log.d("Audio", "stop audioRecordMix !");
                    }
                }
                if (audioRecordMix != null) {
                    // The output-capture record is only stopped, not released. It is restarted
                    // further down once audio is consumed again.
                    synchronized (audioLock) {
                        if (audioRecordMix != null
                                && audioRecordMix.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                            audioRecordMix.stop();
                            Log.d("AudioMix", "stop capture Audio Output");
                        }
                        return;
                    }
                }
                return;
            }
        }
        final USBAudio audio1 = usbAudio;
        final USBAudio audio2 = secondAudioInput;
        // Once audioMixFailed is set, this method never retries the USB mix.
        if ((audio1 != null || audio2 != null) && audioMixRunning && !audioMixFailed) {
            // The call that creates the record mixes nothing. Mixing starts on the next block.
            if (audioRecord2 == null) {
                try {
                    selectAudioSource();
                    startAudioRecord(videoWidth, videoHeight, audioBytes);
                } catch (final Exception ex) {
                    audioMixFailed = true;
                    showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.mix_with_usb_audio_failed) + "\n" + ex.getLocalizedMessage());
                }
            } else {
                // The buffer is grown to twice the request so small increases do not reallocate
                // each block. Both sources share it, and each read overwrites it after the
                // previous data has been mixed.
                if (audioBuffer2 == null || audioBuffer2.capacity() < audioBytes) audioBuffer2 = ByteBuffer.allocateDirect(audioBytes * 2);
                audioBuffer2.position(0);
                audioRecord2.read(audioBuffer2, audioBytes);
                USBAudio.nativePcmMixTrack(videoFrame, audioGainLeft, audioBuffer2, audioGainOut, audioBytes >> 1);
            }
        }
        if (audioEnabled2 && !cameraPaused) {
            synchronized (audioLock) {
                if (audioRecordMix == null) {
                    if (mediaProjection != null) {
                        try {
                            selectAudioSource();
                            audioRecordMix = createPlaybackRecord(mediaProjection, videoWidth, videoHeight, audioBytes);
                        } catch (final Exception ex) {
                            // A failure sets cameraPaused, which also gates this block, so
                            // creation is not retried on every frame.
                            cameraPaused = true;
                            showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.mix_with_output_failed) + "\n" + ex.getLocalizedMessage());
                        }
                    }
                } else {
                    if (audioRecordMix.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecordMix.startRecording();
                    }
                    if (audioBuffer2 == null || audioBuffer2.capacity() < audioBytes) audioBuffer2 = ByteBuffer.allocateDirect(audioBytes * 2);
                    audioBuffer2.position(0);
                    audioRecordMix.read(audioBuffer2, audioBytes);
                    // audioGainLeft is passed here only when the USB mix above did not run. It is
                    // therefore applied at most once per block.
                    final float f = audioRecord2 == null ? audioGainLeft : 1.0f;
                    USBAudio.nativePcmMixTrack(videoFrame, f, audioBuffer2, audioGainOutAlt, audioBytes >> 1);
                }
            }
        }
    }

    // Returns null for a null device, for a device that is not registered, or when the lookup or
    // cast throws.
    public final StreamProfile getCameraHandler(final UsbDevice device) {
        if (device != null) {
            try {
                return (StreamProfile) cameraManager2.devices.get(device);
            } catch (final Exception ignored) {
                return null;
            }
        }
        return null;
    }

    // Feeds one raw frame to every encoder that has a consumer. The frame is uploaded to a GL
    // surface at most once and shared by all surface-based encoders. That surface is returned, or
    // null when none was drawn or there are no clients.
    public final EGLSurface renderFrame(final ByteBuffer byteBuffer, final int frameWidth, final int frameHeight) {
        EGLSurface outputSurface = null;
        if (recorder.hasClients()) {
            // Software H.264 encoding is skipped only for a single camera already delivering H.264
            // with passthrough on.
            if ((!h264Passthrough || primaryCamera != null && secondaryCamera != null || cameraMode != UVCCamera.FRAME_FORMAT_H264)
                    && recorder.needsH264()) {
                final MjpegServer server = recorder;
                final com.gallalio.android.OpenH264.Encoder softEncoder = server.h264Encoder;
                final FlvPublisher flvPublisher = server.flvPublisher;
                final CopyOnWriteArrayList publishers = server.rtmpPublishers;
                final VideoEncoder hwEncoder = server.h264HwEncoder;
                // Restart the encoder when the frame size changes
                if (server.useHwH264) {
                    if (!hwEncoder.isStarted()) {
                        server.startH264Encoder(frameWidth, frameHeight);
                        server.encodedWidth = frameWidth;
                        server.encodedHeight = frameHeight;
                    } else if (server.encodedWidth != frameWidth || server.encodedHeight != frameHeight) {
                        hwEncoder.stop();
                        // After a restart each RTMP publisher must resend its codec config and
                        // wait for a new key frame. The FLV state is cleared for the same reason.
                        for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) publishers) {
                            publisher.videoConfigSent = false;
                            publisher.keyFrameSent = false;
                        }
                        flvPublisher.reset();
                        server.startH264Encoder(frameWidth, frameHeight);
                        server.encodedWidth = frameWidth;
                        server.encodedHeight = frameHeight;
                    }
                } else if (softEncoder.nativeHandle != 0L) {
                    if (server.encodedWidth != frameWidth || server.encodedHeight != frameHeight) {
                        softEncoder.release();
                        for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) publishers) {
                            publisher.videoConfigSent = false;
                            publisher.keyFrameSent = false;
                        }
                        flvPublisher.reset();
                        server.startH264Encoder(frameWidth, frameHeight);
                        server.encodedWidth = frameWidth;
                        server.encodedHeight = frameHeight;
                    }
                } else {
                    server.startH264Encoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                }
                final MjpegServer current = recorder;
                final NetworkUtils hwRenderer;
                // The surface path is used only when the hardware encoder's renderer is GL-ready.
                // Otherwise the raw buffer is encoded.
                if (current.useHwH264 && (hwRenderer = current.h264HwEncoder.renderer) != null && hwRenderer.glReady) {
                    final NetworkUtils renderer = eglRenderer;
                    if (renderer != null) {
                        outputSurface = renderer.uploadFrame(byteBuffer, frameWidth, frameHeight);
                        final MjpegServer target = recorder;
                        if (target.useHwH264) {
                            target.h264HwEncoder.encodeSurface(outputSurface, frameWidth, frameHeight);
                        }
                        if (target.flvClients.isEmpty()) {
                            target.flvPublisher.reset();
                        }
                    }
                } else {
                    final com.gallalio.android.OpenH264.Encoder encoder = current.h264Encoder;
                    // The buffer position is rewound before every raw consumer because an earlier
                    // consumer may have advanced it.
                    byteBuffer.position(0);
                    if (current.useHwH264) {
                        current.h264HwEncoder.encodeFrame(byteBuffer, frameWidth, frameHeight);
                    } else {
                        final ByteBuffer encoded = encoder.encode(byteBuffer, frameWidth, frameHeight);
                        if (encoded != null) {
                            final boolean keyFrame = encoder.isKeyFrame();
                            final ByteBuffer config;
                            // Codec config is attached only to key frames. Other frames pass a
                            // config length of 0.
                            if (keyFrame) {
                                config = encoder.getCodecConfig();
                            } else {
                                config = null;
                            }
                            current.sendH264Frame(encoded, encoded.remaining(), config, config == null ? 0 : config.remaining(), keyFrame,
                                    frameWidth, frameHeight, RTMPPublisher.nativeMicroTime());
                        }
                    }
                    if (current.flvClients.isEmpty()) {
                        current.flvPublisher.reset();
                    }
                }
            }
            if ((!h265Passthrough || primaryCamera != null && secondaryCamera != null || !UVCCamera.isH265Format(cameraMode))
                    && recorder.needsH265()) {
                final MjpegServer server = recorder;
                final VideoEncoder hevcEncoder = server.h265Encoder;
                if (!hevcEncoder.isStarted()) {
                    server.startH265Encoder(frameWidth, frameHeight);
                    // The H.264, H.265 and aux encoders share encodedWidth and encodedHeight, so a
                    // restart by one updates the size that the others compare against.
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                } else if (server.encodedWidth != frameWidth || server.encodedHeight != frameHeight) {
                    hevcEncoder.stop();
                    for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) server.rtmpPublishers) {
                        publisher.videoConfigSent = false;
                        publisher.keyFrameSent = false;
                    }
                    server.flvPublisher.reset();
                    server.startH265Encoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                }
                final MjpegServer current = recorder;
                final NetworkUtils hevcRenderer = current.h265Encoder.renderer;
                if (hevcRenderer != null && hevcRenderer.glReady) {
                    final NetworkUtils renderer = eglRenderer;
                    if (renderer != null) {
                        // Reuses the surface uploaded for H.264 rather than uploading the frame
                        // again.
                        if (outputSurface == null) {
                            outputSurface = renderer.uploadFrame(byteBuffer, frameWidth, frameHeight);
                        }
                        final MjpegServer target = recorder;
                        target.h265Encoder.encodeSurface(outputSurface, frameWidth, frameHeight);
                        if (target.flvClients.isEmpty()) {
                            target.flvPublisher.reset();
                        }
                    }
                } else {
                    byteBuffer.position(0);
                    current.h265Encoder.encodeFrame(byteBuffer, frameWidth, frameHeight);
                    if (current.flvClients.isEmpty()) {
                        current.flvPublisher.reset();
                    }
                }
            }
            if (recorder.needsAuxStream()) {
                final MjpegServer server = recorder;
                final VideoEncoder auxEncoder = server.auxEncoder;
                if (!auxEncoder.isStarted()) {
                    server.startAuxEncoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                } else if (server.encodedWidth != frameWidth || server.encodedHeight != frameHeight) {
                    auxEncoder.stop();
                    for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) server.rtmpPublishers) {
                        publisher.videoConfigSent = false;
                        publisher.keyFrameSent = false;
                    }
                    server.flvPublisher.reset();
                    server.startAuxEncoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                }
                final MjpegServer current = recorder;
                final NetworkUtils auxRenderer = current.auxEncoder.renderer;
                if (auxRenderer != null && auxRenderer.glReady) {
                    final NetworkUtils renderer = eglRenderer;
                    if (renderer != null) {
                        if (outputSurface == null) {
                            outputSurface = renderer.uploadFrame(byteBuffer, frameWidth, frameHeight);
                        }
                        final MjpegServer target = recorder;
                        target.auxEncoder.encodeSurface(outputSurface, frameWidth, frameHeight);
                        if (target.flvClients.isEmpty()) {
                            target.flvPublisher.reset();
                        }
                    }
                } else {
                    byteBuffer.position(0);
                    current.auxEncoder.encodeFrame(byteBuffer, frameWidth, frameHeight);
                    if (current.flvClients.isEmpty()) {
                        current.flvPublisher.reset();
                    }
                }
            }
            if ((!canPassThroughJpeg() || forceJpegEncode || cameraMode != UVCCamera.FRAME_FORMAT_MJPEG) && recorder.needsJpeg()) {
                final MjpegServer server = recorder;
                byteBuffer.position(0);
                // Only one JPEG conversion is pending at a time
                if (!server.jpegBusy) {
                    server.jpegBusy = true;
                    // Two bytes per pixel of headroom for the JPEG output. A 640x480 frame
                    // reserves 614400 bytes, and the buffer is replaced only when it is too small.
                    // The frame is encoded at quality 75.
                    final int jpegCapacity = frameWidth * frameHeight * 2;
                    final ByteBuffer jpegBuffer = server.jpegBuffer;
                    if (jpegBuffer == null || jpegBuffer.capacity() < jpegCapacity) {
                        server.jpegBuffer = ByteBuffer.allocateDirect(jpegCapacity);
                    }
                    server.jpegSize = UVCCamera.nativeI420ToJpeg(byteBuffer, server.jpegBuffer, frameWidth, frameHeight, 75);
                    server.jpegExecutor.execute(server.jpegTask);
                }
            }
            return outputSurface;
        }
        // With no clients left, every encoder is stopped so none keeps running idle.
        recorder.stopH264();
        recorder.stopH265();
        final VideoEncoder auxEncoder = recorder.auxEncoder;
        if (auxEncoder.isStarted()) {
            auxEncoder.stop();
        }
        return null;
    }

    // Creates the shared renderer lazily and keeps it. The legacy preference only matters before
    // creation. A failed creation returns null and is tried again on the next call.
    public final EGLContext getEglContext(final int videoWidth, final int videoHeight) {
        if (eglRenderer == null) {
            if (prefs.getBoolean("hw_use_legacy_api", false)) return null;
            try {
                eglRenderer = new NetworkUtils(null, null, videoWidth, videoHeight);
            } catch (final Exception ignored) {}
        }
        if (eglRenderer != null) {
            return eglRenderer.eglContext;
        }
        return null;
    }

    // Writes the frame to the active recording, then serves at most one queued snapshot per call.
    public final void saveSnapshot(final ByteBuffer source, final EGLSurface eglSurface,
                                   final int sWidth, final int sHeight) {
        if (firstStatus.isVideoActive()) {
            final AVWriter avWriter = firstStatus;
            final StreamEncoder stream = avWriter.stream;
            final NetworkUtils renderer = stream.renderer;
            if (renderer != null && renderer.glReady && eglSurface != null) {
                // Locks the stream so release cannot happen between the check and the draw.
                synchronized (stream) {
                    if (!stream.released) {
                        if (stream.running && !stream.paused) {
                            final long presentationTime = stream.toPresentationTime(Clock.now());
                            final NetworkUtils current = stream.renderer;
                            if (current != null && current.glReady) {
                                current.drawFrame(eglSurface, sWidth, sHeight, presentationTime);
                            }
                        }
                        // Signalled whenever the stream is not released, even while it is paused
                        // or not running.
                        stream.frameAvailable();
                    }
                }
            } else {
                avWriter.writeVideo(source, sWidth, sHeight);
            }
        }
        // The emptiness check runs outside the lock, and the removal inside it. Only one snapshot
        // is taken per frame.
        if (!firstSaveQueue.isEmpty()) {
            synchronized (firstSaveQueue) {
                final SnapshotWriter writer = firstSaveQueue.remove();
                if (writer.writeJpeg(source, sWidth, sHeight)) {
                    // Scan entries are batched until the queue drains. The whole batch then goes
                    // to ImageSaveTask as one array and the list is cleared.
                    if (gpsEnabled && !writer.shouldScan) {
                        if (writer.uri != null) listeners.add(new MediaScanEntry(getApplicationContext(), writer.uri, writer.file));
                        if (firstSaveQueue.isEmpty()) {
                            final MediaScanEntry[] mediaScanEntries = new MediaScanEntry[listeners.size()];
                            listeners.toArray(mediaScanEntries);
                            listeners.clear();
                            final ImageSaveTask saveTask = new ImageSaveTask(this);
                            saveTask.execute(mediaScanEntries);
                        }
                    }
                } else {
                    // The failed request has already been removed and is not retried.
                    showToast(0, this, getString(com.gallalio.android.usbdualcamerapro.R.string.snapshot_error));
                }
            }
        }
    }
}
