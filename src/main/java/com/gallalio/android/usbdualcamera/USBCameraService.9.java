package com.gallalio.android.usbdualcamera;

import app.audio.AudioInterface;
import app.codec.AVWriter;
import app.codec.CodecSession;
import app.overlay.OverlaySize;
import app.overlay.OverlayWindow;
import app.overlay.WatermarkOverlay;
import app.process.ProcessCallback;
import app.ui.SortComparator;
import app.ui.handlers.AppUtils;
import app.ui.handlers.BatteryReceiver;
import app.ui.handlers.ByteAccumulator;
import app.ui.handlers.CameraDeviceCallback;
import app.ui.handlers.CameraEntry;
import app.ui.handlers.CameraFrameBitSet;
import app.ui.handlers.CameraRequest;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.DeviceProfile;
import app.ui.handlers.GpsLocationListener;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.SegmentTimerTask;
import app.ui.handlers.ServiceHolder;
import app.ui.handlers.ServiceListener;
import app.ui.handlers.StreamServer;
import app.usb.StreamProfile;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, ProcessCallback {
    public ArrayList cameraItems;
    public Uri outputUri;
    public USBAudio usbAudio;
    public HandlerThread handlerThread;
    public Handler cameraHandler;
    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public Handler mainHandler;
    public WeakReference previewViewRef;
    public WeakReference previewViewRef2;
    public Surface previewSurface;
    public Surface previewSurface2;
    public CaptureRequest.Builder captureRequestBuilder;
    public USBAudio secondAudioInput;
    public AudioDeviceInfo audioDeviceInfo;
    public ByteBuffer frameBuffer2;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public StreamServer recorder;
    public AVWriter firstStatus;
    public AVWriter dualCamera;
    public CodecSession codecSession;
    public Timer timer;
    public AudioRecord audioRecord2;
    public WatermarkOverlay overlayRenderer;
    public MediaProjection mediaProjection;
    public RendererHolder rendererHolder;
    public Future future1;
    public WeakReference contextRef;
    public BatteryReceiver batteryReceiver;
    public LocationManager locationManager;
    // The id is at least 1359, so it is never zero or negative; startForeground rejects an id of
    // zero.
    public final int notificationId = Math.max(hashCode(), 1359);
    public boolean micEnabled = false;
    public int displayMode = 3; // 显示模式
    public boolean loopRecording = false; // 是否循环录像
    public boolean loopRecordingMotion = false;
    public String customText = "";
    public boolean addDeviceNameToFilename = false;
    public boolean gpsEnabled = false;
    public boolean isStorageTree = false;
    public String camera1Name = "";
    public String camera2Name = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    public String deviceTag = "";
    public volatile boolean audioMixRunning = true;
    public volatile boolean audioMixFailed = false;
    public volatile boolean audioEnabled2 = true;
    public volatile boolean cameraPaused = false;
    public final ByteAccumulator audioBuffer;
    public int frameSkip;
    public int frameSkipMix;
    public volatile float zoomLevel;
    public boolean recordPaused;
    public final ExecutorService executor;
    public final DeviceProfile encoder1;
    public final DeviceProfile encoder2;
    public final DeviceProfile encoder3;
    public int overlayWidth;
    public int channelCount;
    public int sampleRate;
    public boolean listRequested;
    public boolean listLoading;
    public boolean listLoaded;
    public final Object cameraLock;
    public String cameraId;
    public int camera2Width;
    public int camera2Height;
    public int videoWidth2;
    public int videoHeight2;
    public final OverlayWindow overlayWindow;
    public final ArrayList availableCameras;
    public long bytesWritten;
    public long lastFrameTime;
    public boolean motionTriggered;
    public final CameraServiceTask dispatcher1;
    public int recordSeconds;
    public boolean streaming;
    public final ServiceListener audioSink;
    public final ServiceListener audioSinkSecondary;
    public final Object writerLock;
    public final boolean[] flipHorizontal;
    public final boolean[] flipVertical;
    public long lastRecordTime;
    public final CameraFrameBitSet fileWriter;
    public final CameraFrameBitSet secondaryWriter;
    public final ServiceListener frameListener;
    public final ServiceListener frameListener2;
    public final CameraDeviceCallback cameraStateCallback;
    public final ImageAvailableListener imageListener;

    public final boolean ensureStoragePermission() {
        if (hasStorageAccess()) {
            return true;
        }
        // Status 33 is broadcast and a toast is shown before this method returns false.
        sendStatusBroadcast(33, -1);
        showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.write_storage_permission_prompt));
        return false;
    }

    public final void startAudioCapture(StreamProfile profile, int format, int sampleRate, int channels, boolean exclusive) {
        int result = (usbAudio = new USBAudio(this)).open(profile, exclusive);
        AudioRecord record = null;
        if (result == 0) {
            usbAudio.setCallback(audioSink);
            audioMixFailed = false;
            cameraPaused = false;
            if (audioMixRunning || audioEnabled2) {
                AudioInterface[] interfaces = usbAudio.getInterfaces();
                if (interfaces != null) {
                    // The found recorder is used only to read its rate and channel count, and it
                    // is released right after start.
                    record = AppUtils.findAudioRecord(interfaces, audioEnabled2 ? 2 : 0);
                }
            }
            if (record == null) {
                // A rate of 0 is passed on only when the device supports an automatic rate;
                // otherwise 48000 is used.
                int rate = sampleRate == 0 && !usbAudio.supportsAutoSampleRate() ? 48000 : sampleRate;
                usbAudio.start(format, rate, channels);
            } else {
                // Follow the format of the found recorder
                USBAudio audio = usbAudio;
                audio.start(audio.supportsFormat(16) ? 16 : 0, record.getSampleRate(), record.getChannelCount());
            }
            if (record != null) {
                try {
                    record.release();
                } catch (Exception e) {}
            }
            return;
        }
        // The field is cleared before close so no other code reaches a closed instance.
        USBAudio audio = usbAudio;
        usbAudio = null;
        audio.close();
    }

    public final void startForegroundNotification() {
        try {
            int types;
            // Foreground service types: media playback, microphone, camera, media projection
            if (c0.c_2.a(this, "android.permission.RECORD_AUDIO") == 0) {
                types = 130;
            } else {
                types = 2;
            }
            if (c0.c_2.a(this, "android.permission.CAMERA") == 0) {
                types |= 0x40;
            }
            int allTypes = mediaProjection != null ? types | 0x20 : types;
            startForeground(notificationId,
                    buildNotification(getString(com.gallalio.android.usbdualcamerapro.R.string.app_name),
                    getString(com.gallalio.android.usbdualcamerapro.R.string.running)), allTypes);
        } catch (Exception e) {
            // If startForeground throws, the service stops itself instead of running without a
            // notification.
            stopSelf();
        }
    }

    public final boolean hasStorageAccess() {
        // Access holds when the WRITE_EXTERNAL_STORAGE check returns 0 or the output tree is
        // accessible; otherwise AppUtils.canWriteStorage decides.
        if (c0.c_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !isStorageTreeAccessible()) {
            return AppUtils.canWriteStorage(this);
        }
        return true;
    }

    public final void startSecondaryAudio(StreamProfile profile, int format, int sampleRate, int channels) {
        // Only one secondary input is opened; later calls do nothing while it exists.
        if (secondAudioInput == null) {
            USBAudio audio = secondAudioInput = new USBAudio(this);
            int result = audio.open(profile, false);
            AudioRecord record = null;
            if (result != 0) {
                USBAudio failed = secondAudioInput;
                secondAudioInput = null;
                failed.close();
                return;
            }
            secondAudioInput.setCallback(audioSinkSecondary);
            USBAudio primary = usbAudio;
            // With a primary input open, this method returns early and skips the reset of
            // audioMixFailed and cameraPaused below.
            if (primary != null) {
                // Match the first audio input
                secondAudioInput.start(0, primary.getSampleRate(), usbAudio.getChannelCount());
                return;
            }
            audioMixFailed = false;
            cameraPaused = false;
            if (audioMixRunning || audioEnabled2) {
                AudioInterface[] interfaces = secondAudioInput.getInterfaces();
                if (interfaces != null) {
                    record = AppUtils.findAudioRecord(interfaces, audioEnabled2 ? 2 : 0);
                }
            }
            if (record == null) {
                int rate = sampleRate == 0 && !secondAudioInput.supportsAutoSampleRate() ? 48000 : sampleRate;
                secondAudioInput.start(format, rate, channels);
            } else {
                USBAudio second = secondAudioInput;
                second.start(second.supportsFormat(16) ? 16 : 0, record.getSampleRate(), record.getChannelCount());
            }
            if (record != null) {
                try {
                    record.release();
                } catch (Exception e) {}
            }
        }
    }

    // 启动 GPS 定位 (仅当有定位权限时启动)
    public final void startGpsLocation() {
        if (locationManager == null) {
            return;
        }
        deviceTag = getString(com.gallalio.android.usbdualcamerapro.R.string.osd_no_gps);
        ArrayList providerPriority = new ArrayList<>();
        providerPriority.add("gps");
        providerPriority.add("network");
        List<String> allProviders = locationManager.getAllProviders();
        int size = providerPriority.size();
        int index = 0;
        while (index < size) {
            Object item = providerPriority.get(index);
            index++;
            String provider = (String) item;
            if (!allProviders.contains(provider)) {
                continue;
            }
            if (!locationManager.isProviderEnabled(provider)) {
                showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.gps_off_prompt));
            }
            if (c0.c_2.a(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                // The last known location is always taken from "network", even when gps is the
                // provider being requested.
                Location lastKnown = locationManager.getLastKnownLocation("network");
                GpsLocationListener listener = locationListener;
                listener.lastLocation = lastKnown;
                try {
                    // Removing first keeps the listener from being registered twice on repeat
                    // calls. Updates come at most every 5000 ms or 20 m and are delivered on the
                    // main looper.
                    locationManager.removeUpdates(listener);
                    locationManager.requestLocationUpdates(provider, 5000L, 20.0F, locationListener, Looper.getMainLooper());
                    deviceTag = getString(com.gallalio.android.usbdualcamerapro.R.string.osd_gps_waiting);
                } catch (Exception e) {
                    deviceTag = getString(com.gallalio.android.usbdualcamerapro.R.string.osd_no_gps);
                }
            } else {
                deviceTag = getString(com.gallalio.android.usbdualcamerapro.R.string.osd_gps_no_permission);
            }
            // Only the first provider present on the device is used, even when it is disabled or
            // registration failed; network is never tried once gps exists.
            break;
        }
        // This is sent even when no provider exists, with deviceTag left at osd_no_gps. It is not
        // sent when locationManager is null.
        sendStatusBroadcast(26, -1);
    }

    public final boolean isStorageTreeAccessible() {
        Uri uri = outputUri;
        return uri != null && v0.a_2.f(this, uri).d();
    }

    public final void updateVideoSize() {
        if (primaryCamera != null && secondaryCamera != null) {
            // Two cameras: size depends on how they are laid out
            int mode = q.e.b(displayMode);
            // Mode 0 doubles the height and mode 1 doubles the width; from 1280x720 they give
            // 1280x1440 and 2560x720. Mode 2 keeps one frame size, and any other mode leaves the
            // size unchanged.
            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        return;
                    }
                    recorder.setVideoSize(getVideoWidth(), getVideoHeight());
                    return;
                }
                recorder.setVideoSize(getVideoWidth() * 2, getVideoHeight());
                return;
            }
            recorder.setVideoSize(getVideoWidth(), getVideoHeight() * 2);
            return;
        }
        recorder.setVideoSize(getVideoWidth(), getVideoHeight());
    }

    public final void startCameraThread() {
        // Repeat calls reuse the existing thread and handler.
        if (handlerThread == null) {
            (handlerThread = new HandlerThread("Camera2Run")).start();
            cameraHandler = new Handler(handlerThread.getLooper());
        }
    }

    public final void clearCameraLists() {
        listRequested = false;
        listLoading = false;
        listLoaded = false;
        cameraItems = null;
    }

    public final void reloadWatermark() {
        WatermarkOverlay overlay = overlayRenderer;
        int width = getVideoWidth();
        int height = getVideoHeight();
        // Old state is torn down under the overlay lock so the renderer never sees a mix of old
        // and new buffers. With the preference off, the overlay stays empty.
        synchronized (overlay) {
            AnimatedImageDrawable animated = overlay.animatedDrawable;
            if (animated != null) {
                animated.stop();
            }
            overlay.animatedDrawable = null;
            overlay.i420Buffer = null;
            overlay.alphaBuffer = null;
            Bitmap bitmap = overlay.bitmap;
            if (bitmap != null) {
                bitmap.recycle();
                overlay.bitmap = null;
            }
            overlay.lastFrame = null;
        }
        if (overlay.prefs.getBoolean("watermark_overlay", false)) {
            overlay.position = AppUtils.parseInt(0, overlay.prefs.getString("watermark_position", "0"));
            overlay.padding = overlay.prefs.getInt("watermark_padding_int", 0);
            int maxArea = overlay.prefs.getInt("watermark_max_area_occupied_int", 36);
            // Both limits are integer percentages of the video size; 1920x1080 at 36 gives a box
            // of 691x388.
            int maxWidth = width * maxArea / 100;
            int maxHeight = height * maxArea / 100;
            Context context = (Context) overlay.contextRef.get();
            // If the context has been collected, nothing is loaded and the overlay stays cleared.
            if (context != null) {
                try {
                    Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(PicturePickerPreference.getPictureFile(context)),
                            new OverlaySize(maxWidth, maxHeight));
                    AnimatedImageDrawable animatedDrawable;
                    if (drawable instanceof AnimatedImageDrawable) {
                        animatedDrawable = (AnimatedImageDrawable) drawable;
                        animatedDrawable.setRepeatCount(-1);
                        animatedDrawable.start();
                    } else {
                        animatedDrawable = null;
                    }
                    if (animatedDrawable != null) {
                        overlay.width = animatedDrawable.getIntrinsicWidth();
                        overlay.height = animatedDrawable.getIntrinsicHeight();
                        overlay.animatedDrawable = animatedDrawable;
                        // The overlay_wm thread is created once and kept for later reloads.
                        if (overlay.handlerThread == null) {
                            (overlay.handlerThread = new HandlerThread("overlay_wm")).start();
                            overlay.handler = new Handler(overlay.handlerThread.getLooper());
                            // An animated picture returns here. The still-bitmap path below runs
                            // only when decoding gave no animation or threw.
                            return;
                        }
                        return;
                    }
                } catch (Exception e) {}
                // Not animated: convert a still bitmap to I420 with alpha
                try {
                    Bitmap bitmap = overlay.loadBitmap(maxWidth, maxHeight);
                    if (bitmap != null) {
                        synchronized (overlay) {
                            overlay.width = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            overlay.height = bitmapHeight;
                            int bitmapWidth = overlay.width;
                            if (bitmapWidth > 0 && bitmapHeight > 0) {
                                // Each buffer takes width*height*2 bytes, so a 200x100 picture
                                // gets 40000 bytes each.
                                overlay.i420Buffer = ByteBuffer.allocateDirect(bitmapWidth * bitmapHeight * 2);
                                ByteBuffer alpha = overlay.alphaBuffer = ByteBuffer.allocateDirect(overlay.width * overlay.height * 2);
                                Decoder.nativeBitmapRGBAToI420Alpha(bitmap, overlay.i420Buffer, alpha);
                            } else {
                                // A zero-sized bitmap is recycled and both buffers stay null.
                                bitmap.recycle();
                            }
                        }
                    }
                } catch (Exception e) {
                    overlay.i420Buffer = null;
                    overlay.alphaBuffer = null;
                }
            }
        }
    }

    public final void openCamera2() {
        if (c0.c_2.a(this, "android.permission.CAMERA") == 0 && !TextUtils.isEmpty(cameraId) && isCameraReady()) {
            View view = (TextureView) AppUtils.getReferent(previewViewRef);
            List sizes = null;
            if (view != null) {
                CameraDevice device = cameraDevice;
                // A device that was opened without a preview surface is closed here so that the
                // code below reopens it with the current view.
                if (device != null && previewSurface == null) {
                    try {
                        device.close();
                    } catch (Exception e) {}
                    cameraDevice = null;
                    if (imageReader != null) {
                        // The reader is closed under the listener's lock so an image callback
                        // already in progress never sees a closed reader.
                        synchronized (imageListener) {
                            imageReader.close();
                            imageReader = null;
                        }
                    }
                    captureRequestBuilder = null;
                }
                view.setVisibility(0);
            } else {
                OverlayWindow window = overlayWindow;
                // Without a preview view, the overlay window is shown first and the open is left
                // for a later call. Once the window is shown, the open goes ahead with no view.
                if (!window.shown) {
                    window.show();
                    return;
                }
            }
            if (cameraDevice == null) {
                if (this.availableCameras.isEmpty()) {
                    loadCameraList();
                }
                try {
                    CameraEntry entry = findCamera(cameraId);
                    if (entry != null) {
                        String entryId = entry.id;
                        try {
                            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(entryId)
                                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (map != null) {
                                // Format 35 is ImageFormat.YUV_420_888. If the map lists no such
                                // sizes, or the characteristics query throws, sizes stays null and
                                // no camera is opened.
                                android.util.Size[] outputSizes = map.getOutputSizes(35);
                                if (outputSizes != null) {
                                    List sortedSizes = Arrays.asList(outputSizes);
                                    Collections.sort(sortedSizes, new SortComparator(2));
                                    sizes = sortedSizes;
                                }
                            }
                        } catch (Exception e) {}
                        if (sizes != null) {
                            android.util.Size size = chooseVideoSize(sizes);
                            if (size != null) {
                                camera2Width = size.getWidth();
                                camera2Height = size.getHeight();
                                showToast(0, this, entry.name);
                                // The state callback is delivered on the Camera2Run thread, so it
                                // can still run while the calling thread waits below.
                                startCameraThread();
                                // Wait until the state callback reports the camera
                                synchronized (cameraLock) {
                                    cameraManager.openCamera(entry.id, cameraStateCallback, cameraHandler);
                                    // This thread blocks until cameraLock is notified. Because
                                    // openCamera is called while this thread holds cameraLock, a
                                    // notify taken under the same lock on the cameraHandler thread
                                    // cannot arrive before wait starts and releases the lock.
                                    cameraLock.wait();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void stopRecording(boolean discard) {
        StringBuilder builder = new StringBuilder(255);
        AVWriter writer = firstStatus;
        if (writer.active) {
            String fileName = writer.fileName;
            v0.a_2 document = writer.document;
            builder.append(fileName);
            firstStatus.stop(new CameraRequest(this, discard, document, 0));
        }
        // firstStatus is always replaced by a fresh writer. dualCamera is replaced only when it
        // was active, so a null one stays null.
        firstStatus = new AVWriter(this);
        AVWriter writer2 = dualCamera;
        if (writer2 != null && writer2.active) {
            String fileName = writer2.fileName;
            v0.a_2 document = writer2.document;
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(fileName);
            dualCamera.stop(new CameraRequest(this, discard, document, 1));
            dualCamera = new AVWriter(this);
        }
        // The toast appears only when at least one file was stopped; two files read as "a, b".
        if (builder.length() == 0) {
            return;
        }
        String names = builder.toString();
        showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.save) + "\"" + names + "\"");
    }

    public final boolean isMicAudioReady() {
        return micEnabled && audioMixRunning && !audioMixFailed && hasAudioInput();
    }

    public final void startStreaming(String url) {
        if (recorder != null && isCameraReady()) {
            sendStatusBroadcast(8, -1);
            // Settings and size are refreshed before any publisher is added, so an SRT publisher
            // starts with the current width, height and rates.
            loadVideoSettings();
            updateVideoSize();
            recorder.setFrameSkip(frameSkip, frameSkipMix);
            StreamServer server = recorder;
            CopyOnWriteArrayList srtList = server.srtPublishers;
            CopyOnWriteArrayList rtmpList = server.rtmpPublishers;
            if (AppUtils.isRtmpUrl(url)) {
                Iterator iterator = rtmpList.iterator();
                // Add a publisher unless one already streams to this url
                do {
                    if (!iterator.hasNext()) {
                        RTMPPublisher publisher = new RTMPPublisher();
                        Reference reference = server.statusCallbackRef;
                        if (reference != null) {
                            IStatusCallback callback = (IStatusCallback) reference.get();
                            // If the callback was collected, the publisher gets a reference to
                            // null.
                            publisher.callbackRef = new WeakReference<>(callback);
                        }
                        rtmpList.add(publisher);
                        publisher.start(url);
                        return;
                    }
                } while (!url.equals(((RTMPPublisher) iterator.next()).url));
            } else if (AppUtils.isSrtUrl(url)) {
                Iterator iterator = srtList.iterator();
                do {
                    if (!iterator.hasNext()) {
                        SRTPublisher publisher = new SRTPublisher();
                        Reference reference = server.statusCallbackRef;
                        if (reference != null) {
                            IStatusCallback callback = (IStatusCallback) reference.get();
                            publisher.callbackRef = new WeakReference<>(callback);
                        }
                        srtList.add(publisher);
                        publisher.start(url, server.width, server.height, server.frameRate, server.sampleRate, server.channelCount);
                        return;
                    }
                } while (!url.equals(((SRTPublisher) iterator.next()).url));
            }
        }
    }

    public final void attachSecondPreview() {
        if (rendererHolder != null) {
            TextureView view = (TextureView) AppUtils.getReferent(previewViewRef2);
            if (view != null) {
                view.setVisibility(0);
                // The surface is made once and reused, with its buffer sized to the second video.
                // If the texture is not available yet, nothing is added and no broadcast is sent.
                if (previewSurface2 == null) {
                    SurfaceTexture surfaceTexture = view.getSurfaceTexture();
                    if (surfaceTexture != null) {
                        surfaceTexture.setDefaultBufferSize(videoWidth2, videoHeight2);
                        previewSurface2 = new Surface(surfaceTexture);
                    }
                }
                Surface surface = previewSurface2;
                if (surface != null) {
                    // The surface's hash code is the key it is registered under.
                    rendererHolder.addSurface(surface.hashCode(), previewSurface2, false);
                    sendStatusBroadcast(28, -1);
                }
            }
        }
    }

    public final boolean isSecondaryRecordReady() {
        return micEnabled && audioEnabled2 && !cameraPaused && mediaProjection != null;
    }

    public final boolean startRecording(boolean motion) {
        // Already recording counts as success and reports status 0 again.
        if (isRecordingActive()) {
            sendStatusBroadcast(0, -1);
            return true;
        }
        // The storage check comes before the camera check, and the audio buffer below is reset
        // even when the camera check then fails.
        if (!ensureStoragePermission()) {
            sendStatusBroadcast(1, -1);
            return false;
        }
        // Reset the audio buffer, shrinking it if it grew too large
        synchronized (audioBuffer) {
            ByteAccumulator buffer = audioBuffer;
            buffer.readIndex = 0;
            buffer.writeIndex = 0;
            // The indices are reset on every start. The array is replaced, and overflowed cleared,
            // only when it is larger than 8192 bytes.
            if (buffer.data.length > 8192) {
                buffer.data = new byte[8192];
                buffer.overflowed = false;
            }
        }
        if (!isCameraReady()) {
            sendStatusBroadcast(1, -1);
            return false;
        }
        recordPaused = false;
        loadVideoSettings();
        this.motionTriggered = motion;
        if (beginRecording(motion)) {
            bytesWritten = 0L;
            lastFrameTime = 0L;
            Timer timer = this.timer;
            // The earlier timer is cancelled and dropped so only one segment task ticks at a time.
            if (timer != null) {
                timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
            recordSeconds = 0;
            (this.timer = new Timer(true)).schedule(new SegmentTimerTask(this, motion), 1000L, 1000L);
            Handler handler = mainHandler;
            if (handler != null) {
                handler.postDelayed(dispatcher1, 500L);
            }
            // Storage is prepared only when loop recording is on for this kind of recording,
            // motion or manual.
            if (motion ? loopRecordingMotion : loopRecording) {
                prepareStorage(motion);
            }
            sendStatusBroadcast(0, -1);
            return true;
        }
        sendStatusBroadcast(1, -1);
        return false;
    }
}
