package com.gallalio.android.usbdualcamera;

import app.ui.ViewStateHolder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

import events.StatusListener;

import logging.CameraHolder;

import org.json.JSONObject;

import permission.PermissionHelper;

import service.BatteryReceiver;
import app.ui.handlers.ByteAccumulator;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.CaptureCallback;
import service.FileNames;
import app.ui.handlers.FrameBuffer;
import app.ui.handlers.MjpegServer;
import app.ui.handlers.ServiceCallbacks;
import app.ui.handlers.ServiceHolder;
import app.ui.handlers.SnapshotWriter;

import stream.StreamController;

import app.codec.AVWriter;
import video.NetworkUtils;

@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, StatusListener {

    // Locale.US keeps the digits ASCII in file names whatever the device locale is.
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);

    public ArrayList cameraItems;
    public SharedPreferences prefs;
    public USBAudio usbAudio;
    public AudioDeviceInfo audioDevice;
    public Handler mainHandler;
    public AudioManager audioManager;
    public USBAudio secondAudioInput;
    public SimpleDateFormat dateFormat;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public MjpegServer recorder;
    public SuperCamera superCamera;
    public AVWriter dualCamera;
    public AudioRecord audioRecord;
    public NetworkUtils eglEncoder;
    public Timer timer;
    public AudioRecord audioRecord2;
    public StreamController streamController;
    public MediaProjection mediaProjection;
    public StaticLayout primaryLayout;
    public ByteBuffer audioBuffer2;
    public StaticLayout bottomTextLayout;
    public AudioDeviceInfo audioDevice2;
    public WeakReference viewRef;
    public WeakReference contextRef;
    public BatteryReceiver batteryReceiver;
    public ViewStateHolder viewStateHolder;
    // Never below 1359, so the foreground notification id is always positive and nonzero even when
    // hashCode() is negative.
    public final int notificationId = Math.max(hashCode(), 1359);
    public boolean initialized = false;
    public boolean mjpgBypass = false;
    public final LinkedList firstSaveQueue = new LinkedList<>();
    public final LinkedList audioQueue = new LinkedList<>();
    public boolean autoRestart = true;
    public boolean displayBattery = true;
    public boolean displayDevName = false;
    public boolean displayGpsLocation = false;
    public boolean audioMixEnabled = false;
    public int animateLongText = 0;         // 0为不滚屏 1为左滚 2为右滚
    public String customText = "";
    public final TextPaint textPaint = new TextPaint();
    public boolean addDeviceNameToFilename = false;
    public boolean gpsEnabled = false;
    public String camera1Name = "";
    public String camera2Name = "";
    public String infoText = "";
    public String deviceTag = "";
    public boolean audioEnabled = true;
    public volatile boolean audioEnabled2 = true;
    public WeakReference lastWeakRef = null;
    public final ByteAccumulator audioBuffer;
    public int bitResolution;
    public int sampleRate;
    public int channelCount2;
    public int videoWidth;
    public int videoHeight;
    public volatile float zoomLevel;
    public int channelCount;
    public final MotionDetection motionDetection;
    public boolean motionActive;
    public boolean zoomSelected;
    public final ExecutorService executor;
    public final ExecutorService encodeExecutor;
    public final FrameBuffer encoder1;
    public int osdSize;
    public int margin;
    public int mixFrameCount;
    public int backgroundColor;
    public boolean hasSession;
    public boolean isCameraTwo;
    public boolean rtmpStarted;
    public boolean dualCameraActive;
    public final ArrayList availableCameras;
    public long lastFrameTime;
    public boolean audioReady;
    public final CameraServiceTask dispatcher1;
    public boolean flipping;
    public final CameraHolder logger;
    public final ServiceCallbacks audioSink;
    public final ServiceCallbacks audioSinkSecondary;
    public final boolean[] flipHorizontal;
    public final boolean[] flipVertical;
    public long lastRecordTime;
    public final CaptureCallback projectionCallback;

    // All devices share one preference string holding a JSON object keyed by device key. Each
    // entry stores the flip flags per slot plus the rotate type. Other devices' entries survive
    // because the whole object is reparsed and only this key is replaced.
    public final void saveFrameSettings() { // 应用翻转设置并按设备保存
        int rotateType = getCameraMode();
        SuperCamera superCamera = this.superCamera;
        boolean[] flipH = this.flipHorizontal;
        boolean[] flipV = this.flipVertical;
        JSONObject jSONObject = null;
        // A single SuperCamera only uses slot 0 of the flip arrays.
        if (superCamera != null) {
            flipH[0] = flipH[0];
            flipV[0] = flipV[0];
            superCamera.setFlip(flipH[0], flipV[0]);
            String uniqueKey = getDeviceKey(superCamera.getDevice());
            if (uniqueKey != null) {
                // The stored string is parsed twice: once to read this device's entry and once as
                // the container to write back. An empty or malformed string fails both parses, so
                // a fresh object is started.
                String info = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", "");
                try {
                    JSONObject jSONObject2 = new JSONObject(info);
                    if (jSONObject2.has(uniqueKey)) {
                        jSONObject = jSONObject2.getJSONObject(uniqueKey);
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (jSONObject == null) {
                        jSONObject = new JSONObject();
                    }
                    jSONObject.put("view_flip_horizontal_0", flipH[0]);
                    jSONObject.put("view_flip_vertical_0", flipV[0]);
                    jSONObject.put("view_rotate_type", rotateType);
                    JSONObject jSONObject3;
                    try {
                        jSONObject3 = new JSONObject(info);
                    } catch (Exception ignored2) {
                        jSONObject3 = new JSONObject();
                    }
                    jSONObject3.put(uniqueKey, jSONObject);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", jSONObject3.toString());
                    // commit writes synchronously; this is why ApplySharedPref is suppressed on
                    // the class.
                    edit.commit();

                } catch (Exception e) { /* 保存配置失败 */ }
            }
        } else {
            UVCCamera[] cameras = new UVCCamera[]{primaryCamera, secondaryCamera};
            for (int i = 0; i < 2; i++) {
                flipH[i] = flipH[i];
                flipV[i] = flipV[i];
                UVCCamera uvcCamera = cameras[i];
                if (uvcCamera != null) {
                    uvcCamera.setFlip(flipH[i], flipV[i]);
                    // This runs once per present camera. With both cameras connected, the last
                    // call comes from slot 1's flags.
                    loadBypassSettings(rotateType != 0 || flipH[i] || flipV[i]);
                    String cameraKey = getDeviceKey(uvcCamera.getDevice());
                    if (cameraKey != null) {
                        SharedPreferences sharedPreferences = prefs;
                        String str4 = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings";
                        String info = sharedPreferences.getString(str4, "");
                        JSONObject jSONObject4 = null;
                        try {
                            JSONObject jSONObject5 = new JSONObject(info);
                            if (jSONObject5.has(cameraKey)) {
                                jSONObject4 = jSONObject5.getJSONObject(cameraKey);
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            if (jSONObject4 == null) {
                                jSONObject4 = new JSONObject();
                            }
                            // The slot index in the key lets the same device keep separate flags
                            // for slot 0 and slot 1.
                            jSONObject4.put("view_flip_horizontal_" + i, flipH[i]);
                            jSONObject4.put("view_flip_vertical_" + i, flipV[i]);
                            jSONObject4.put("view_rotate_type", rotateType);
                            JSONObject jSONObject6 = null;
                            try {
                                jSONObject6 = new JSONObject(info);
                            } catch (Exception ignored) {
                                jSONObject6 = new JSONObject();
                            }
                            jSONObject6.put(cameraKey, jSONObject4);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString(str4, jSONObject6.toString());
                            edit.commit();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    public final void drawOverlay(FrameBuffer encoder, String text, int left, int top, float speed) {
        if (hasOverlayText()) {
            // The text size is osdSize percent of the shorter side before the call with 400 and
            // 16. For example, min(1920,1080) × 3 / 100 = 32.
            int textSize = android.support.v4.media.a_2.e(Math.min(left, top) * osdSize / 100, 400.0f, 16.0f);
            float originalTextSize = textPaint.getTextSize();
            // Both cached layouts were measured with the old paint size, so they are dropped and
            // rebuilt.
            if (originalTextSize != textSize) {
                textPaint.setTextSize(textSize);
                bottomTextLayout = null;
                primaryLayout = null;
            }
            // Line order is timestamp, infoText, device name, deviceTag. Empty entries are
            // skipped, and separators only go between lines. The timestamp is gated by
            // autoRestart, not by a date flag.
            StringBuilder stringBuilder2 = new StringBuilder(256);
            if (autoRestart) {
                Date date = new Date(System.currentTimeMillis());
                stringBuilder2.append(dateFormat.format(date));
            }
            if (displayBattery && !TextUtils.isEmpty(infoText)) {
                if (stringBuilder2.length() > 0) {
                    stringBuilder2.append(System.lineSeparator());
                }
                stringBuilder2.append(infoText);
            }
            if (displayDevName && !TextUtils.isEmpty(text)) {
                if (stringBuilder2.length() > 0) {
                    stringBuilder2.append(System.lineSeparator());
                }
                stringBuilder2.append(text);
            }
            if (displayGpsLocation && !TextUtils.isEmpty(deviceTag)) {
                if (stringBuilder2.length() > 0) {
                    stringBuilder2.append(System.lineSeparator());
                }
                stringBuilder2.append(deviceTag);
            }
            int width = Math.round(Layout.getDesiredWidth(stringBuilder2, textPaint));
            // mixFrameCount values 1, 3 and 6 select right alignment (ALIGN_OPPOSITE) for both
            // text blocks.
            boolean z = this.mixFrameCount == 1 || this.mixFrameCount == 3 || this.mixFrameCount == 6;

            int currentBottomWidth = 0, currentBottomHeight = 0;
            boolean enabled = this.audioMixEnabled && !TextUtils.isEmpty(this.customText);
            if (enabled) {
                // The custom-text layout is built once at its own desired width. It is reused
                // until the text size changes or the feature is switched off.
                if (this.bottomTextLayout == null) {
                    currentBottomWidth = Math.round(Layout.getDesiredWidth(customText, this.textPaint));
                    this.bottomTextLayout = new StaticLayout(customText, this.textPaint, currentBottomWidth,
                            z ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                }
            } else {
                this.bottomTextLayout = null;
            }

            if (this.bottomTextLayout != null) {
                currentBottomWidth = this.bottomTextLayout.getWidth();
                currentBottomHeight = this.bottomTextLayout.getHeight();
            }

            int bestWidth = Math.max(width, currentBottomWidth);
            // Caps the width at left minus margin/2 percent of it. With margin 10 and left 1920
            // this is 1920 − 96 = 1824.
            bestWidth = Math.min((left - ((margin * left) / 200)), bestWidth);
            if (bestWidth != 0) {
                // Rounds up to the next multiple of 4, always strictly above: 101 becomes 104, and
                // 100 also becomes 104. The later round-down to a multiple of 4 then leaves the
                // value unchanged.
                bestWidth = (bestWidth / 4 + 1) * 4;
                int cropHeight = currentBottomHeight;
                if (!TextUtils.isEmpty(stringBuilder2)) {
                    // The main layout is reused only while its text is identical; any change in
                    // the lines rebuilds it.
                    if (this.primaryLayout != null && !TextUtils.equals(stringBuilder2, this.primaryLayout.getText())) {
                        this.primaryLayout = null;
                    }
                    if (this.primaryLayout == null) {
                        this.primaryLayout = new StaticLayout(stringBuilder2, this.textPaint, bestWidth,
                                z ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    }
                    cropHeight += this.primaryLayout.getHeight();
                } else {
                    this.primaryLayout = null;
                }
                if (cropHeight != 0) {
                    cropHeight = Math.min((top - ((margin * top) / 200)), cropHeight);
                    int bitmapWidth = (bestWidth / 4) * 4;
                    // Rounds down to a multiple of 4. A height under 4 gives 0, and nothing is
                    // drawn.
                    int bitmapHeight = (cropHeight / 4) * 4;
                    if (bitmapWidth > 0 && bitmapHeight > 0) {
                        Canvas canvas;
                        // Only the swap of bitmap and canvas happens under the encoder's monitor;
                        // the drawing that follows runs outside it.
                        synchronized (encoder) {
                            if (encoder.bitmap != null && (encoder.bitmap.getWidth() != bitmapWidth || encoder.bitmap.getHeight() != bitmapHeight)) {
                                encoder.bitmap.recycle();
                                encoder.bitmap = null;
                            }
                            if (encoder.bitmap == null) {
                                encoder.canvas = null;
                                encoder.bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                            }
                            if (encoder.canvas == null) {
                                encoder.canvas = new Canvas(encoder.bitmap);
                            }
                            canvas = encoder.canvas;
                        }
                        // SRC mode replaces every pixel, alpha included, so the previous overlay's
                        // text is wiped before redrawing.
                        canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
                        canvas.save();

                        if (this.primaryLayout != null) {
                            this.primaryLayout.draw(canvas);
                        }

                        if (this.bottomTextLayout != null) {
                            // 不滚动且右对齐时,自定义文字贴右边
                            if (this.animateLongText == 0 && z) {
                                // Pins the custom text to the right edge when it is static and
                                // right-aligned. The offset goes negative when the text is wider
                                // than the bitmap.
                                encoder.scrollX = bitmapWidth - currentBottomWidth;
                            }
                            // The custom text is drawn below the main block, or at the top when
                            // there is no main block.
                            canvas.translate(encoder.scrollX, this.primaryLayout == null ? 0.0f : this.primaryLayout.getHeight());
                            this.bottomTextLayout.draw(canvas);
                            if (currentBottomWidth > bitmapWidth && this.animateLongText > 0) {
                                // lastRecordTime is set to 30 while the text scrolls and to 1000
                                // when it is static.
                                lastRecordTime = 30;
                                // The scroll step is (left >> 8) times the speed capped at 30, and
                                // never below 1 pixel. With left 1920 and speed 2 that is 7 × 2 =
                                // 14 pixels per call.
                                int delta = Math.max((int) ((left >> 8) * Math.min(speed, 30.0f)), 1);
                                if (this.animateLongText == 1) {
                                    encoder.scrollX -= delta;
                                    // Once the text has fully left on one side, it re-enters from
                                    // the opposite edge.
                                    if (encoder.scrollX < -currentBottomWidth) {
                                        encoder.scrollX = bitmapWidth;
                                    }
                                } else if (this.animateLongText == 2) {
                                    encoder.scrollX += delta;
                                    if (encoder.scrollX > bitmapWidth) {
                                        encoder.scrollX = -currentBottomWidth;
                                    }
                                }
                            } else {
                                lastRecordTime = 1000;
                            }
                        } else {
                            lastRecordTime = 1000;
                        }
                        canvas.restore();
                        Bitmap encoder2 = encoder.bitmap;
                        if (encoder2 != null) {
                            encoder.width = bitmapWidth;
                            encoder.height = bitmapHeight;

                            int pixels = bitmapWidth * bitmapHeight;
                            // Both buffers get 2 bytes per pixel, which is more than I420's 1.5
                            // and the alpha plane's 1. They only grow, so a smaller overlay reuses
                            // them. For example, 1824×64 = 116736 pixels needs 233472 bytes.
                            if (encoder.alphaBuffer == null || encoder.alphaBuffer.capacity() < pixels * 2) {
                                encoder.alphaBuffer = ByteBuffer.allocateDirect(pixels * 2);
                            }
                            if (encoder.i420Buffer == null || encoder.i420Buffer.capacity() < pixels * 2) {
                                encoder.i420Buffer = ByteBuffer.allocateDirect(pixels * 2);
                            }
                            Decoder.nativeBitmapRGBAToI420Alpha(encoder2, encoder.i420Buffer, encoder.alphaBuffer);
                        }
                    }
                }
            }
        }
    }

    public final boolean hasCamera() {
        return primaryCamera != null || secondaryCamera != null || superCamera != null;
    }

    // Without a recorder, the pending flags are cleared instead of being read back.
    public final void refreshSessionState() {
        if (recorder != null) {
            hasSession = true;
            isCameraTwo = recorder.cameraTwo;
            rtmpStarted = recorder.publisher.isConnected();
            if (isServerRunning()) {
                cameraItems = recorder.getCameraItems();
            } else {
                cameraItems = null;
            }
        } else {
            clearPendingFlags();
        }
    }

    // True when the flag is set but at least one of the two cameras is missing.
    public final boolean isDualPending() {
        return mjpgBypass && (primaryCamera == null || secondaryCamera == null);
    }

    // Priority is AudioRecord, then the first USB input, then the second. Sample rate and channel
    // count land in videoWidth and videoHeight, and both stay 0 when nothing is recording.
    public final void selectAudioSource() {
        USBAudio usbAudio = this.usbAudio;
        USBAudio usbAudio2 = this.secondAudioInput;
        videoWidth = 0;
        videoHeight = 0;
        if (audioRecord != null) {
            videoWidth = audioRecord.getSampleRate();
            videoHeight = audioRecord.getChannelCount();
            Log.d("Audio", "start AudioRecord !");
        } else if (usbAudio != null && usbAudio.isRecording()) {
            videoWidth = usbAudio.getSampleRate();
            videoHeight = usbAudio.getChannelCount();
            Log.d("Audio", "start USBAudio !");
        } else if (usbAudio2 != null && usbAudio2.isRecording()) {
            videoWidth = usbAudio2.getSampleRate();
            videoHeight = usbAudio2.getChannelCount();
            Log.d("Audio", "start USBAudioSecondary !");
        } else {
            Log.d("Audio", "No Audio !");
        }
    }

    public final void setPreviewSurface(int index, Surface surface) {
        UVCCamera camera = getCamera(index);
        if (camera != null) {
            camera.setSurface(surface);
        }
        // Slot 0's surface also feeds the SuperCamera when one is open.
        if (index == 0 && superCamera != null) {
            superCamera.setSurface(surface);
        }
    }

    // A restart is allowed only when a camera is present and no motion detection, recording or
    // active recorder is using it.
    public final boolean shouldRestartCamera() {
        boolean busy = motionActive || motionDetection.isDetecting() || isRecording() || (recorder != null && recorder.isActive());
        return hasCamera() && !busy;
    }

    // 12 and 16 are the stereo and mono input channel masks, and 2 is 16-bit PCM. The buffer is at
    // least twice i3 bytes.
    public final void startAudioRecord(int i, int i2, int i3) {
        int i5 = 12;
        if (i2 != 2) {
            i5 = 16;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(i, i5, 2);
        // Stops without recording when the parameters are rejected (ERROR_BAD_VALUE).
        if (minBufferSize == -2) {
            return;
        }
        int q = Math.max(minBufferSize, (i3 * 2));
        audioRecord2 = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, i, i5, 2, q);
        if (audioDevice2 == null) {
            // The last built-in microphone in the list wins. Type 18 is taken only while no device
            // has been chosen.
            for (AudioDeviceInfo audioDeviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    audioDevice2 = audioDeviceInfo;
                }
                AudioDeviceInfo e = this.audioDevice2;
                if (e == null) {
                    if (audioDeviceInfo.getType() == 18) {
                        this.audioDevice2 = audioDeviceInfo;
                    }
                }
            }
        }
        // Routing is pinned unless the chosen device is USB. A null device leaves the default
        // routing.
        if (audioDevice2 == null || audioDevice2.getType() != AudioDeviceInfo.TYPE_USB_DEVICE) {
            audioRecord2.setPreferredDevice(audioDevice2);
        }
        audioRecord2.startRecording();
    }

    // Each foreground type is added only when its permission is granted or its token is present.
    // Declaring a type without it makes startForeground throw, and that exception is swallowed
    // here.
    public final void startForegroundWithProjection(int resultCode, Intent intent) {
        int i;
        if (PermissionHelper.checkPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            i = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        } else {
            i = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        if (PermissionHelper.checkPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            i |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        try {
            if (intent != null) {
                i = (i | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            startForeground(notificationId, createNotification(getString(R.string.app_name), getString(R.string.running)), i);
        } catch (Exception ignored) {
        }

        // An existing projection is torn down, and capture stopped, only when a new token arrives
        // and initialized is set.
        if (mediaProjection != null && intent != null && initialized) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            stopAudioRecord();
        }

        if (mediaProjection == null && intent != null) {
            try {
                MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = manager.getMediaProjection(resultCode, intent);
                if (mediaProjection != null) {
                    mediaProjection.registerCallback(projectionCallback, mainHandler);
                    // initialized is cleared so the next call with a token leaves this projection
                    // in place.
                    initialized = false;
                }
            } catch (Exception e) {
                // 权限未授予
            }
        }
    }

    // Returns null without storage permission or a camera. With two cameras and dualCamera set it
    // queues separate writers and returns both names joined by a comma, such as "stamp.L,stamp.R".
    public final String startRecording2(boolean addAudio) {
        if (!ensureStoragePermission() || !hasCamera()) {
            return null;
        }
        String timestamp = fileNameFormat.format(new Date());
        if (this.dualCamera != null && secondaryCamera != null && primaryCamera != null) {
            // The left file goes to firstSaveQueue and the right one to audioQueue.
            SnapshotWriter writerL = new SnapshotWriter(this, addDeviceNameToFilename ? timestamp + "." + FileNames.toFileName(camera1Name) : timestamp + ".L", addAudio);
            synchronized (firstSaveQueue) {
                firstSaveQueue.offer(writerL);
            }
            String output = writerL.fileName + ",";
            SnapshotWriter writerR = new SnapshotWriter(this, addDeviceNameToFilename ? timestamp + "." + FileNames.toFileName(camera2Name) : timestamp + ".R", addAudio);
            synchronized (audioQueue) {
                audioQueue.offer(writerR);
            }
            return output + writerR.fileName;
        }
        // The single-file path appends the names of whichever cameras are present when device
        // names are enabled.
        if (addDeviceNameToFilename) {
            if (isDualCamera()) {
                timestamp += "." + FileNames.toFileName(camera1Name + "." + camera2Name);
            } else if (primaryCamera != null) {
                timestamp += "." + FileNames.toFileName(camera1Name);
            } else if (secondaryCamera != null) {
                timestamp += "." + FileNames.toFileName(camera2Name);
            }
        }
        SnapshotWriter writer = new SnapshotWriter(this, timestamp, addAudio);
        synchronized (firstSaveQueue) {
            firstSaveQueue.offer(writer);
        }
        return writer.fileName;
    }

    // Old references are cleared first, so a null meter leaves its slot pointing at nothing.
    public final void setVuMeters(VUMeterView meter1, VUMeterView meter2) {
        if (viewRef != null) {
            viewRef.clear();
        }
        if (contextRef != null) {
            contextRef.clear();
        }
        if (meter1 != null) {
            meter1.setLevels(0, 0);
            viewRef = new WeakReference<>(meter1);
        }
        if (meter2 != null) {
            meter2.setLevels(0, 0);
            contextRef = new WeakReference<>(meter2);
        }
    }

    public final String startRecordingIfPermitted() {
        if (!hasStorageAccess()) {
            return getString(R.string.write_storage_permission_prompt);
        } else {
            return startRecording2(false);
        }
    }

    // A null device name returns with the current values kept. A missing entry, a missing key or
    // disabled saving resets sampleRate and channelCount2 to 0, but bitResolution is left as it
    // was.
    public final void loadAudioSettings() {
        String aDevName = getAudioDeviceNames();
        if (aDevName == null) {
            return;
        }
        if (prefs.getBoolean("save_latest_resolution", true)) {
            String info = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", "");
            try {
                JSONObject jSONObject = new JSONObject(info);
                if (jSONObject.has(aDevName)) {
                    JSONObject jSONObject2 = jSONObject.getJSONObject(aDevName);
                    sampleRate = jSONObject2.getInt("sampleRate");
                    channelCount2 = jSONObject2.getInt("channelCount");
                    bitResolution = jSONObject2.getInt("bitResolution");
                    return;
                }
            } catch (Exception e) {
                // 音频配置加载失败
            }
        }
        sampleRate = 0;
        channelCount2 = 0;
    }

    public final boolean hasOverlayText() { // 需要显示角标?
        return autoRestart || displayDevName || displayBattery || displayGpsLocation || audioMixEnabled;
    }

    // A missing preview size gives false and zoom of 1 or more gives true. Below that, YUYV, MJPEG
    // or a supported format gives true; any other format passes only when getCameraCount() is 0 or
    // less.
    public final boolean isCameraSizeSupported(UVCCamera camera) {
        Size size = camera.getPreviewSize();
        if (size != null) {
            if (zoomLevel < 1.0f) {
                int format = size.format;
                if (!(format != UVCCamera.FRAME_FORMAT_YUYV && format != UVCCamera.FRAME_FORMAT_MJPEG && !UVCCamera.isSupportedFormat(format))) {
                    return true;
                }
                return getCameraCount() <= 0;
            }
            return true;
        }
        return false;
    }
}
