package com.gallalio.android.usbdualcamera;

import audio.AudioQueue;
import app.codec.AVWriter;
import app.codec.HwH264UvcDecoder;
import app.ui.MultiKeyComparator;
import app.ui.ViewStateHolder;
import frame.FrameListener;
import app.ui.handlers.AppUtils;
import helpers.CameraCallback;
import app.ui.handlers.CameraFrameBitSet;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.DelayedTask;
import helpers.FrameSink;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.ServiceHolder;
import helpers.StreamRecorder;
import helpers.UsbStateReceiver;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.widget.Toast;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import usb.CameraController;
import usb.StreamProfile;

@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, FrameListener {
    public static final SparseIntArray sparseIntArrayDefault = new SparseIntArray();
    public static final MultiKeyComparator SIZE_COMPARATOR = new MultiKeyComparator(7);
    public SharedPreferences prefs;
    public Uri outputUri;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public Handler cameraHandler;
    public AudioDeviceInfo audioDeviceInfo;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public Handler mainHandler;
    public ImageReader imageReader2;
    public USBAudio secondAudioInput;
    public ByteBuffer pixelBuffer;
    public PowerManager.WakeLock wakeLock;
    public CameraController cameraManager2;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public StreamRecorder recorder;
    public SuperCamera superCamera;
    public AVWriter firstStatus;
    public AVWriter dualCamera;
    public AudioRecord audioRecord;
    public RendererHolder rendererHolder;
    public StaticLayout watermarkLayout;
    public WeakReference callbackRef;
    public com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder leftSettings, prefFragmentMix;
    public ViewStateHolder leftRenderer;
    public ViewStateHolder recorderMix;
    public boolean h264Bypass = false;
    public int previewWidth = 640, previewHeight = 480;
    public int cameraMode = UVCCamera.FRAME_FORMAT_MJPEG;
    public long frameInterval = 0L;
    public boolean jpegEnabled = false;
    public boolean firstLaunch = true;
    public boolean stopping = false;
    public String name3 = "";
    public volatile boolean serviceAlive = true;
    public WeakReference activityRef = null;
    public int bitResolution;
    public int sampleRate;
    public int channelCount2;
    public volatile float zoomLevel;
    public int bitrate;
    public volatile boolean cameraReady;
    public final MotionDetection motionDetection;
    public boolean motionActive;
    public boolean flipping;
    public final ExecutorService executor;
    public final FrameSink previewSink;
    public final FrameSink recordSink;
    public final FrameSink streamSink;
    public int frameCount;
    public boolean pendingRestart;
    public final UsbStateReceiver usbStateReceiver;
    public volatile boolean pendingStop;
    public int displayRotation;
    public int osdSize;
    public int frameSkipMix;
    public final AudioQueue audioQueue;
    public final AudioQueue audioQueueMix;
    public final CameraCallback deviceCallback;
    public long lastFrameTime;
    public long lastUpdateTime;
    public boolean statusChanged;
    public final CameraServiceTask previewTask;
    public final CameraServiceTask statusTask;
    public int orientation;
    public final CameraCallback audioStatusCallback;
    public final Object lock;
    public final CameraFrameBitSet fileWriter, secondaryWriter;
    public final CameraCallback primaryListener;
    public final CameraCallback deviceHandler;
    public final ImageAvailableListener rightOutput;

    public final void applyResolution(int width, int height) {
        if (virtualDisplay == null || rendererHolder == null) return;

        final Resources r = getResources();
        final DisplayMetrics dm = r.getDisplayMetrics();

        // keep the mirrored frame within half of the limit, preserving the aspect ratio
        final int w = getVideoHeight() >> 1;
        if (width > w) {
            height = (int) (w / ((float) width / height));
            width = w;
        }

        this.osdSize = width;
        this.frameSkipMix = height;

        // Surfaces are detached in this order (display, renderer, preview) before the old reader
        // is closed. This keeps frames from reaching a surface that is being torn down.
        virtualDisplay.setSurface(null);
        rendererHolder.removeSurfaceAll();
        releasePreviewSurface();

        if (imageReader2 != null) {
            // The reader is closed and nulled while holding the listener object's monitor.
            synchronized (rightOutput) {
                imageReader2.close();
                imageReader2 = null;
            }
        }

        synchronized (audioQueueMix) {
            audioQueueMix.clear();
        }

        // Renderer and display are resized before the new reader exists. The new reader is then
        // sized from the same clamped values.
        rendererHolder.resize(this.osdSize, this.frameSkipMix);
        virtualDisplay.resize(this.osdSize, this.frameSkipMix, dm.densityDpi);
        attachPreviewSurface();

        // Up to 2 RGBA_8888 images can be held at once. Frames go to rightOutput on
        // cameraHandler's thread.
        imageReader2 = ImageReader.newInstance(this.osdSize, this.frameSkipMix, PixelFormat.RGBA_8888, 2);
        imageReader2.setOnImageAvailableListener(rightOutput, cameraHandler);
        // The reader's hashCode is the key this surface is registered under in the renderer.
        rendererHolder.addSurface(imageReader2.hashCode(), imageReader2.getSurface(), false);

        // The display surface is reattached last, once every output surface is in place again.
        virtualDisplay.setSurface(rendererHolder.getSurface());
    }

    public final UVCCamera getCamera(int index) {
        switch (index) {
            case 0:
                return primaryCamera;
            case 1:
                return secondaryCamera;
            default:
                return null;
        }
    }

    public String camera1Name = "", camera2Name = "";

    // Returns without action when no camera exists, RTMP is running, motion detection is running
    // or active, or HEVC is requested without a decoder. Otherwise every attached camera is
    // reopened with the requested settings.
    public final void openCameras(final int width, final int height, final int frameFormat, final long bandwidthFactor, final boolean usbInputExchanged) {
        if (primaryCamera == null && secondaryCamera == null) return;
        if (isRtmpStarted()) return;
        if (motionDetection.isRunning() || motionActive) return;
        if (UVCCamera.isHevcFormat(frameFormat) && !HwH264UvcDecoder.isHevcSupported()) {
            showToast(Toast.LENGTH_LONG, this, getString(R.string.hevc_decoder_unavailable));
            return;
        }

        // Swapping only applies when both cameras exist.
        boolean exchanged = usbInputExchanged && isDualCamera();

        UsbDevice lastAudioDevice = usbAudio == null ? null : usbAudio.getDevice();

        final ArrayList<UsbDevice> devices = new ArrayList<>();
        final ArrayList<String> devicesName = new ArrayList<>();
        final UVCCamera[] cams = new UVCCamera[]{
                exchanged ? secondaryCamera : primaryCamera,
                exchanged ? primaryCamera : secondaryCamera
        };
        // Names are swapped in step with the cameras so that devices and devicesName stay
        // index-aligned.
        final String[] camNames = exchanged ? new String[]{
                camera2Name, camera1Name
        } : new String[]{
                camera1Name, camera2Name
        };
        for (int i = 0; i < cams.length; i++) {
            UVCCamera cam = cams[i];
            // Cameras without a device are skipped in both lists, so the two lists always have
            // equal length.
            if (cam != null && cam.getDevice() != null) {
                devices.add(cam.getDevice());
                devicesName.add(camNames[i]);
            }
        }

        runOnMainThread(new DelayedTask(this, 1));

        // Devices and names were captured above, so the reopen loop below works only from these
        // copies.
        stopCameraOne();
        stopCameraTwo();

        // The requested values are the first attempt in selectCameraFormat. That method may
        // overwrite them with a fallback.
        this.previewWidth = width;
        this.previewHeight = height;
        this.cameraMode = frameFormat;
        this.frameInterval = bandwidthFactor;

        final boolean usbAudioInput = prefs.getBoolean("preferred_usb_audio_input", true);

        for (int i = 0; i < devices.size(); i++) {
            final UsbDevice device = devices.get(i);
            final String deviceName = devicesName.get(i);
            final UVCCamera camera = new UVCCamera(this);
            try {
                StreamProfile profile = cameraManager2.getProfile(device);
                // A device with no entry in sparseIntArrayDefault opens with 0.
                camera.open(profile, sparseIntArrayDefault.get(getDeviceKey(device), 0), zoomLevel);
                boolean applied = selectCameraFormat(camera);
                if (!applied) {
                    // A camera whose format cannot be applied is dropped. The loop continues with
                    // the next device, and no slot is filled.
                    camera.destroy();
                    reinitSurfaces();
                    showToast(Toast.LENGTH_LONG, this, deviceName + ":" + getString(R.string.uvc_error_apply_format_and_resolution));
                    continue;
                } else if (!isCameraSizeSupported(camera)) {
                    // An unsupported size only warns; opening continues.
                    String sm = deviceName + ":" + getString(R.string.mjpeg_required);
                    sendStatusMessage(sm);
                    showToast(Toast.LENGTH_LONG, this, sm);
                }

                if (usbAudioInput) {
                    if (usbAudio != null && secondAudioInput == null) {
                        UsbDevice audioDevice = usbAudio.getDevice();
                        if (audioDevice != null && audioDevice.equals(primaryCamera.getDevice())) {
                            startSecondaryAudio(profile, bitResolution, sampleRate, channelCount2);
                        }
                    }

                    // Audio source order: the previous audio device, if it is not one of the
                    // cameras and still has a profile; otherwise this camera's own profile.
                    if (usbAudio == null) {
                        if (lastAudioDevice != null) {
                            // reopen the previous audio device unless it belongs to one of the cameras
                            boolean usedByCamera = false;
                            for (UsbDevice di : devices) {
                                if (lastAudioDevice.equals(di)) {
                                    usedByCamera = true;
                                    break;
                                }
                            }
                            if (!usedByCamera) {
                                if (cameraManager2.hasProfile(lastAudioDevice)) {
                                    startAudioCapture(cameraManager2.getProfile(lastAudioDevice), bitResolution, sampleRate, channelCount2, true);
                                }
                            }
                        }

                        if (usbAudio == null) {
                            startAudioCapture(profile, bitResolution, sampleRate, channelCount2, false);
                        }
                    }
                }


                // The first camera that opens takes the primary slot and the next takes the
                // secondary. After a swap, the swapped device becomes primary.
                if (primaryCamera == null) {
                    primaryCamera = camera;

                    // H264 and HEVC streams get their own holder per slot. MJPEG instead gets the
                    // MJPEG callback below.
                    if (primaryCamera.frameFormat == UVCCamera.FRAME_FORMAT_H264) {
                        leftSettings = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(camera, this);
                    } else if (UVCCamera.isHevcFormat(primaryCamera.frameFormat)) {
                        leftRenderer = new ViewStateHolder(camera, this);
                    }

                    primaryCamera.setStatusCallback(primaryListener);
                    primaryCamera.setFrameCallback(fileWriter);

                    camera1Name = getDeviceName(device, profile);
                } else if (secondaryCamera == null) {
                    secondaryCamera = camera;

                    if (secondaryCamera.frameFormat == UVCCamera.FRAME_FORMAT_H264) {
                        prefFragmentMix = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(camera, this);
                    } else if (UVCCamera.isHevcFormat(secondaryCamera.frameFormat)) {
                        recorderMix = new ViewStateHolder(camera, this);
                    }

                    secondaryCamera.setStatusCallback(deviceHandler);
                    secondaryCamera.setFrameCallback(secondaryWriter);

                    camera2Name = getDeviceName(device, profile);
                }

                if (camera.frameFormat == UVCCamera.FRAME_FORMAT_MJPEG) {
                    camera.setMjpegCallback(deviceCallback);
                }
                Size size = camera.getPreviewSize();
                if (size != null) {
                    // With two cameras this ends up reflecting the last one opened.
                    jpegEnabled = size.jpeg;
                }

                camera.setErrorCallback(new androidx.fragment.app.c_2(this, 8, camera));

                loadFrameSettings();

                camera.startPreview();

                if (primaryCamera == camera) {
                    sendStatusBroadcast(18, 0);
                } else if (secondaryCamera == camera) {
                    sendStatusBroadcast(18, 1);
                }

                // True only on the iteration that fills the second slot. The secondary then shares
                // the primary's context, and the combined name is built.
                if (isDualCamera()) {
                    secondaryCamera.setSharedContext(primaryCamera.sharedContext);
                    name3 = camera1Name + " & " + camera2Name;
                }

                saveResolutionSetting(frameInterval, previewWidth, previewHeight);
                saveDeviceResolution(camera);

                if (hasAudioInput()) {
                    saveAudioSettings(bitResolution, sampleRate, channelCount2);
                }

                reloadWatermark();

                // The isHeld check keeps repeated opens from stacking acquisitions.
                if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();

                runOnMainThread(new CameraServiceTask(this, 1));
            } catch (Exception e) {
                try {
                    camera.destroy();
                } catch (Exception ignored) {
                    // the device may already be gone
                } finally {
                    reinitSurfaces();
                    showToast(Toast.LENGTH_LONG, this, deviceName + ":" + getString(R.string.please_replug_the_device));
                }
            }
        }
    }

    // Either entry may be null.
    public final UVCCamera[] getCameras() {
        return new UVCCamera[]{primaryCamera, secondaryCamera};
    }

    public final void executeTask(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            // If the executor rejects the task, it is not run; the user only sees a busy prompt.
            showToast(Toast.LENGTH_LONG, this, getString(R.string.app_busy_prompt));
        }
    }

    public final void runOnMainThread(Runnable runnable) {
        // On the main thread the task runs synchronously. Elsewhere it is posted, and dropped
        // silently if mainHandler is null.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else {
            Handler handler  = mainHandler;
            if (handler == null) return;
            handler.post(runnable);
        }
    }

    public final String getDeviceName(UsbDevice device) {
        if (device == null) return "";
        CameraController controller = cameraManager2;
        // A null profile is passed when no controller exists.
        return getDeviceName(device, controller == null ? null : (StreamProfile) controller.profiles.get(device));
    }

    // Settings are stored in one JSON object in preferences, keyed by the audio device names.
    // Nothing is saved when there is no name.
    public final void saveAudioSettings(int bitResolution, int sampleRate, int channelCount) {
        String deviceName = getAudioDeviceNames();
        if (deviceName == null) return;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sampleRate", sampleRate);
            jsonObject.put("channelCount", channelCount);
            jsonObject.put("bitResolution", bitResolution);

            String existingString = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", "");
            JSONObject top;
            // An empty or unparsable stored value starts a fresh object, which discards any
            // earlier entries.
            try {
                top = new JSONObject(existingString);
            } catch (Exception e) {
                top = new JSONObject();
            }

            SharedPreferences.Editor editor = prefs.edit();
            top.put(deviceName, jsonObject);
            editor.putString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", top.toString());
            // commit writes synchronously on the calling thread.
            editor.commit();
        } catch (Exception ignored) {}
    }

    public final boolean selectCameraFormat(final UVCCamera camera) {
        // Every format's sizes, sorted by SIZE_COMPARATOR, serve as the last-resort list below.
        List<Size> resolutions = camera.getSupportedSizes(-1);
        Collections.sort(resolutions, SIZE_COMPARATOR);
        ArrayList<UsbDevice> uvcDevices = cameraManager2.getDevices();
        int c = 0;
        for (UsbDevice dev : uvcDevices) {
            if (CameraController.isUvcDevice(dev)) {
                c++;
            }
        }

        // with several cameras attached the preferred format is used
        if (c > 1) {
            switch (AppUtils.parseIntOrDefault(0, prefs.getString("preferred_uvc_format", "0"))) {
                case 0: {
                    cameraMode = UVCCamera.FRAME_FORMAT_MJPEG;
                    break;
                }
                case 1: {
                    cameraMode = UVCCamera.FRAME_FORMAT_H264;
                    break;
                }
                case 2: {
                    if (HwH264UvcDecoder.isHevcSupported()) {
                        // HEVC_ALT is used when the camera lists no HEVC sizes.
                        cameraMode = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_HEVC).isEmpty() ? UVCCamera.FRAME_FORMAT_HEVC_ALT : UVCCamera.FRAME_FORMAT_HEVC;
                    } else {
                        cameraMode = UVCCamera.FRAME_FORMAT_MJPEG;
                    }
                    break;
                }
            }
        }
        // A preference that does not parse yields 1.
        camera.setDeinterlace(AppUtils.parseIntOrDefault(1, prefs.getString("uvc_deinterlace", "0")));

        // A camera offering exactly one size is given that size, and success is reported.
        if (resolutions.size() == 1) {
            Size r = resolutions.get(0);
            previewWidth = r.width;
            previewHeight = r.height;
            cameraMode = r.type;
            frameInterval = r.interval;
            camera.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode);
            return true;
        } else {
            // First try the current fields. Only if that fails is the offered list consulted.
            if (!camera.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
                boolean listed = false;
                for (Size r : resolutions) {
                    if (r.width == previewWidth && r.height == previewHeight && r.type == cameraMode) {
                        listed = true;
                        break;
                    }
                }
                // the requested size is not offered: pick a fallback format and size
                if (!listed) {
                    // Fallback format order: MJPEG, H264, HEVC then HEVC_ALT (only with a
                    // decoder), uncompressed, then any. An empty final list means failure.
                    List<Size> resolutions2 = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_MJPEG);
                    if (resolutions2.isEmpty()) {
                        resolutions2 = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_H264);
                    }
                    if (resolutions2.isEmpty() && HwH264UvcDecoder.isHevcSupported()) {
                        resolutions2 = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_HEVC);
                        if (resolutions2.isEmpty()) {
                            resolutions2 = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_HEVC_ALT);
                        }
                    }
                    if (resolutions2.isEmpty()) {
                        resolutions2 = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_UNCOMPRESSED);
                    }
                    if (resolutions2.isEmpty()) {
                        resolutions2 = camera.getSupportedSizes(-1);
                    }
                    if (resolutions2.isEmpty()) {
                        return false;
                    }
                    Size solution = null;
                    // Only width and height are matched. The format comes from the chosen entry.
                    for (Size r : resolutions2) {
                        if (r.width == previewWidth && r.height == previewHeight) {
                            solution = r;
                            break;
                        }
                    }
                    checkSolution:
                    if (solution == null && !(previewWidth == 640 && previewHeight == 480)) {
                        for (Size r : resolutions2) {
                            if (r.width == 640 && r.height == 480) {
                                solution = r;
                                break checkSolution;
                            }
                        }
                    }
                    checkSolution:
                    if (solution == null && !(previewWidth == 1280 && previewHeight == 720)) {
                        for (Size r : resolutions2) {
                            if (r.width == 1280 && r.height == 720) {
                                solution = r;
                                break checkSolution;
                            }
                        }
                    }
                    // Otherwise the last entry after sorting is taken.
                    if (solution == null) {
                        Collections.sort(resolutions2, SIZE_COMPARATOR);
                        solution = resolutions2.get(resolutions2.size() - 1);
                    }

                    previewWidth = solution.width;
                    previewHeight = solution.height;
                    cameraMode = solution.type;
                    frameInterval = solution.interval;
                }

                if (camera.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
                    return true;
                }

                // Last resort: every offered size in sorted order. On failure the fields keep the
                // last size tried.
                for (Size r : resolutions) {
                    previewWidth = r.width;
                    previewHeight = r.height;
                    cameraMode = r.type;
                    frameInterval = r.interval;
                    if (camera.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    // Saved only while save_latest_resolution is on (default true). The key is the combined camera
    // names, in the same stored object that saveDeviceResolution writes to.
    public final void saveResolutionSetting(long interval, int width, int height) {
        String deviceName = getCameraDeviceNames();
        if (deviceName == null) return;
        try {
            if (prefs.getBoolean("save_latest_resolution", true)) {
                String existingString = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
                JSONObject top;
                try {
                    top = new JSONObject(existingString);
                } catch (Exception e) {
                    top = new JSONObject();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", width);
                jsonObject.put("height", height);
                jsonObject.put("interval", interval);
                SharedPreferences.Editor editor = prefs.edit();
                top.put(deviceName, jsonObject);
                editor.putString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", top.toString());
                editor.commit();
            }
        } catch (Exception ignored) {

        }
    }


    // Re-sends the current service state to the listeners.
    public final void updateStatus(int encodingStatus) {
        // Refreshes the cached state and re-sends every status to listeners. It ends by detaching
        // the preview display from all cameras.
        bitrate = encodingStatus;
        cameraReady = true;
        pendingStop = prefs.getBoolean("uvc_audio_playback", true);
        limitAudioVolume();

        sendStatusBroadcast(!isRtmpStarted() ? 1 : 0, -1);

        if (recorder.active) {
            sendStatusBroadcast(3, -1);
            sendStatusBroadcast(recorder.clientHolder.clients.size() > 0 ? 5 : 6, -1);
            sendStatusBroadcast(4, -1);
            sendStatusBroadcast(13, -1);
        } else {
            sendStatusBroadcast(11, -1);
        }

        if (motionActive) {
            sendStatusBroadcast(17, -1);
        } else {
            sendStatusBroadcast(motionDetection.isRunning() ? 15 : 16, -1);
        }

        if (recorder.hasSecondStream()) {
            if (recorder.hasRtmpOutput()) {
                sendStatusBroadcast(10, -1);
            }
            sendStatusBroadcast(8, -1);
        } else {
            sendStatusBroadcast(!recorder.hasFileOutput() && !recorder.hasRtmpOutput() ? 9 : 7, -1);
            if (recorder.hasRtmpOutput()) {
                sendStatusBroadcast(10, -1);
            }
        }

        // Each field is read once, so each null check and its call use the same reference.
        UVCCamera tmpCamera = primaryCamera;
        UVCCamera tmpCamera2 = secondaryCamera;
        SuperCamera tmpCamera3 = superCamera;

        if (tmpCamera != null) tmpCamera.setPreviewDisplay(null);
        if (tmpCamera2 != null) tmpCamera2.setPreviewDisplay(null);
        if (tmpCamera3 != null) tmpCamera3.setPreviewDisplay(null);

        sendStatusBroadcast(12, -1);
        sendStatusBroadcast(34, -1);
        // Slot 0 counts as present when either the primary camera or superCamera exists.
        sendStatusBroadcast(primaryCamera == null && superCamera == null ? 19 : 18, 0);
        sendStatusBroadcast(secondaryCamera == null ? 19 : 18, 1);
    }

    public final boolean isDualCamera() {
        return primaryCamera != null && secondaryCamera != null;
    }

    // Uses the same stored object as saveResolutionSetting, but is keyed per device id and also
    // stores the format type.
    public final void saveDeviceResolution(final UVCCamera camera) {
        String deviceName = getDeviceId(camera.getDevice());
        if (deviceName == null) return;
        Size size = camera.getPreviewSize();
        if (size == null) return;
        try {
            if (prefs.getBoolean("save_latest_resolution", true)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", size.width);
                jsonObject.put("height", size.height);
                jsonObject.put("type", size.type);
                jsonObject.put("interval", size.interval);
                String existingString = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
                JSONObject top;
                try {
                    top = new JSONObject(existingString);
                } catch (Exception e) {
                    top = new JSONObject();
                }
                SharedPreferences.Editor editor = prefs.edit();
                top.put(deviceName, jsonObject);
                editor.putString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", top.toString());
                editor.commit();
            }
        } catch (Exception ignored) {

        }
    }

    // True while any video or audio encoder of either writer has started.
    public final boolean isStreaming() {
        return (firstStatus != null && ((firstStatus.videoEncoder != null && firstStatus.videoEncoder.started) ||
                (firstStatus.audioEncoder != null && firstStatus.audioEncoder.started)))
                || (dualCamera != null && ((dualCamera.videoEncoder != null && dualCamera.videoEncoder.started) ||
                (dualCamera.audioEncoder != null && dualCamera.audioEncoder.started)));
    }

    public final boolean hasAudioInput() {
        return usbAudio != null || secondAudioInput != null;
    }

}
