package com.gallalio.android.usbdualcamera;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.view.Surface;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import capture.CaptureRecorder;
import capture.CaptureSource;
import app.codec.AVWriter;
import codec.EglEncoder;
import app.ui.handlers.AudioCaptureThread;
import app.ui.handlers.ByteAccumulator;
import app.ui.handlers.CameraDeviceCallback;
import app.ui.handlers.CameraFrameBitSet;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.CaptureCallback;
import app.ui.handlers.FrameBuffer;
import app.ui.handlers.GpsLocationListener;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.Resolution;
import app.ui.handlers.ServiceBinder;
import app.ui.handlers.ServiceCallbacks;
import app.ui.handlers.ServiceHolder;
import handlers.ServiceReceiver;
import handlers.StreamServer;
import n.f_2;
import net.StatusReporter;
import overlay.WatermarkOverlay;
import stream.CameraController;
import stream.StreamProfile;
import app.ui.MultiKeyComparator;
import app.ui.ViewStateHolder;

@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, StatusReporter {

    public static final SparseIntArray sparseIntArrayDefault = new SparseIntArray();
    // SimpleDateFormat is not thread-safe, and this instance is static and shared, so it must not
    // be used from several threads at once. "SSSS" pads the milliseconds to four digits.
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    public static final MultiKeyComparator comparator = new MultiKeyComparator(7);
    public ArrayList availableCameras;
    public SharedPreferences prefs;
    public Uri outputUri;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public HandlerThread handlerThread;
    public AudioTrack audioTrack;
    public Handler cameraHandler;
    public ArrayList frameList;
    public AudioDeviceInfo audioDevice;
    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public Handler mainHandler;
    public ImageReader imageReader2;
    public WeakReference previewViewRef;
    public WeakReference previewViewRef2;
    public Surface previewSurface;
    public Surface previewSurface2;
    public CaptureRequest.Builder captureRequestBuilder;
    public AudioManager audioManager;
    public USBAudio secondAudioInput;
    public PendingIntent mediaButtonIntent;
    public AudioTrack audioTrack2;
    public AudioDeviceInfo audioDevice2;
    public SimpleDateFormat dateFormat;
    public ByteBuffer frameBuffer;
    public ByteBuffer frameBuffer2;
    public PowerManager.WakeLock wakeLock;
    public CameraController cameraManager2;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public StreamServer streamServer;
    public SuperCamera superCamera;
    public AVWriter videoWriter;
    public AVWriter videoWriter2;
    public AudioCaptureThread audioCaptureThread;
    public AudioRecord audioRecord;
    public EglEncoder eglEncoder;
    public Timer timer;
    public AudioRecord audioRecord2;
    public CaptureRecorder captureRecorder;
    public AudioRecord audioRecordMix;
    public MediaProjection mediaProjection;
    public StaticLayout primaryLayout;
    public ByteBuffer mixBuffer;
    public RendererHolder rendererHolder;
    public StaticLayout bottomTextLayout;
    public Future future1;
    public AudioDeviceInfo micDevice;
    public Future future2;
    public WeakReference callbackRef;
    public WeakReference callbackRef2;
    public com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder leftSettings;
    public ServiceReceiver syncReceiver;
    public com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder prefFragmentMix;
    public ViewStateHolder leftRenderer;
    public LocationManager locationManager;
    public ViewStateHolder recorderMix;
    // Always at least 1359, so a negative or small hashCode becomes 1359.
    public final int notificationId = Math.max(hashCode(), 1359);
    public boolean initialized = false;
    public boolean rtmpStarted = false;
    public boolean audioReady = false;
    public boolean audioEnabled = false;
    public boolean audioMixRunning = false;
    public boolean hardwareEnabled = true;
    public int previewWidth = 640;
    public int previewHeight = 480;
    public int cameraMode = UVCCamera.TYPE_STANDARD;
    public long minFrameInterval = 0L;
    public boolean jpegEnabled = false;
    public int displayMode = 3;
    public int secondaryDisplayMode = 3;
    public int pipQuality = 0;
    public int jpegQuality = 66;
    public int osdSize = 16;
    public final ServiceBinder binder = new ServiceBinder(this);
    public final LinkedList firstSaveQueue = new LinkedList<>();
    public final LinkedList audioQueue = new LinkedList<>();
    public final ArrayList listeners = new ArrayList<>();
    public final ArrayList sizeListMix = new ArrayList<>();
    public final ServiceReceiver mediaButtonReceiver = new ServiceReceiver(this, 2);
    public final Object lock = new Object();
    public boolean fourGbLimit = true;
    public boolean loopRecording = false;
    public boolean loopRecordingMotion = false;
    public int segmentLengthVideo = 10;
    public int segmentLengthMotion = 10;
    public long recordingStartTime = 0L;
    public long lastRecordTime = 0L;
    public boolean exifLocation = false;
    public boolean autoRestart = true;
    public boolean gpsEnabled = true;
    public boolean displayBattery = false;
    public boolean displayGpsLocation = false;
    public boolean isStopping = false;
    public int elapsedSeconds = 0;
    public String customText = "";
    public final TextPaint textPaint = new TextPaint();
    public boolean dispFps = false;
    public boolean addDeviceNameToFilename = false;
    public boolean isStorageTree = false;
    public boolean hasSession = false;
    public String camera1Name = "";
    public String camera2Name = "";
    public String infoText = "";
    public String cameraId = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    public String deviceTag = "";
    public boolean previewEnabled = true;
    public volatile boolean destroying = false;
    public volatile boolean audioEnabledPrimary = true;
    public volatile boolean cameraPaused = false;
    public volatile boolean audioEnabledSecondary = true;
    public volatile boolean cameraPaused2 = false;
    public float audioGainLeft = 1.0F;
    public float audioGainRight = 1.0F;
    public float audioGainOut = 1.0F;
    public float audioGainOutAlt = 1.0F;
    public WeakReference usbDeviceRefMix = null;
    public WeakReference lastWeakRef = null;
    public final ByteAccumulator audioBuffer;
    public int videoWidth2;
    public int videoHeight2;
    public int freeBufferCount;
    public int pipPosition2;
    public int channelCount;
    public volatile float zoomLevel;
    public int frameCounter;
    public volatile boolean cameraReady;
    public final MotionDetection motionDetection;
    public boolean motionDetected;
    public boolean motionDetectionEnabled;
    public boolean motionTriggered;
    public final ExecutorService executor;
    public final ExecutorService recordExecutor;
    public final ExecutorService encodeExecutor;
    public final FrameBuffer primaryFrame;
    public final FrameBuffer secondaryFrame;
    public final FrameBuffer mixFrame;
    public int audioVolume;
    public int channelMode;
    public int frameCount;
    public int frameCount2;
    public boolean hevcBypass;
    public boolean h264Bypass;
    public boolean mjpgBypass;
    public final ServiceReceiver batteryReceiver;
    public volatile boolean keepRunning;
    public final Object audioLock;
    public String outputFilename;
    public boolean isRecording;
    public boolean isRecording2;
    public int videoWidth;
    public int videoHeight;
    public int bitrate;
    public int frameRate;
    public final CaptureSource cameraSource;
    public final CaptureSource screenSource;
    public final ArrayList cameraItems;
    public final ServiceCallbacks deviceCallback;
    public long lastFrameTime;
    public long lastFrameTime2;
    public boolean isCameraTwo;
    public final CameraServiceTask dispatcher1;
    public final CameraServiceTask dispatcher2;
    public int retryCount;
    public boolean audioReady2;
    public final WatermarkOverlay watermarkOverlay;
    public final ServiceCallbacks audioSink;
    public final ServiceCallbacks audioSinkSecondary;
    public final Object frameLock;
    public final boolean[] cameraOpened;
    public final boolean[] cameraStreaming;
    public long statusInterval;
    public final CameraFrameBitSet primaryWriter;
    public final CameraFrameBitSet secondaryWriter;
    public final ServiceCallbacks primaryListener;
    public final ServiceCallbacks deviceHandler;
    public final CameraServiceTask scheduledTask;
    public final CameraDeviceCallback cameraStateCallback;
    public final ImageAvailableListener imageListener;
    public final ImageAvailableListener imageListener2;
    public int cameraWidth;
    public int cameraHeight;
    public final CaptureCallback captureCallback;

    public USBCameraService() {
        // 8192-byte buffer that starts with both positions at 0 and full set to false.
        ByteAccumulator accumulator = new ByteAccumulator();
        accumulator.readPosition = 0;
        accumulator.writePosition = 0;
        accumulator.full = false;
        accumulator.data = new byte[8192];
        audioBuffer = accumulator;
        videoWidth2 = 0;
        videoHeight2 = 0;
        freeBufferCount = 0;
        pipPosition2 = 0;
        channelCount = 0;
        zoomLevel = 1.0F;
        frameCounter = 0;
        cameraReady = false;
        motionDetection = new MotionDetection();
        motionDetected = false;
        motionDetectionEnabled = false;
        motionTriggered = false;
        // Each executor runs its tasks one at a time in the order they were submitted. Work on one
        // executor never overlaps other work on the same executor, but it can overlap work on the
        // other two.
        executor = Executors.newSingleThreadExecutor();
        recordExecutor = Executors.newSingleThreadExecutor();
        encodeExecutor = Executors.newSingleThreadExecutor();
        primaryFrame = new FrameBuffer();
        secondaryFrame = new FrameBuffer();
        mixFrame = new FrameBuffer();
        audioVolume = 100;
        channelMode = 1;
        frameCount = 0;
        frameCount2 = 0;
        hevcBypass = false;
        h264Bypass = false;
        mjpgBypass = false;
        batteryReceiver = new ServiceReceiver(this, 0);
        keepRunning = true;
        audioLock = new Object();
        outputFilename = null;
        isRecording = false;
        isRecording2 = false;
        videoWidth = 0;
        videoHeight = 0;
        bitrate = 0;
        frameRate = 0;
        cameraSource = new CaptureSource("camera");
        screenSource = new CaptureSource("screen");
        cameraItems = new ArrayList<>();
        deviceCallback = new ServiceCallbacks(this, 4);
        lastFrameTime = 0L;
        lastFrameTime2 = 0L;
        isCameraTwo = false;
        dispatcher1 = new CameraServiceTask(this, 13);
        dispatcher2 = new CameraServiceTask(this, 14);
        retryCount = 0;
        audioReady2 = false;
        watermarkOverlay = new WatermarkOverlay(this);
        audioSink = new ServiceCallbacks(this, 0);
        audioSinkSecondary = new ServiceCallbacks(this, 1);
        frameLock = new Object();
        cameraOpened = new boolean[]{false, false};
        cameraStreaming = new boolean[]{false, false};
        statusInterval = 1000L;
        primaryWriter = new CameraFrameBitSet(this, 0);
        secondaryWriter = new CameraFrameBitSet(this, 1);
        primaryListener = new ServiceCallbacks(this, 2);
        deviceHandler = new ServiceCallbacks(this, 3);
        scheduledTask = new CameraServiceTask(this, 9);
        cameraStateCallback = new CameraDeviceCallback(this);
        imageListener = new ImageAvailableListener(this, 0);
        imageListener2 = new ImageAvailableListener(this, 1);
        cameraWidth = 0;
        cameraHeight = 0;
        captureCallback = new CaptureCallback(this);
    }

    public static void setPreviewWidth(USBCameraService service, int w) {
        service.previewWidth = w;
    }

    public static boolean isSupportedDevice(UsbDevice device) {
        return CameraController.isCamera(device) || isVendorCameraDevice(device);
    }

    public static int getPreviewHeight(USBCameraService service) {
        return service.previewHeight;
    }

    public static void setPreviewHeight(USBCameraService service, int h) {
        service.previewHeight = h;
    }

    // Passes 0 for format, sample rate and channel count.
    public static void startDefaultAudio(USBCameraService service, StreamProfile config, boolean exclusive) {
        service.startAudioCapture(config, 0, 0, 0, exclusive);
    }

    // Returns video devices other than excludeDevice. excludeDevice must not be null, because
    // equals is called on it.
    public static ArrayList findOtherDevices(USBCameraService service, UsbDevice excludeDevice) {
        final ArrayList results = new ArrayList();
        final ArrayList allCameras = service.cameraManager2.getDeviceList();
        int n = allCameras.size();
        for (int i = 0; i < n; i++) {
            final Object o = allCameras.get(i);
            final UsbDevice device = (UsbDevice) o;
            final boolean b = excludeDevice.equals(device);
            if (!b) {
                final int n2 = hasVideoInterface(device) ? 1 : 0;
                if (n2 != 0 && service.cameraManager2.hasPermission(device)) {
                    results.add(device);
                }
            }
        }
        // Fallback when no other device has permission. This second pass returns every other video
        // device and skips the permission check, so callers may receive devices they cannot open
        // yet.
        if (results.isEmpty()) {
            int n3 = allCameras.size();
            for (int j = 0; j < n3; j++) {
                final Object o2 = allCameras.get(j);
                final UsbDevice device2 = (UsbDevice) o2;
                final boolean b2 = excludeDevice.equals(device2);
                if (!b2) {
                    final int n4 = hasVideoInterface(device2) ? 1 : 0;
                    if (n4 != 0) {
                        results.add(device2);
                    }
                }
            }
        }
        return results;
    }

    // Builds the sizes present in both lists, matched on width and height and kept in the order of
    // a. Only the first match in b is used, so duplicate sizes in b are ignored. The result holds
    // new Size copies, so changing them leaves both inputs untouched.
    public static ArrayList intersectSizes(List a, List b) {
        final ArrayList result = new ArrayList();
        for (final Object itemA : a) {
            for (final Object itemB : b) {
                if (((Size) itemA).width == ((Size) itemB).width && ((Size) itemA).height == ((Size) itemB).height) {
                    final Size merged = new Size((Size) itemA);
                    // Frame intervals are merged only when both sides list them. If either side is
                    // null, the merged size gets an empty array and a default interval of 0.
                    final boolean has72fps = ((Size) itemA).frameIntervals != null && ((Size) itemB).frameIntervals != null;
                    if (has72fps) {
                        final f_2 map = new f_2(0);
                        for (final long f72 : ((Size) itemA).frameIntervals) {
                            // The map key is a rate rounded to thousandths, so an interval from b
                            // that gives the same key replaces the one from a. For example, 333333
                            // gives 10000000000 / 333333 = 30000, then 30000 / 1000.0 = 30.0. An
                            // interval of 0 makes this long division throw ArithmeticException.
                            map.put((float) (10000000000L / f72) / 1000.0f, f72);
                        }
                        for (final long f73 : ((Size) itemB).frameIntervals) {
                            map.put((float) (10000000000L / f73) / 1000.0f, f73);
                        }
                        final n.e values = (n.e) map.values();
                        final long[] frameList = new long[values.a.c];
                        final Iterator it = values.iterator();
                        int j = 0;
                        while (it.hasNext()) {
                            frameList[j] = (long) it.next();
                            ++j;
                        }
                        Arrays.sort(frameList);
                        merged.frameIntervals = frameList;
                    } else {
                        merged.frameIntervals = new long[0];
                    }
                    // The merged size counts as supported only when both sources support it.
                    merged.supported = (((Size) itemA).supported && ((Size) itemB).supported);
                    merged.defaultFrameInterval = ((merged.frameIntervals.length > 0) ? merged.frameIntervals[0] : 0L);
                    result.add(merged);
                    break;
                }
            }
        }
        return result;
    }

    public static long getMinFrameInterval(USBCameraService service) {
        return service.minFrameInterval;
    }

    // Compares only the text before the first '.', or the whole string when there is no dot. For
    // example, "abc.1" and "abc.2" count as the same. If either argument is null, the result is
    // true.
    public static boolean sameDeviceBase(String a, String b) {
        if (a != null && b != null) {
            int dotA = a.indexOf(".");
            String baseA = dotA >= 0 ? a.substring(0, dotA) : a;
            int dotB = b.indexOf(".");
            String baseB = dotB >= 0 ? b.substring(0, dotB) : b;
            return baseA.equals(baseB);
        }
        return true;
    }

    // Reopens the given camera at a size supported by both cameras. frameList is computed once and
    // reused until refreshCommonSizes replaces it. If the list is empty, no size is chosen and the
    // camera is neither stopped nor reopened.
    public static void configureCamera(UVCCamera camera, USBCameraService service) {
        if (service.frameList == null) {
            service.frameList = service.findCommonSizes();
        }
        ArrayList frameList = service.frameList;
        Size selectedSize = null;
        if (!frameList.isEmpty()) {
            // Prefer saved resolution if available
            selectedSize = service.getSavedResolution();
            if (selectedSize != null) {
                // The saved resolution is looked up again so that it is only used if it is still
                // in the common list, and so that a copy is returned.
                selectedSize = findSize(frameList, selectedSize.width, selectedSize.height);
            }
            // Fallback chain: previous selection -> 640x480 -> last in list
            if (selectedSize == null) {
                selectedSize = findSize(frameList, service.previewWidth, service.previewHeight);
                if (selectedSize == null) {
                    selectedSize = findSize(frameList, 640, 480);
                    if (selectedSize == null) {
                        // The last entry is copied, so later changes to previewWidth and
                        // previewHeight do not touch the shared list.
                        selectedSize = new Size((Size) frameList.get(frameList.size() - 1));
                    }
                }
            }
        }
        UsbDevice ctrlBlock = camera.getDevice();
        if (ctrlBlock != null && selectedSize != null) {
            String deviceName = service.getDeviceName(ctrlBlock);
            Resolution resolution = service.getAudioConfig();
            // These devices and the format index are read before stopping the camera. Both
            // primaryCamera and secondaryCamera must be non-null here.
            UsbDevice audioDevice1 = service.usbAudio != null ? service.usbAudio.getDevice() : null;
            UsbDevice audioDevice2 = service.secondAudioInput != null ? service.secondAudioInput.getDevice() : null;
            UsbDevice primaryDev = service.primaryCamera.getDevice();
            UsbDevice secondaryDev = service.secondaryCamera.getDevice();
            boolean isPrimary = camera == service.primaryCamera;
            int savedFormat = camera.formatIndex;
            if (isPrimary) {
                // The running camera is stopped before a new UVCCamera is opened on the same
                // device.
                service.stopCameraOne();
            } else {
                service.stopCameraTwo();
            }
            service.scheduleFrameUpdate();
            service.previewWidth = selectedSize.width;
            service.previewHeight = selectedSize.height;
            if (service.prefs.getBoolean("reduce_framerate", true)) {
                // Only intervals strictly between 0 and 1333333 raise the limit. Example: interval
                // 333333 with zoomLevel 2.0 gives max(current, 166666). The long cast truncates.
                if (selectedSize.frameInterval < 1333333L && selectedSize.frameInterval > 0L) {
                    service.minFrameInterval = Math.max(service.minFrameInterval, (long) (selectedSize.frameInterval / service.zoomLevel));
                } else {
                    // Otherwise the existing limit is divided by zoomLevel, without using this
                    // size's interval.
                    service.minFrameInterval = (long) (service.minFrameInterval / service.zoomLevel);
                }
            }
            UVCCamera uvccam = new UVCCamera(service);
            try {
                uvccam.open(service.cameraManager2.openDevice(ctrlBlock), savedFormat, service.zoomLevel);
                // If the format cannot be applied, the new camera is destroyed and the method
                // returns. The old camera stays stopped and the field keeps its old reference.
                if (!service.selectCameraFormat(uvccam)) {
                    uvccam.destroy();
                    service.showToast(1, service, deviceName + ":" + service.getString(com.gallalio.android.usbdualcamerapro.R.string.uvc_error_apply_format_and_resolution));
                    return;
                }
                // An unsupported size only produces a warning. Opening continues.
                if (!service.isCameraSizeSupported(uvccam)) {
                    String needMjpgMsg = deviceName + ":" + service.getString(com.gallalio.android.usbdualcamerapro.R.string.mjpeg_required);
                    service.sendStatusMessage(needMjpgMsg);
                    service.showToast(1, service, needMjpgMsg);
                }
                // Audio inputs start only when a config exists, no input of that kind is running
                // yet, the device is known and permission is granted.
                if (resolution != null) {
                    if (service.usbAudio == null && audioDevice1 != null && service.cameraManager2.hasPermission(audioDevice1)) {
                        // Exclusive is true only when the audio device is neither camera's USB
                        // device. Both checks use the devices captured before the stop.
                        boolean exclusive = !audioDevice1.equals(primaryDev) && !audioDevice1.equals(secondaryDev);
                        service.startAudioCapture(service.cameraManager2.openDevice(audioDevice1), resolution.format, resolution.sampleRate, resolution.channelCount, exclusive);
                    }
                    if (service.secondAudioInput == null && audioDevice2 != null && service.cameraManager2.hasPermission(audioDevice2)) {
                        service.startSecondaryAudio(service.cameraManager2.openDevice(audioDevice2), resolution.format, resolution.sampleRate, resolution.channelCount);
                    }
                }
                if (isPrimary) {
                    // The primary camera must use primaryListener and primaryWriter, and the
                    // secondary camera deviceHandler and secondaryWriter. Swapping them would
                    // route frames to the wrong slot.
                    service.primaryCamera = uvccam;
                    int kind = uvccam.deviceType;
                    if (kind == UVCCamera.TYPE_ALTERNATE) {
                        service.leftSettings = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(uvccam, service);
                    } else if (UVCCamera.isVendorType(kind)) {
                        service.leftRenderer = new ViewStateHolder(uvccam, service);
                    }
                    uvccam.setFrameCallback(service.primaryListener);
                    uvccam.setRecordCallback(service.primaryWriter);
                } else {
                    service.secondaryCamera = uvccam;
                    int kind = uvccam.deviceType;
                    if (kind == UVCCamera.TYPE_ALTERNATE) {
                        service.prefFragmentMix = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(uvccam, service);
                    } else if (UVCCamera.isVendorType(kind)) {
                        service.recorderMix = new ViewStateHolder(uvccam, service);
                    }
                    uvccam.setFrameCallback(service.deviceHandler);
                    uvccam.setRecordCallback(service.secondaryWriter);
                }
                // Only TYPE_STANDARD cameras get the raw frame callback.
                if (uvccam.deviceType == UVCCamera.TYPE_STANDARD) {
                    uvccam.setRawFrameCallback(service.deviceCallback);
                }
                Size previewSz = uvccam.getCurrentSize();
                if (previewSz != null) {
                    service.jpegEnabled = previewSz.jpeg;
                }
                // The error callback is set before startPreview so that errors raised while
                // starting are delivered.
                uvccam.setErrorCallback(new androidx.fragment.app.c_2(service, 8, uvccam));
                service.loadFrameSettings();
                uvccam.startPreview();
                // The second argument is 0 for the primary camera and 1 for the secondary.
                service.sendStatusBroadcast(18, isPrimary ? 0 : 1);
            } catch (Exception e) {
                // Cleanup runs in finally, so the replug toast is shown even when destroy itself
                // throws.
                try {
                    uvccam.destroy();
                } catch (Exception ignored) {
                } finally {
                    service.showToast(1, service, deviceName + ":" + service.getString(com.gallalio.android.usbdualcamerapro.R.string.please_replug_the_device));
                }
            }
        }
    }

    public static boolean applyFormat(UVCCamera camera, USBCameraService service) {
        return service.selectCameraFormat(camera);
    }

    // Same as startDefaultAudio but for the second input, with no exclusive flag.
    public static void startDefaultSecondaryAudio(USBCameraService service, StreamProfile config) {
        service.startSecondaryAudio(config, 0, 0, 0);
    }

    public static void setLeftSettings(USBCameraService service, com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder holder) {
        service.leftSettings = holder;
    }

    public static void setLeftRenderer(USBCameraService service, ViewStateHolder holder) {
        service.leftRenderer = holder;
    }

    public static ServiceCallbacks getPrimaryListener(USBCameraService service) {
        return service.primaryListener;
    }

    public static String getCamera1Name(USBCameraService service) {
        return service.camera1Name;
    }

    public static void setCamera1Name(USBCameraService service, String name) {
        service.camera1Name = name;
    }

    public static void setPrefFragmentMix(USBCameraService service, com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder holder) {
        service.prefFragmentMix = holder;
    }

    // Formats vendor id, product id and the value stored for the device key, each as four
    // uppercase hex digits. A missing entry shows as 0000. For example, 0x1234, 0x5678 and no
    // entry give "1234-5678@0000". A null device gives null.
    public static String describeDevice(UsbDevice device) {
        String description = null;
        if (device != null) {
            description = String.format(
                    "%04X-%04X@%04X",
                    device.getVendorId(), device.getProductId(),
                    sparseIntArrayDefault.get(getDeviceKey(device), 0)
            );
        }
        return description;
    }

    public static void setRecorderMix(USBCameraService service, ViewStateHolder holder) {
        service.recorderMix = holder;
    }

    public static ServiceCallbacks getDeviceHandler(USBCameraService service) {
        return service.deviceHandler;
    }

    public static CameraFrameBitSet getSecondaryWriter(USBCameraService service) {
        return service.secondaryWriter;
    }

    public static String getCamera2Name(USBCameraService service) {
        return service.camera2Name;
    }

    public static void setCamera2Name(USBCameraService service, String name) {
        service.camera2Name = name;
    }

    public static ServiceCallbacks getDeviceCallback(USBCameraService service) {
        return service.deviceCallback;
    }

    public static void setJpegEnabled(USBCameraService service, boolean enabled) {
        service.jpegEnabled = enabled;
    }

    public static void attachFrameCallback(UVCCamera camera, USBCameraService service) {
        camera.setErrorCallback(new androidx.fragment.app.c_2(service, 8, camera));
    }

    // Returns a copy of the first size matching both width and height, or null when none matches.
    public static Size findSize(List list, int width, int height) {
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Object next = it.next();
            Size size = (Size) next;
            boolean matches = width == size.width && height == size.height;
            if (matches) {
                return new Size((Size) next);
            }
        }
        return null;
    }

    // The prompt appears only for a version strictly between 2.0 and 3.0, such as "2.1". "2.0" and
    // "3.0" show nothing. A null or unparsable version throws inside the try and is ignored
    // silently.
    public static void checkUsb3Speed(USBCameraService service, StreamProfile profile) {
        try {
            float usbRate = Float.parseFloat(profile.deviceInfo.usbVersion);
            if (usbRate > 2.0f && usbRate < 3.0f) {
                service.showToast(1, service, service.getString(com.gallalio.android.usbdualcamerapro.R.string.usb_3_prompt));
            }
        } catch (Exception ignored) {}
    }

    public static USBAudio getSecondAudioInput(USBCameraService service) {
        return service.secondAudioInput;
    }

    public static void refreshCommonSizes(USBCameraService service) {
        service.frameList = service.findCommonSizes();
    }

    public static void stopCameraTwoOf(USBCameraService service) {
        service.stopCameraTwo();
    }

    public static boolean isCameraReady(USBCameraService service) {
        return service.cameraReady;
    }

    public static void stopCameraOneOf(USBCameraService service) {
        service.stopCameraOne();
    }

    public static int getChannelCount(USBCameraService service) {
        return service.channelCount;
    }

    public static void selectAudioSourceOf(USBCameraService service) {
        service.selectAudioSource();
    }

    public static boolean checkCameraSize(UVCCamera camera, USBCameraService service) {
        return service.isCameraSizeSupported(camera);
    }
}
