package com.gallalio.android.usbdualcamera;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamerapro.R;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.codec.AVWriter;
import codec.NetworkUtils;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import enums.DisplayModeHelper;
import monitor.CameraHolder;
import overlay.CameraSettings;
import overlay.ToastTask;
import overlay.WatermarkOverlay;
import publish.LiveListener;
import rtmp.LiveStatus;
import app.ui.ViewStateHolder;
import usb.CameraController;
import usb.DeviceFilter;
import util.ToastHelper;

import app.ui.handlers.AppUtils;
import app.ui.handlers.AudioCaptureThread;
import app.ui.handlers.CameraDeviceCallback;
import app.ui.handlers.CameraEntry;
import app.ui.handlers.CameraServiceTask;
import handlers.ControlReceiver;
import app.ui.handlers.FrameBuffer;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.MjpegServer;
import app.ui.handlers.ServiceBinder;
import app.ui.handlers.ServiceCallbacks;
import app.ui.handlers.ServiceHolder;

@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, LiveListener {
    public ArrayList extraItems;
    public SharedPreferences prefs;
    public Uri outputUri;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public HandlerThread handlerThread;
    public Handler cameraHandler;
    public AudioDeviceInfo inputDevice;
    public CameraManager cameraManager;
    public CameraCaptureSession captureSession;
    public Handler mainHandler;
    public AudioManager audioManager;
    public USBAudio secondAudioInput;
    public PendingIntent mediaButtonIntent;
    public AudioDeviceInfo secondaryInputDevice;
    public ByteBuffer frameBuffer2;
    public PowerManager.WakeLock wakeLock;
    public CameraController cameraManager2;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public MjpegServer recorder;
    public SuperCamera superCamera;
    public AVWriter firstStatus;
    public AVWriter dualCamera;
    public AudioCaptureThread micReadThread;
    public AudioRecord audioRecord;
    public NetworkUtils eglEncoder;
    public AudioRecord audioRecord2;
    public WatermarkOverlay overlayRenderer;
    public AudioRecord audioRecordMix;
    public MediaProjection mediaProjection;
    public RendererHolder rendererHolder;
    public Future primaryFuture;
    public AudioDeviceInfo audioDevice2;
    public Future secondaryFuture;
    public WeakReference contextRef;
    public ControlReceiver batteryReceiver;
    public LocationManager locationManager;
    public ViewStateHolder viewState;
    // hashCode() can be negative or small, so the id is kept at 1359 or above. A foreground
    // notification needs a non-zero id, and any hash below 1359 becomes exactly 1359.
    public final int notificationId = Math.max(hashCode(), 1359);
    public boolean running = false;
    public boolean micEnabled = false;
    public boolean hevcBypass = false;
    public boolean h264Bypass = false;
    public boolean mjpgBypass = false;
    public boolean hardwareEnabled = true;
    public int displayMode = 3;
    public int bufferCount = 16;
    public final ServiceBinder binder = new ServiceBinder(this);
    public final ControlReceiver mediaButtonReceiver = new ControlReceiver(this, 2);
    public boolean fourGbLimit = true;
    public boolean loopRecording = false;
    public boolean loopRecordingMotion = false;
    public int segmentLengthVideo = 10;
    public int segmentLengthMotion = 10;
    public long lastRecordSize = 0L;
    public long recordSize = 0L;
    public boolean exifLocation = false;
    public final TextPaint textPaint = new TextPaint();
    public boolean dispFps = false;
    public boolean addDeviceNameToFilename = false;
    public boolean gpsEnabled = false;
    public boolean isStorageTree = false;
    public volatile boolean destroying = false;
    public volatile boolean audioMixRunning = true;
    public volatile boolean audioEnabled2 = true;
    public float audioGainLeft = 1.0F;
    public float audioGainRight = 1.0F;
    public float audioGainOut = 1.0F;
    public int videoWidth;
    public int videoHeight;
    public volatile float zoomLevel;
    public final MotionDetection motionDetection;
    public boolean motionActive;
    public boolean dualCameraActive;
    public final ExecutorService executor;
    public final ExecutorService recordExecutor;
    public final ExecutorService encodeExecutor;
    public final ServiceCallbacks deviceCallback;
    public final ControlReceiver frameSink;
    public String cameraId;
    public int overlayIndex;
    public final CameraSettings audioQueue2;
    public final CameraSettings audioQueueMix;
    public final ArrayList<CameraEntry> availableCameras;
    public final FrameBuffer frameHandler;
    public long lastUpdateTime;
    public boolean pendingRestart;
    public boolean pendingUpdate;
    public final CameraHolder logger;
    public final Object audioLock;
    public final boolean[] flipHorizontal;
    public final boolean[] flipVertical;
    public final ImageAvailableListener imageListener;
    public final CameraDeviceCallback cameraStateCallback;
    public int statusCode;

    // The list is cleared first, so it stays empty when camera permission is missing or
    // enumeration throws. Entries are gathered in a HashSet, so their order is not kept.
    public final void enumerateCameras() {
        availableCameras.clear();
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
            return;
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            HashSet<CameraEntry> cameraSet = new HashSet<>();
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharact = cameraManager.getCameraCharacteristics(cameraId);
                // This key may be absent, which returns null; such a camera is treated as a plain
                // camera.
                int availableCapabilities[] = cameraCharact.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean hasCapabilities = false;
                if (availableCapabilities != null) {
                    for (int availableCapability : availableCapabilities)
                        if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == availableCapability) {
                            hasCapabilities = true;
                            break;
                        }
                }
                // a logical multi-camera is listed once per physical camera
                if (hasCapabilities) {
                    // A logical camera with at most one physical id is listed under its own id,
                    // like any other camera.
                    ArrayList<String> physicalCameras = new ArrayList<>(cameraCharact.getPhysicalCameraIds());
                    if(physicalCameras.size() > 1)
                        for (String physicalCameraId : physicalCameras)
                            cameraSet.add(new CameraEntry(this, cameraId, physicalCameraId, physicalCameraId));
                    else cameraSet.add(new CameraEntry(this, cameraId, cameraId, cameraId));
                } else cameraSet.add(new CameraEntry(this, cameraId, cameraId, cameraId));
            }
            // Entries are copied only after every id has been read, so an exception part way
            // through leaves the list empty.
            availableCameras.addAll(cameraSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Toasts must be shown on the main looper. From other threads the toast is posted there, and
    // it is dropped when mainHandler is null because onCreate did not get past its availability
    // check.
    public final void showToast(int length, Context context, String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ToastHelper.show(length, context, message);
        } else {
            Handler handler = mainHandler;
            if (handler == null) return;
            handler.post(new ToastTask(this, context, message, length));
        }
    }

    @Override public final IBinder onBind(Intent intent) { return this.binder; }

    @Override public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // From Android 14 on, the virtual display is not resized here on configuration changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            if (virtualDisplay != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                applyResolution(metrics.widthPixels, metrics.heightPixels);
            }

    }

    // The foreground notification is started before anything else. All the remaining setup runs
    // only when AppUtils.isAvailable passes, and otherwise these fields stay null.
    @Override public final void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setTheme(R.style.AppTheme);
        startForegroundNotification();
        if (AppUtils.isAvailable(this)) {

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, USBCameraService.class.getCanonicalName());
                // Not reference counted, so one release undoes any number of acquires.
                wakeLock.setReferenceCounted(false);
            }


            mainHandler = new Handler(Looper.getMainLooper());
            recorder = new MjpegServer(this);
            recorder.serviceRef = new WeakReference<>(this);
            recorder.statusCallbackRef = new WeakReference<>(this);

            XmlResourceParser parser = getResources().getXml(R.xml.device_filter);
            List<DeviceFilter> filters = new ArrayList<>();
            try {
                // Only start tags are handed to DeviceFilter.parse, and null results are skipped.
                // A parse error ends the walk but keeps the filters read so far.
                for (int i = parser.getEventType(); i != XmlResourceParser.END_DOCUMENT; i = parser.next())
                    if (i == XmlResourceParser.START_TAG) {
                        DeviceFilter filter = DeviceFilter.parse(this, parser);
                        if (filter != null) filters.add(filter);
                    }
            } catch (XmlPullParserException e) {
                Log.d("DeviceFilter", "XmlPullParserException", e);
            } catch (IOException e) {
                Log.d("DeviceFilter", "IOException", e);
            }

            List<DeviceFilter> list = Collections.unmodifiableList(filters);

            cameraManager2 = new CameraController(this, logger);
            ArrayList<DeviceFilter> filters2 = cameraManager2.deviceFilters;
            filters2.clear();
            filters2.addAll(list);


            // This filter is appended after the ones from the XML resource.
            DeviceFilter deviceFilter = new DeviceFilter(-1, -1, 1, -1, -1, null, null, null, false);
            cameraManager2.deviceFilters.add(deviceFilter);

            motionDetection.callbackRef = new WeakReference<>(this);
            motionActive = false;

            gpsEnabled = prefs.getBoolean("mail_send_snapshot", false);
            dualCameraActive = prefs.getBoolean("mail_smtp_notify", false);
            isStorageTree = prefs.getBoolean("upload_manual_recording_to_ftp_server", false);

            dispFps = prefs.getBoolean("disp_fps", false);

            boolean locationDisp = prefs.getBoolean("exif_location", false);
            // Location is written only when the preference is on and fine location permission is
            // granted. The LocationManager is fetched only in that case.
            if (locationDisp && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                locationDisp = true;
            else
                locationDisp = false;

            exifLocation = locationDisp;
            if (exifLocation) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            addDeviceNameToFilename = prefs.getBoolean("add_device_name_on_filename_2", false);
            hardwareEnabled = prefs.getBoolean("use_hardware_decoder_uvc", true);
            micEnabled = prefs.getBoolean("enable_mic", false);

            // Both mixing options depend on the microphone and are off whenever it is off.
            audioMixRunning = prefs.getBoolean("mix_with_usb_audio", false) && micEnabled;
            audioEnabled2 = prefs.getBoolean("mix_with_output", false) && micEnabled;

            // Without RECORD_AUDIO, each requested audio option is switched off and shows its own
            // long toast.
            if ((micEnabled || audioMixRunning || audioEnabled2) && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                if (micEnabled) {
                    micEnabled = false;
                    ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.mic_permission) + "\n" + getString(R.string.mic_disable_by_permission));
                }
                if (audioMixRunning) {
                    audioMixRunning = false;
                    ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.mix_with_usb_audio_failed) + "\n" + getString(R.string.mic_disable_by_permission));
                }
                if (audioEnabled2) {
                    audioEnabled2 = false;
                    ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.mix_with_output_failed) + "\n" + getString(R.string.mic_disable_by_permission));
                }
            }

            overlayRenderer = new WatermarkOverlay(this);
            firstStatus = new AVWriter(this);

            // The second writer exists only for separate recording. Elsewhere a null dualCamera
            // means one combined recording.
            if (prefs.getBoolean("recording_separately", false))
                dualCamera = new AVWriter(this);

            // The JPEG warning is ignored unless the correction preference is on.
            UVCCamera.nativeSetIgnoreJpegWarning(!prefs.getBoolean("mjpg_correction_2", false));

            h264Bypass = prefs.getBoolean("h264_bypass", false);
            hevcBypass = prefs.getBoolean("hevc_bypass", false);
            mjpgBypass = prefs.getBoolean("mjpg_bypass", false);

            loadOutputSettings();
            loadDisplaySettings();

            cameraId = prefs.getString("camera_overlay_camera2key", null);

            audioQueue2.attach(this);
            audioQueueMix.attach(this);

            motionDetection.timeout = prefs.getInt("motion_timeout", 15);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                Intent intent = new Intent(this, RemoteMediaButtonReceiver.class);
                intent.setAction(Intent.ACTION_MEDIA_BUTTON);
                // From Android 12 a PendingIntent must state its mutability.
                mediaButtonIntent = PendingIntent.getBroadcast(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0);
                audioManager.registerMediaButtonEventReceiver(mediaButtonIntent);
            }

            int type = prefs.getInt("last_audio_input_device_type", AudioDeviceInfo.TYPE_UNKNOWN);
            int deviceId = prefs.getInt("last_audio_input_device_id", -1);
            audioDevice2 = null;
            AudioDeviceInfo builtinMic = null;
            // A saved device is used only when both its id and its type match a current input. The
            // built-in microphone is looked up only when a saved device was stored but not found.
            if (type != AudioDeviceInfo.TYPE_UNKNOWN && deviceId >= 0 && audioManager != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo device : devices) {
                    if (device.getId() == deviceId && device.getType() == type) {
                        audioDevice2 = device;
                        break;
                    }
                }
                if (audioDevice2 == null) {
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                            builtinMic = device;
                            break;
                        }
                    }
                }
            }

            // With no saved device and no match, this stays null and the record's preferred device
            // is left unset.
            if (audioDevice2 != null) {} else audioDevice2 = builtinMic;

            IntentFilter filter = new IntentFilter();
            filter.addAction("_com.gallalio.android.usbdualcamera_ACTION_MEDIA_BUTTON_EVENT");
            LocalBroadcastManager.getInstance(this).registerReceiver(mediaButtonReceiver, filter);

            fourGbLimit = prefs.getBoolean("four_gb_limit", true);
            loopRecording = prefs.getBoolean("loop_recording", false);
            loopRecordingMotion = prefs.getBoolean("loop_recording_motion", false);
            // Negative segment lengths are clamped to 0.
            segmentLengthVideo = Math.max(0, AppUtils.parseLongOr(0, prefs.getString("each_segment_length_video", "0")));
            segmentLengthMotion = Math.max(0, AppUtils.parseLongOr(0, prefs.getString("each_segment_length_motion", "0")));

            lastRecordSize = AppUtils.parseLongOr(0, prefs.getString("space_limit", "0"));
            long recordSizeMotion = AppUtils.parseLongOr(0, prefs.getString("space_limit_motion", "0"));
            // The limits are stored in GB and converted to bytes: 2 becomes 2 × 1073741824 =
            // 2147483648.
            lastRecordSize *= 1073741824L;
            recordSize = recordSizeMotion * 1073741824L;

            // This receiver is always unregistered in onDestroy, so it must be registered whenever
            // setup gets this far.
            registerReceiver(frameSink, new IntentFilter(Intent.ACTION_SHUTDOWN));
            outputUri = null;

            if (prefs.getBoolean("save_to_sdcard", false)) {
                String sdcardUri = prefs.getString("sdcard_path_uri", "");
                if (MainFragment.isValidSdcardPath(this, sdcardUri)) {
                    outputUri = Uri.parse(sdcardUri);
                    // The persisted grant keeps access to the chosen folder after the app
                    // restarts.
                    getContentResolver().takePersistableUriPermission(outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.sdcard_path_summary));
            }

            // start watching for USB devices and permission results
            CameraController controller = cameraManager2;
            // The lock plus the null check on permissionIntent make this registration happen once.
            // A destroyed controller is never re-registered.
            synchronized (controller) {
                if (!controller.destroyed && controller.permissionIntent == null) {
                    Context context = (Context) controller.contextRef.get();
                    if (context != null) {
                        Intent permissionIntent = new Intent(controller.actionUsbPermission);
                        // Setting the package makes the permission broadcast explicit, which newer
                        // Android releases require for a mutable PendingIntent.
                        permissionIntent.setPackage(context.getPackageName());
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (sdkInt >= Build.VERSION_CODES.S) {
                            controller.permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                        } else {
                            controller.permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
                        }
                        IntentFilter usbFilter = new IntentFilter(controller.actionUsbPermission);
                        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        // From Android 14 a context-registered receiver must declare whether it is
                        // exported.
                        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            context.registerReceiver(controller.usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(controller.usbReceiver, usbFilter);
                        }
                    }
                    // The device sets start empty for the first device check, which runs 200 ms
                    // later on the controller's handler.
                    controller.attachedDevices.clear();
                    controller.openedDevices.clear();
                    controller.permittedDevices.clear();
                    controller.handler.postDelayed(controller.deviceCheckRunnable, 200L);
                }
            }
        }
    }

    // The flag is volatile and is raised first, so threads still running during teardown can see
    // it before any resource below is released.
    @Override public final void onDestroy() {
        destroying = true;
        super.onDestroy();

        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }

        cameraHandler = null;


        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaButtonReceiver);

        if (audioManager != null && mediaButtonIntent != null) audioManager.unregisterMediaButtonEventReceiver(mediaButtonIntent);

        if (batteryReceiver != null) unregisterReceiver(batteryReceiver);
        unregisterReceiver(frameSink);

        CameraController cameraController = cameraManager2;
        if (cameraController != null) cameraController.destroy();

        stopRecording();
        // Task 10 is queued after recording stops. If the executor rejects it, it runs inline on
        // this thread. The shutdowns that follow let queued tasks finish but do not wait for them.
        CameraServiceTask task = new CameraServiceTask(this, 10);
        try {
            executor.execute(task);
        } catch (Exception ignored) {
            task.run();
        }
        executor.shutdown();
        recordExecutor.shutdown();
        encodeExecutor.shutdown();


        SharedPreferences.Editor edit =  prefs.edit();
        edit.putString("camera_overlay_camera2key", cameraId);
        // commit() writes synchronously, so the chosen camera key is stored before the service
        // goes away.
        edit.commit();

        audioQueue2.detach(this);
        audioQueueMix.detach(this);

        WatermarkOverlay overlay = overlayRenderer;
        // Overlay sources are cleared under the overlay's lock. Pending handler work is removed
        // before its thread quits, and the bitmap is recycled last, under the same lock, so a
        // holder of that lock never sees a recycled bitmap.
        synchronized (overlay) {
            AnimatedImageDrawable drawable = overlay.animatedDrawable;
            if (drawable != null) drawable.stop();
            overlay.animatedDrawable = null;
            overlay.source = null;
            overlay.sourceUri = null;
        }
        Handler overlayHandler = overlay.handler;
        if (overlayHandler != null) overlayHandler.removeCallbacksAndMessages(null);
        overlay.handler = null;
        HandlerThread overlayThread = overlay.handlerThread;
        if (overlayThread != null) {
            overlayThread.quitSafely();
            overlay.handlerThread = null;
        }
        overlay.listener = null;
        synchronized (overlay) {
            Bitmap bitmap = overlay.bitmap;
            if (bitmap != null) {
                bitmap.recycle();
                overlay.bitmap = null;
            }
        }
        stopForeground(true);
    }

    // Only the failing URL is stopped. The whole live stream is stopped and status 9 is sent only
    // when no other publisher is still running.
    @Override public final void onLiveConnectFailed(LiveStatus params) {
        this.stopPublisher(params.url);
        showToast(Toast.LENGTH_LONG, this, getString(R.string.rtmp_push_connect_failed) + "\n" + params.url);
        if (recorder.isPublishing()) return;
        stopLiveStream();
        sendStatusBroadcast(9,-1);
    }

    @Override public final void onLiveConnected(LiveStatus params) {
        // The microphone is started so that audio is available to the stream.
        startMicrophone();
        recorder.setVideoSize(videoWidth, videoHeight);
        // Every stream queue is reset to 10 once a connection is made.
        recorder.videoStream.queueSize = 10;
        recorder.mjpegStream.queueSize = 10;
        recorder.audioStream.queueSize = 10;
        recorder.secondaryStream.queueSize = 10;
        sendStatusBroadcast(7, -1);
        showToast(Toast.LENGTH_LONG, this, getString(R.string.rtmp_push_started, params.url));
    }

    @Override public final void onLiveDisconnect(LiveStatus params) {}

    @Override public final void onLivePrepareReconnect(LiveStatus params) { sendStatusBroadcast(10, -1); }

    @Override public final void onLiveWillReconnecting(LiveStatus params) {
        // Nothing happens when there is no recorder or no camera to reconnect.
        if (recorder == null || !hasCamera()) return;
        sendStatusBroadcast(8, -1);
        startMicrophone();
        updateStreamLayout();
        recorder.setVideoSize(videoWidth, videoHeight);
    }

    // The notification is refreshed on every start. START_STICKY lets the system restart the
    // service with a null intent, which is handled below.
    @Override public final int onStartCommand(Intent intent, int i, int i2) {
        startForegroundNotification();
        if (intent != null) {
            String action = intent.getAction();
            if ("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record".equals(action)) {
                toggleMotionRecording();
            } else if ("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_snapshot".equals(action)) {
                takeSnapshot(false);
            } else if ("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server".equals(action)) {
                if (recorder.serverRunning) recorder.stopServer();
                else recorder.startServer();
            }
        }
        return START_STICKY;
    }

    // With a separate second writer and both cameras open, each camera is encoded at its own size.
    // Otherwise the combined frame is checked: 1280x720 in layout 0 becomes 2560x720, and in
    // layout 1 it becomes 1280x1440.
    public final boolean canRecordResolution() {
        if (dualCamera != null && secondaryCamera != null && primaryCamera != null)
            return AVWriter.hasVideoCodec(this, getVideoWidth(), getVideoHeight());
        int w = getVideoWidth();
        int h = getVideoHeight();
        // a combined dual-camera frame doubles one side, depending on the layout
        if (isDualCamera() && !hasSecondaryOutput())
            switch (DisplayModeHelper.modeIndex(displayMode)) {
                case 0: w *= 2; break;
                case 1: h *= 2; break;
            }
        return AVWriter.hasVideoCodec(this, w, h);
    }

    // Volumes are stored per audio device as JSON. Missing fields fall back to 1.0, while an
    // unknown key or an empty or malformed string keeps the current volumes.
    public final void loadMixVolumes() {
        String key = getAudioDeviceKey();
        if (key != null) {
            String settings = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_mix_volume_settings", "");
            try {
                JSONObject object = new JSONObject(settings);
                if (object.has(key)) {
                    JSONObject volumes = object.getJSONObject(key);
                    audioGainLeft = (float) volumes.optDouble("usbAudioMixVolume", 1.0);
                    audioGainRight = (float) volumes.optDouble("usbAudioSecondaryMixVolume", 1.0);
                    audioGainOut = (float) volumes.optDouble("builtInMicMixVolume", 1.0);
                }
            } catch (Exception e) {
                // missing or malformed settings keep the current volumes
            }
        }
    }

    public final void startMicrophone() {
        try {
            // Status 29 is sent when output mixing is wanted but no MediaProjection exists yet.
            // Recording continues either way.
            if (audioEnabled2 && mediaProjection == null) {
                sendStatusBroadcast(29, -1);
            }
            if (!micEnabled) {
                stopMicrophone();
                return;
            }
            // the built-in microphone is only used while no USB audio input is open
            if (usbAudio == null && secondAudioInput == null) {
                // Only one AudioRecord and one read thread exist at a time, so calling again while
                // they run does nothing.
                if (audioRecord == null && micReadThread == null) {
                    AudioRecord record = AppUtils.createAudioRecord(new int[1]);
                    audioRecord = record;
                    if (record == null) {
                        return;
                    }
                    record.setPreferredDevice(audioDevice2);
                    audioRecord.startRecording();
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        (micReadThread = new AudioCaptureThread(this)).start();
                        return;
                    }
                    // A record that fails to reach the recording state is released and cleared, so
                    // a later call can try again.
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    showToast(Toast.LENGTH_LONG, this, getString(R.string.mic_occupied));
                    return;
                }
                return;
            }
            // While any USB audio input is open, the built-in microphone is stopped.
            stopMicrophone();
        } finally {
            // The audio status is updated on every exit path, including the early returns.
            updateAudioStatus();
        }
    }
}
