package com.gallalio.android.usbdualcamera;

import app.ui.c_2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseIntArray;

import c0.a0_2;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbdualcamerapro.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import component.ServiceComponent;

import listener.EventListener;

import org.json.JSONObject;

import overlay.WatermarkOverlay;

import toast.ToastUtils;

import usbaudio.UsbAudioFormat;

import app.ui.handlers.AppUtils;
import handlers.BatteryReceiver;
import app.ui.handlers.CameraEntry;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.FrameBuffer;
import app.ui.handlers.GpsLocationListener;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.MjpegServer;
import app.ui.handlers.Resolution;
import app.ui.handlers.ServiceCallbacks;
import app.ui.handlers.ServiceHolder;

@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, EventListener {

    public UVCCamera primaryCamera, secondaryCamera;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public ImageReader imageReader;
    public CameraCaptureSession captureSession;
    public RendererHolder rendererHolder;
    public SharedPreferences prefs;
    public WatermarkOverlay overlayRenderer;
    public Handler mainHandler, cameraHandler;
    public HandlerThread handlerThread;
    public AudioTrack audioTrack;
    public AudioDeviceInfo audioDeviceInfo;
    public ByteBuffer extraBuffer;
    public ByteBuffer frameBuffer;
    public MjpegServer recorder;
    public ServiceComponent serviceComponent;
    // Math.max keeps the id at 1359 or above, so it is never zero or negative; any negative hash
    // code yields 1359.
    public final int notificationId = Math.max(hashCode(), 1359);
    public int mixFrameCount, videoWidth, videoHeight, bitrate, audioChannels, audioSampleRate;
    // These defaults match the fallbacks in loadOutputSettings: pip_position 3, pip_quality 0,
    // pip_size 66, pip_padding 16.
    public int displayMode = 3, pipPosition = 3, pipQuality = 0, pipSize = 66, bufferCount = 16;
    public final Object lock = new Object();
    public SuperCamera superCamera;
    public WeakReference contextRef;
    public long lastRecordSize = 0L;
    public long recordSize = 0L;
    public USBAudio usbAudio, secondAudioInput;
    public boolean audioEnabled = true;
    // These flags are volatile because more than one thread reads and writes them.
    public volatile boolean destroying = false, audioMixRunning = true, audioMixFailed = false, audioEnabled2 = true, cameraPaused = false;
    public volatile boolean pendingStop;
    public volatile float zoomLevel;
    public BatteryReceiver batteryReceiver;
    public boolean exifLocation = false;
    public boolean autoRestart, audioReady, dualCameraActive, previewStarted;
    public int margin, backgroundColor, osdSize, textPosition;
    public StaticLayout bottomTextLayout, primaryLayout;
    public LocationManager locationManager;
    public boolean encodeStarted = false, rtmpStarted = false;
    public boolean dispFps = true, displayBattery = true, displayDevName = false, displayGpsLocation = false, audioMixEnabled = false;
    public int animateLongText = 0;
    public String customText = "";
    public final TextPaint textPaint = new TextPaint();
    public final GpsLocationListener locationListener = new GpsLocationListener(this);

    public SimpleDateFormat dateFormat;

    public static final SparseIntArray sparseIntArrayDefault = new SparseIntArray();
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    public Uri outputUri;
    public static final c_2 SIZE_COMPARATOR = new c_2(7);
    public WeakReference lastWeakRef = null;
    public final MotionDetection motionDetection;
    public final CameraServiceTask motionRunnable;

    public boolean motionActive;

    public final boolean[] flipVertical;
    public final boolean[] flipHorizontal;
    public long lastFrameTime;
    public long lastRecordTime;

    public final FrameBuffer encoder1;
    public final FrameBuffer encoder2;
    public final FrameBuffer encoder3;

    public final ArrayList availableCameras;
    public final Object cameraLock;

    public final CameraServiceTask statusTask;

    public final ServiceCallbacks deviceCallback;

    public final ServiceCallbacks deviceHandler;

    public final ImageAvailableListener imageAvailableListener;

    public final Object audioLock;

    // True when either audio input is a USB device other than both cameras.
    public final boolean hasUsbAudio() {
        return isExternalAudio(usbAudio) || isExternalAudio(secondAudioInput);
    }

    // With both inputs, this returns the rate/channel pairs they share, or the secondary's own
    // pairs when they share none. Rates above 48000 Hz are dropped. Example: secondary offers
    // 44100/2, 48000/2 and 96000/2, and primary offers 48000/2; the result is [48000/2]. If either
    // input reports null formats, the list is empty.
    public final ArrayList getCommonAudioFormats() {
        USBAudio primary = usbAudio, secondary = secondAudioInput;
        ArrayList formats = new ArrayList();
        if (primary != null && secondary != null) {
            UsbAudioFormat[] primaryFormats = primary.getFormats();
            UsbAudioFormat[] secondaryFormats = secondary.getFormats();
            if (primaryFormats == null || secondaryFormats == null) {
                return formats;
            }
            for (UsbAudioFormat fallbackFormat : secondaryFormats) {
                for (int rate : fallbackFormat.sampleRates) {
                    if (rate <= 48000) {
                        formats.add(new Resolution(0, rate, fallbackFormat.channelCount));
                    }
                }
            }

            // keep only the rate/channel pairs both inputs support
            ArrayList common = new ArrayList();
            for (UsbAudioFormat primaryFormat : primaryFormats) {
                for (int rate : primaryFormat.sampleRates) {
                    for (Object candidate : formats) {
                        // Each match adds an entry, so a pair listed more than once by the
                        // secondary input is added more than once.
                        if (((Resolution) candidate).sampleRate == rate && ((Resolution) candidate).channelCount == primaryFormat.channelCount && rate <= 48000) {
                            common.add(new Resolution(0, rate, primaryFormat.channelCount));
                        }
                    }
                }
            }
            // An empty intersection falls back to the secondary list, not to an empty result.
            return common.isEmpty() ? formats : common;
        } else if (primary != null) {
            addAudioFormats(formats, primary.getFormats());
        } else if (secondary != null) {
            addAudioFormats(formats, secondary.getFormats());
        }
        return formats;
    }

    // The buffer is rewound to 0 before the native blends read it. The watermark is blended before
    // the text overlay, so the text lands on top.
    public final void blendOverlay(ByteBuffer buffer, int width, int height, FrameBuffer overlay) {
        buffer.position(0);

        WatermarkOverlay overlayLoader = overlayRenderer;
        if (overlayLoader.handler != null && !overlayLoader.busy && overlayLoader.source != null) {
            long now = System.currentTimeMillis();
            // Overlay refreshes are posted at most once per 30 ms, about 33 per second, and only
            // while the loader is not busy.
            if (now - overlayLoader.lastUpdateTime >= 30L) {
                overlayLoader.lastUpdateTime = now;
                overlayLoader.handler.post(overlayLoader.updateRunnable);
            }
        }

        if (overlayLoader.overlayBuffer != null && overlayLoader.alphaBuffer != null) {
            // The null check is repeated under the lock because the loader can clear or swap its
            // buffers between the outer check and the blend.
            synchronized (overlayLoader) {
                if (overlayLoader.overlayBuffer != null && overlayLoader.alphaBuffer != null) {
                    UVCCamera.nativeI420Blend(buffer, width, height, overlayLoader.overlayBuffer, overlayLoader.alphaBuffer, overlayLoader.overlayWidth, overlayLoader.overlayHeight, overlayLoader.position, overlayLoader.padding);
                }
            }
        }

        // Position and margin are read once, before the lock, so one blend uses a single
        // consistent pair.
        final int position = textPosition;
        final int marginSize = margin;
        synchronized (overlay) {
            if (overlay.overlayBuffer != null && overlay.alphaBuffer != null) {
                Decoder.nativeI420Blend(buffer, width, height, overlay.overlayBuffer, overlay.alphaBuffer, overlay.overlayWidth, overlay.overlayHeight, position, marginSize);
            }
        }
    }

    // Saved settings are a JSON object keyed by device key. An unreadable JSON string or a missing
    // key leaves the current flags unchanged. The split camera uses only slot 0.
    public final void loadFrameSettings() {
        final String prefName = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings";
        String json = prefs.getString(prefName, "");
        if (!TextUtils.isEmpty(json)) {
            if (superCamera != null) {
                String devKey = getDeviceKey(superCamera.getDevice());
                if (devKey != null) {
                    try {
                        JSONObject settingsObj = new JSONObject(json);
                        if (settingsObj.has(devKey)) {
                            JSONObject devObj = settingsObj.getJSONObject(devKey);
                            final String hKey = "view_flip_horizontal_0";
                            flipHorizontal[0] = devObj.optBoolean(hKey, false);
                            final String vKey = "view_flip_vertical_0";
                            flipVertical[0] = devObj.optBoolean(vKey, false);
                            final String rotateKey = "view_rotate_type";
                            int rotate = devObj.optInt(rotateKey, 0);
                            superCamera.setFlip(flipHorizontal[0], flipVertical[0]);
                            superCamera.setRotation(rotate);
                        }
                    } catch (Exception e) {}
                }
            } else {
                // Both slots are reset to unflipped first, so a camera with no saved entry ends up
                // unflipped. The rotate key has no slot suffix.
                UVCCamera[] cameras = new UVCCamera[]{primaryCamera, secondaryCamera};
                final int numCameras = 2;
                for (int i = 0; i < numCameras; i++) {
                    flipHorizontal[i] = false;
                    flipVertical[i] = false;
                    UVCCamera camera = cameras[i];
                    if (camera != null) {
                        String keyStr = getDeviceKey(camera.getDevice());
                        if (keyStr != null) {
                            try {
                                JSONObject settingsObj = new JSONObject(json);
                                if (settingsObj.has(keyStr)) {
                                    JSONObject deviceObj = settingsObj.getJSONObject(keyStr);
                                    final String hKeyBase = "view_flip_horizontal_";
                                    boolean hFlip = deviceObj.optBoolean(hKeyBase + i, false);
                                    flipHorizontal[i] = hFlip;
                                    final String vKeyBase = "view_flip_vertical_";
                                    boolean vFlip = deviceObj.optBoolean(vKeyBase + i, false);
                                    flipVertical[i] = vFlip;
                                    final String rotateTypeKey = "view_rotate_type";
                                    int rotateType = deviceObj.optInt(rotateTypeKey, 0);
                                    camera.setFlip(hFlip, vFlip);
                                    camera.setRotation(rotateType);
                                    // This passes true whenever any rotation or flip is set for
                                    // this camera.
                                    loadBypassSettings(rotateType != 0 || hFlip || vFlip);
                                }
                            } catch (Exception e5) {}
                        }
                    }
                }
            }
        }
    }

    public final void scheduleFrameUpdate() {
        CameraServiceTask task = new CameraServiceTask(this, 12);
        runOnMainThread(task);
    }

    // video_output values 0, 1 and 2 map to displayMode 1, 2 and 3; any other value keeps the
    // previous mode. pip_padding is stored in bufferCount.
    public final void loadOutputSettings() {
        final int oldDisplayMode = displayMode;
        final String videoOutputKey = "video_output";
        int outputMode = AppUtils.parseIntOrDefault(0, prefs.getString(videoOutputKey, "0"));
        switch (outputMode) {
            case 0:
                displayMode = 1;
                break;
            case 1:
                displayMode = 2;
                break;
            case 2:
                displayMode = 3;
                break;
        }
        final String pipPositionKey = "pip_position";
        pipPosition = AppUtils.parseIntOrDefault(3, prefs.getString(pipPositionKey, "3"));
        final String pipQualityKey = "pip_quality";
        pipQuality = AppUtils.parseIntOrDefault(0, prefs.getString(pipQualityKey, "0"));
        final String pipSizeKey = "pip_size";
        pipSize = prefs.getInt(pipSizeKey, 66);
        final String bufferCountKey = "pip_padding";
        bufferCount = prefs.getInt(bufferCountKey, 16);
        // Nothing is rebuilt unless the display mode actually changed.
        if (oldDisplayMode == displayMode) return;
        synchronized (lock) {
            // The frame buffer is dropped under the same lock its users take, so no frame is
            // written into a buffer sized for the old layout.
            frameBuffer = null;
        }
        if (isDualCamera()) {
            applyResolution(audioChannels, audioSampleRate);
            resumeStreaming();
            reloadWatermark();
        }
    }

    // A manual toggle is refused while motion detection is running or armed.
    public final void toggleMotionRecording() {
        if (!(motionDetection.isRunning() || motionActive)) {
            if (isRecording()) stopCapture(false);
            else startCapture(false);
        } else {
            showToast(1, this, getString(R.string.record_disabled_by_motion));
        }
    }

    public final boolean isRecordingActive() {
        return recorder.isRecording() || motionDetection.isRunning();
    }

    public final void loadDisplaySettings() {
        final String timestampKey = "display_timestamp";
        dispFps = prefs.getBoolean(timestampKey, false);
        final String devNameKey = "display_dev_name";
        displayDevName = prefs.getBoolean(devNameKey, false);
        final String batteryKey = "display_battery_info";
        displayBattery = prefs.getBoolean(batteryKey, false);
        final String gpsLocationKey = "display_gps_location";
        // The GPS overlay stays off unless fine location permission is granted, whatever the
        // preference says.
        displayGpsLocation = prefs.getBoolean(gpsLocationKey, false) && c0.c_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final String textCustomKey = "text_custom";
        customText = prefs.getString(textCustomKey, "");
        final String showTextCustomKey = "show_text_custom";
        // audioMixEnabled holds the custom-text flag here. It is true only when the preference is
        // on and the text is not empty.
        audioMixEnabled = prefs.getBoolean(showTextCustomKey, true) && !TextUtils.isEmpty(customText);
        final String animateLongTextKey = "animate_long_text";
        animateLongText = AppUtils.parseIntOrDefault(0, prefs.getString(animateLongTextKey, "0"));

        // Scroll offsets restart at 0 because the overlay text may have changed.
        encoder1.scrollOffset = encoder2.scrollOffset = encoder3.scrollOffset = 0;
        if (displayBattery) {
            // The receiver is registered only once. It is unregistered and cleared when the
            // battery display is turned off.
            if (batteryReceiver == null) {
                batteryReceiver = new BatteryReceiver(this, 1);
                final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(batteryReceiver, intentFilter);
            }
        } else {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
            batteryReceiver = null;
        }

        if (displayGpsLocation) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            final String dtFormatKey = "custom_dt_format";
            String dtFormatStr = prefs.getString(dtFormatKey, "yyyy-MM-dd E HH:mm:ss");
            if (TextUtils.isEmpty(dtFormatStr)) {
                dtFormatStr = "yyyy-MM-dd E HH:mm:ss";
            }
            // SimpleDateFormat throws on an invalid pattern; the catch falls back to the default
            // pattern.
            dateFormat = new SimpleDateFormat(dtFormatStr,
                    getResources().getConfiguration().locale);
        } catch (Exception ignored) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss",
                    getResources().getConfiguration().locale);
        }

        if (hasOverlayText()) {
            Typeface typeface = Typeface.DEFAULT;
            final String fontStyleKey = "font_style";
            int styleInt = AppUtils.parseIntOrDefault(0, prefs.getString(fontStyleKey, "0"));
            final File fontFile = VideoOverlayFragment.getFontFile(this);
            if (fontFile == null) {
                try {
                    typeface = Typeface.create(prefs.getString("text_font", VideoOverlayFragment.DEFAULT_FONT), styleInt);
                } catch (Exception ignored) {}
            } else {
                // Fallback order: custom font with the chosen style, then custom font without
                // style, then the default font with style. Typeface.DEFAULT remains if all of them
                // fail.
                try {
                    typeface = Typeface.create(Typeface.createFromFile(fontFile), styleInt);
                } catch (Exception e1) {
                    try {
                        typeface = Typeface.createFromFile(fontFile);
                    } catch (Exception e2) {
                        try {
                            typeface = Typeface.create(VideoOverlayFragment.DEFAULT_FONT, styleInt);
                        } catch (Exception ignored) {}
                    }
                }
            }
            final String textColorKey = "text_color";
            // -1 is 0xFFFFFFFF, opaque white. The background default of 0 is fully transparent.
            int textColor = prefs.getInt(textColorKey, -1);
            final String bgColorKey = "background_color";
            backgroundColor = prefs.getInt(bgColorKey, 0);
            final String osdPaddingKey = "osd_padding_int";
            margin = prefs.getInt(osdPaddingKey, 1);
            final String osdSizeKey = "osd_size_int";
            osdSize = prefs.getInt(osdSizeKey, 100);
            final String textPosKey = "text_position";
            textPosition = AppUtils.parseIntOrDefault(0, prefs.getString(textPosKey, "0"));
            textPaint.setTypeface(typeface);
            textPaint.setColor(textColor);
            textPaint.setAntiAlias(true);
        }
        // Cached layouts are cleared so they are rebuilt with the new paint and text.
        primaryLayout = null;
        bottomTextLayout = null;
        final String speedUnitKey = "speed_unit";
        // audioEnabled is true only for speed_unit "0".
        audioEnabled = prefs.getString(speedUnitKey, "0").equals("0");

        // Without a camera, the watermark and GPS steps are skipped.
        if (!hasCamera()) return;
        reloadWatermark();
        if (displayGpsLocation) {
            startGpsLocation();
        } else if (!exifLocation && locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public final void stopSegment() {
        // This does nothing when no segment is active.
        if (!recorder.active) return;
        recorder.stop();
        sendStatusBroadcast(12, -1);
    }

    public final String getAudioDeviceNames() {
        final USBAudio audio1 = usbAudio, audio2 = secondAudioInput;
        final UsbDevice dev1 = audio1 != null ? audio1.getDevice() : null;
        final UsbDevice dev2 = audio2 != null ? audio2.getDevice() : null;
        if (dev1 == null || dev2 == null) {
            if (dev1 != null) return getDeviceKey(dev1);
            return dev2 != null ? getDeviceKey(dev2) : null;
        }
        // Ordering by vendor id gives the same key whichever input is primary. On equal vendor
        // ids, dev2 comes first. A vendor of 0x1234 and a product of 0xAB format as "1234-00AB".
        return dev1.getVendorId() < dev2.getVendorId()
                ? String.format("%04X-%04X+%04X-%04X", dev1.getVendorId(), dev1.getProductId(), dev2.getVendorId(), dev2.getProductId())
                : String.format("%04X-%04X+%04X-%04X", dev2.getVendorId(), dev2.getProductId(), dev1.getVendorId(), dev1.getProductId());
    }

    // Motion-detection recordings go to the "MD" subfolder
    public final void prepareStorage(boolean isMotionRecord) {

        // The result is positive only when free space is under 100 MiB. For example, 60 MiB free
        // gives 41943040 (40 MiB); 500 MiB free gives a negative value.
        long availableSpace = 100 * 1048576L - getAvailableStorageBytes();
        Uri uri = outputUri;

        // With no chosen tree URI, output goes through the storage-URI path if supported,
        // otherwise to the default directory.
        if (uri == null) {
            if (AppUtils.isStorageUriSupported(this)) {
                if (isMotionRecord) {
                    AppUtils.openStorage(this, recordSize, availableSpace, true);
                } else {
                    AppUtils.openStorage(this, lastRecordSize, availableSpace, false);
                }
                return;
            }

            final String defaultPath = SettingsActivity.getDefaultDirectory();
            String folderPath = isMotionRecord ? android.support.v4.media.a_2.i(defaultPath, "/MD") : defaultPath;
            File outputDir = new File(folderPath);
            v0.b_2 dirTarget = new v0.b_2(null, outputDir);
            if (isMotionRecord) {
                AppUtils.prepareFile(dirTarget, recordSize, availableSpace);
                return;
            }
            AppUtils.prepareFile(dirTarget, lastRecordSize, availableSpace);
            return;
        }

        // Motion recordings use recordSize and manual ones use lastRecordSize on every path.
        v0.a_2 target = v0.a_2.f(this, uri);

        if (isMotionRecord) {
            target = target.e("MD");
        }

        if (isMotionRecord) {
            AppUtils.prepareFile(target, recordSize, availableSpace);
        } else {
            AppUtils.prepareFile(target, lastRecordSize, availableSpace);
        }
    }

    public final boolean canUseSplitMode() {
            // Split mode needs both cameras and a zoom of exactly 1.0. It is refused if either
            // camera lists any size for the four formats below.
            if ((getCameraCount()) < 2 || zoomLevel != 1.0F) return false;
            int[] params = { UVCCamera.FRAME_FORMAT_FIRST, UVCCamera.FRAME_FORMAT_SECOND, UVCCamera.FRAME_FORMAT_THIRD, UVCCamera.FRAME_FORMAT_FOURTH };
            for (int paramId : params) {
                if (!primaryCamera.getFrameSizes(paramId).isEmpty() ||
                    !secondaryCamera.getFrameSizes(paramId).isEmpty()) {
                    return false;
                }
            }
            return true;
    }

    public final void stopMotionDetection() {
        // The armed flag and any pending delayed start are cleared first, so a scheduled start
        // cannot fire after stopping.
        motionActive = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(motionRunnable);
        }
        if (motionDetection.isRunning()) {
            motionDetection.stop();
            stopCapture(true);
            showToast(1, this, getString(R.string.motion_detection_off));
        }
        // This is sent even when detection was not running, so listeners always learn it is off.
        sendStatusBroadcast(16, -1);
    }

    public final void startMotionRecording() {
        if(!ensureStoragePermission()) {
            return;
        }
        // The projection and resolution warnings only broadcast; they do not stop arming.
        if (audioEnabled2 && mediaProjection == null) {
            sendStatusBroadcast(29, -1);
        }
        if(!canRecordResolution()) {
            showToast(1, this, getString(R.string.record_error_resolution_too_big));
            sendStatusBroadcast(25, -1);
        }
        // If detection is already running, motionActive is left false and nothing is rescheduled.
        motionActive = false;
        if (motionDetection.isRunning()) {
            return;
        }
        motionActive = true;
        sendStatusBroadcast(17, -1);
        // Any manual recording is stopped before detection is armed.
        stopCapture(false);
        if (mainHandler != null) {
            // Detection starts 10000 ms (10 s) after arming.
            mainHandler.postDelayed(motionRunnable, 10000);
        }
    }

    public final void startRecording(String message) {
        if (recorder == null) {
            return;
        }
        // Order matters: the microphone starts and the layout updates before setSize reads
        // videoWidth and videoHeight.
        startMicrophone();
        updateStreamLayout();
        recorder.setSize(videoWidth, videoHeight);

        sendStatusBroadcast(3, -1);
        sendStatusBroadcast(12, -1);

        resetEncoders();

        ToastUtils.show(1, this, message);
    }

    public final int getCameraCount() {
        int count =0;
        if (primaryCamera != null) {
            count++;
        }
        if (secondaryCamera != null) {
            count++;
        }
        return count;
    }

    public final void sendStatusBroadcast(int status, int cameraIndex) {
        final String actionPrefix = getPackageName();
        // The action is the package name; receivers match on it and read the status and
        // camera-index extras.
        Intent intent = new Intent(actionPrefix);

        final String statusExtra = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status";
        intent.putExtra(statusExtra, status);
        final String cameraIdxExtra = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx";
        intent.putExtra(cameraIdxExtra, cameraIndex);
        i1.b_2.a(this).c(intent);


        // these statuses also refresh the foreground notification
        switch (status) {
            case 0:
            case 1:
            case 3:
            case 7:
            case 9:
            case 22:
            case 18:
            case 19:
            case 11:
            case 12:
            case 13:
                if (!destroying) {
                    String deviceNames = getString(R.string.running);
                    final UVCCamera primaryCam = primaryCamera;
                    final UVCCamera secondaryCam = secondaryCamera;
                    final SuperCamera splitCam = superCamera;
                    if (primaryCam != null) {
                        deviceNames = getDeviceName(primaryCam.getDevice());
                    }
                    if (secondaryCam != null) {
                        String sep = !deviceNames.isEmpty() ? " & " : "";
                        deviceNames = deviceNames + sep + getDeviceName(secondaryCam.getDevice());
                    }
                    if (splitCam != null) {
                        // A split camera's name replaces any names built above.
                        deviceNames = getDeviceName(splitCam.getDevice());
                    }

                    final Notification notification = buildNotification(getString(R.string.app_name), deviceNames);
                    // A failure to post the notification is ignored, so the broadcast already sent
                    // still counts.
                    try {
                        new a0_2(this).a(notificationId, notification);
                    } catch (Exception ignored) {}
                }
                break;

            default:
                break;
        }
    }

    public final void sendStatusMessage(String message) {
        Intent intent = new Intent(getPackageName());
        final String statusMsgKey = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status";
        // Status 37 carries free text in the brd_msg extra.
        intent.putExtra(statusMsgKey, 37);
        final String msgKey = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_msg";
        intent.putExtra(msgKey, message);
        i1.b_2.a(this).c(intent);
    }

    // Finds a camera entry by its toString() form, falling back to the first entry
    public final CameraEntry findDeviceByName(String name) {
        // An empty name, or an empty camera list, gives null.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        final ArrayList cameras = availableCameras;
        for (int i = 0; i < cameras.size(); i++) {
            CameraEntry entry = (CameraEntry) cameras.get(i);
            if (entry.toString().equals(name)) {
                return entry;
            }
        }
        if (!cameras.isEmpty()) {
            return (CameraEntry) cameras.get(0);
        }
        return null;
    }

    // True only for an audio device that is not the USB device of either camera. A null input or a
    // null device gives false.
    public final boolean isExternalAudio(USBAudio audio) {
        UVCCamera camA = primaryCamera, camB = secondaryCamera;
        if (audio != null) {
            UsbDevice device = audio.getDevice();
            if (device == null) {
                return false;
            }
            if (camA != null && device.equals(camA.getDevice())) {
                return false;
            }
            return camB == null || !device.equals(camB.getDevice());
        }
        return false;
    }

    public final String getCameraDeviceNames() {
        UVCCamera camera1 = primaryCamera, camera2 = secondaryCamera;
        UsbDevice device1 = camera1 != null ? camera1.getDevice() : null;
        UsbDevice device2 = camera2 != null ? camera2.getDevice() : null;

        // A key is returned only when both cameras are present. It is ordered by vendor id so it
        // does not depend on which slot each camera is in.
        if (device1 != null && device2 != null) {
            if (device1.getVendorId() < device2.getVendorId()) {
                return getDeviceKey(device1) + "&" + getDeviceKey(device2);
            } else {
                return getDeviceKey(device2) + "&" + getDeviceKey(device1);
            }
        }
        return null;
    }

    public final void vibrate(long milliseconds) {
        final String vibrationKey = "vibration_feedback";
        // Vibration is on unless the preference is explicitly false.
        if (!prefs.getBoolean(vibrationKey, true)) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }

}
