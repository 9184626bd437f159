/*
 * Runs a foreground service that opens up to two USB cameras, or one split device held in
 * superCamera, along with USB audio inputs and the built-in microphone. It feeds file writers, a
 * local streaming server with RTMP and SRT publishers, snapshot queues and motion detection.
 * Static entry points such as onVideoFrame and onAudioData take each frame or PCM block, blend
 * overlays, mix audio and hand the result to the AVWriter objects and the server. Per-device JSON
 * in SharedPreferences restores resolution, audio format, flips and UVC controls when cameras
 * reopen. State leaves through sendStatusBroadcast, which also refreshes the notification, and
 * most fields are shared between the executor, handler threads and frame callbacks.
 */
package com.gallalio.android.usbdualcamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.serenegiant.glutils.AbstractRendererHolder;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.Adts.Encoder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder;
import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbdualcamerapro.R;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import capture.CaptureSource;
import app.audio.AudioInterface;
import app.codec.AVWriter;
import app.codec.EncoderBase;
import app.codec.HwH264UvcDecoder;
import app.codec.Renderer;
import app.codec.VideoEncoder;
import app.overlay.OverlaySize;
import app.overlay.OverlayWindow;
import app.ui.handlers.AppUtils;
import app.ui.handlers.AudioCaptureThread;
import app.ui.handlers.AudioConfig;
import app.ui.handlers.ByteAccumulator;
import app.ui.handlers.CameraDeviceCallback;
import app.ui.handlers.CameraEntry;
import app.ui.handlers.CameraFrameBitSet;
import app.ui.handlers.CameraRequest;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.CaptureCallback;
import app.ui.handlers.DelayedTask;
import app.ui.handlers.ExecutorTask;
import app.ui.handlers.FrameBuffer;
import app.ui.handlers.GpsLocationListener;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.MjpegServer;
import app.ui.handlers.RefreshTask;
import app.ui.handlers.ReopenCamerasTask;
import app.ui.handlers.SegmentTimerTask;
import app.ui.handlers.ServiceBinder;
import app.ui.handlers.ServiceCallbacks;
import app.ui.handlers.ServiceHolder;
import app.ui.handlers.ServiceReceiver;
import app.ui.handlers.SnapshotWriter;
import events.StatusListener;
import holders.CameraHolder;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import overlay.ToastTask;
import recording.Muxer;
import overlay.WatermarkOverlay;
import rtmp.LiveStatus;
import storage.MediaScanEntry;
import tasks.ImageSaveTask;
import usb.CameraController;
import usb.DeviceFilter;
import usb.StreamProfile;
import usbaudio.UsbAudioFormat;
import util.ToastHelper;
import app.ui.MultiKeyComparator;
import app.ui.SortComparator;
import app.ui.ViewStateHolder;

/**
 * Core service responsible for managing USB cameras, audio capture, screen mirroring,
 * and multi-stream output handling.
 * Foreground service that owns the USB cameras, audio inputs, file writers and the streaming
 * server. Most fields are public and shared across threads; only the volatile ones and those
 * guarded by audioLock, the encoder stream or firstSaveQueue have any ordering guarantee here.
 * Notification building, screen overlay setup, camera and audio teardown,
 * and stream/recording state queries.
 */
@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, StatusListener {

    // Holds a per-device number, looked up with the vendor/product key from getDeviceKey.
    // describeDevice prints it after the @ and openCameras passes it to UVCCamera.open. A key that
    // was never stored reads as 0, so such a device is described with the suffix @0000.
    public static final SparseIntArray sparseIntArrayDefault = new SparseIntArray();
    // SimpleDateFormat is not thread-safe, and this instance is static and shared, so it must not
    // be used from several threads at once. "SSSS" pads the milliseconds to four digits.
    // Locale.US keeps the digits ASCII whatever the device locale is. The millisecond field is
    // zero-padded to four digits, so 7 ms is written as 0007.
    // Locale.US keeps the digits ASCII in file names whatever the device locale is.
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    // Same pattern and locale as fileNameFormat, but a separate static instance, so formatting
    // with one does not touch the other's internal calendar. Like fileNameFormat, it must not be
    // shared between threads.
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    // Orders UVC Size lists. selectCameraFormat sorts with it and, as its last resort, takes the
    // final element. findCommonSizes returns lists sorted by it, and applyCameraMode falls back to
    // their last entry. This comparator therefore decides which size those fallbacks pick.
    public static final MultiKeyComparator SIZE_COMPARATOR = new MultiKeyComparator(7);
    public static final MultiKeyComparator comparator = new MultiKeyComparator(7);
    public ArrayList cachedList;
    public ArrayList extraItems;
    public ArrayList cameraItems;
    // Loaded in onCreate. The many getBoolean and getString calls in this class do no null check,
    // so none of them may run before onCreate.
    public SharedPreferences prefs;
    // Tree URI of a folder picked on removable storage. onCreate sets it only when save_to_sdcard
    // is on and the stored URI passes MainFragment.isValidSdcardPath. Null sends recordings to
    // MediaStore or to the direct output path instead, as startWriter and getAvailableStorageBytes
    // show.
    public Uri outputUri;
    // Mirror of the screen, made by startScreenOverlay from mediaProjection; it draws into
    // rendererHolder's surface. applyResolution returns at once while it is null, and
    // stopScreenCapture detaches and releases it.
    public VirtualDisplay virtualDisplay;
    // First USB audio input, made by startAudioCapture and dropped by onUsbDeviceDetached. While
    // it or secondAudioInput is open, startMicrophone keeps the built-in microphone closed.
    public USBAudio usbAudio;
    // Thread named Camera2Run, started once by startCameraThread. Its looper runs the camera2
    // state callback and the imageReader2 listener. onDestroy quits it and clears cameraHandler.
    public HandlerThread handlerThread;
    // Playback track for the primary input. stopAudioTrack copies its preferred output device into
    // audioDevice before releasing it.
    public AudioTrack audioTrack;
    public Handler cameraHandler;
    // Cached result of findCommonSizes. applyCameraMode recomputes it only while it is null, so
    // each path that changes which cameras are open sets it to null: stopCameraOne, stopCameraTwo,
    // releaseCameras and clearSupportedSizes.
    public ArrayList frameList;
    public AudioDeviceInfo audioDevice;
    public AudioDeviceInfo inputDevice;
    public CameraManager cameraManager;
    // Camera2 device opened by openCamera2 for the camera overlay. clearCameraState and
    // closeCameraResources close it and drop imageReader and captureRequestBuilder together with
    // it.
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    // Reader paired with cameraDevice. Every close of it happens while holding the imageListener
    // monitor.
    public ImageReader imageReader;
    public Handler mainHandler;
    // RGBA reader, two images deep, that receives the mirrored screen from rendererHolder; its
    // listener is rightOutput on cameraHandler. Every close happens while holding the rightOutput
    // monitor, and applyResolution makes a new reader at each resize.
    public ImageReader imageReader2;
    // TextureView for the camera2 overlay. openCamera2 shows the overlay window instead while this
    // holds no view, and clearCameraState and closeCameraResources hide the view.
    public WeakReference previewViewRef;
    // TextureView that shows the mirrored screen. attachPreviewSurface wraps its SurfaceTexture
    // into previewSurface2, and stopScreenCapture hides it.
    public WeakReference previewViewRef2;
    public Surface previewSurface;
    // Surface over previewViewRef2's texture, registered in rendererHolder under its own hashCode.
    // releasePreviewSurface removes it by the same id before releasing it.
    public Surface previewSurface2;
    public CaptureRequest.Builder captureRequestBuilder;
    public AudioManager audioManager;
    // Second USB audio input, made only by startSecondaryAudio. With both inputs open, onAudioData
    // mixes the samples queued in audioBuffer into the main block, and getAudioConfig reports
    // device id 0.
    public USBAudio secondAudioInput;
    public PendingIntent mediaButtonIntent;
    // Playback track for the second input. stopAudioTrackMix keeps its preferred device in
    // audioDeviceInfo before releasing it.
    public AudioTrack audioTrackMix;
    public AudioTrack audioTrack2;
    public AudioDeviceInfo secondaryInputDevice;
    public AudioDeviceInfo audioDevice2;
    public AudioDeviceInfo audioDeviceInfo;
    // Built by loadDisplaySettings from custom_dt_format in the device locale. drawOverlay formats
    // the current time with it on every call.
    public SimpleDateFormat dateFormat;
    public ByteBuffer extraBuffer;
    // Set to null under lock whenever the layout or the set of open cameras changes, so its next
    // user allocates one for the new size.
    public ByteBuffer frameBuffer;
    public ByteBuffer frameBuffer2;
    public ByteBuffer mixFrameBuffer;
    public ByteBuffer pixelBuffer;
    // Partial wake lock made in onCreate with reference counting off, so a single release ends it
    // however many times it was acquired. openCameras acquires it when it is not held, and the
    // stop methods release it once no camera is left.
    public PowerManager.WakeLock wakeLock;
    // Lists attached USB devices, keeps their permission state and opens them into StreamProfile
    // objects. onCreate registers its USB receiver and onDestroy destroys it.
    public CameraController cameraController;
    // Camera slots 0 and 1. The stop methods null a slot before closing its camera, and
    // openCameras fills slot 0 before slot 1.
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    // Local streaming server. It also owns the RTMP and SRT publisher lists and the H.264, H.265
    // and auxiliary stream encoders. onCreate creates it only when AppUtils.isAvailable passes,
    // and many methods use it without a null check.
    public MjpegServer recorder;
    // A single device driven as one camera. When it is set, notification and display-name code
    // uses its name instead of the two slots, and flip settings are read and saved under index 0.
    public SuperCamera superCamera;
    // Writer for the combined recording, or for camera 0 when secondaryWriter exists.
    // stopRecorders replaces it with a new AVWriter after every stop, so a finished writer is
    // never reused.
    public AVWriter primaryWriter;
    // Present only when recording_separately was on in onCreate. With two cameras, a non-null
    // value gives each camera its own file and its own snapshot; hasSecondaryOutput tests exactly
    // this field.
    public AVWriter secondaryWriter;
    public AVWriter videoWriter;
    public AVWriter videoWriter2;
    public AudioCaptureThread audioCaptureThread;
    // Reads the built-in microphone. stopMicrophone ends it by clearing its running flag and then
    // forgets it; the thread is never joined here.
    public AudioCaptureThread micReadThread;
    // Built-in microphone recorder from startMicrophone. selectAudioSource takes its rate and
    // channels before any USB input's.
    public AudioRecord audioRecord;
    // Shared GL renderer, made lazily by getEglContext unless hw_use_legacy_api is on. renderFrame
    // uploads a frame into it at most once per call and hands the resulting EGLSurface to each
    // surface-input encoder and to saveSnapshot.
    public Renderer eglRenderer;
    // Daemon timer that runs a SegmentTimerTask every second while recording. startRecording and
    // stopRecording cancel, purge and null it.
    public Timer timer;
    // CAMCORDER-source recorder made by startAudioRecord for mixing the phone's microphone into
    // USB audio. mixAudio releases it when no writer or stream takes audio, and
    // onUsbDeviceDetached releases it when a USB input goes away.
    public AudioRecord audioRecord2;
    // Image watermark. blendOverlay blends its I420 and alpha buffers into each frame, and
    // reloadWatermark rebuilds them.
    public WatermarkOverlay overlayRenderer;
    // Playback-capture recorder built from mediaProjection, used to mix device output into the
    // audio. Its creation, start, stop and release all happen inside audioLock. stopMicrophone
    // only stops it, so mixAudio can start it again without a new projection.
    public AudioRecord audioRecordMix;
    // Screen projection obtained in startForegroundWithProjection. stopScreenCapture keeps it
    // while audioRecordMix exists, because that recorder was built from it.
    public MediaProjection mediaProjection;
    // Cached StaticLayout of the OSD lines. drawOverlay rebuilds it when the text changes, and a
    // text-size change or loadDisplaySettings sets it to null.
    public StaticLayout primaryLayout;
    // Direct buffer that holds the queued samples taken from audioBuffer in onAudioData. It is
    // replaced when a block larger than its capacity arrives.
    public ByteBuffer mixBuffer;
    // Scratch buffer for reads from audioRecord2 and audioRecordMix. mixAudio allocates twice the
    // block size, so a 4096-byte block gets 8192 bytes and slightly larger later blocks fit
    // without a new allocation.
    public ByteBuffer audioBuffer2;
    // Renders the virtual display's output to several surfaces keyed by int ids. imageReader2 and
    // previewSurface2 each use their own hashCode as the id.
    public RendererHolder rendererHolder;
    public StaticLayout bottomTextLayout;
    public StaticLayout watermarkLayout;
    public Future future1;
    public Future future2;
    public Future primaryFuture;
    public Future secondaryFuture;
    public AudioDeviceInfo micDevice;
    public WeakReference callbackRef;
    public WeakReference callbackRef2;
    public WeakReference previewRef;
    public WeakReference secondPreviewRef;
    public WeakReference displayRef = null;
    public WeakReference secondDisplayRef = null;
    public WeakReference viewRef;
    public WeakReference contextRef;
    public WeakReference listenerRef;
    public WeakReference activityRef = null;
    // Made for slot 0 only when that camera's frameFormat is FRAME_FORMAT_H264. stopCameraOne
    // calls releaseDecoders on it and nulls it. primaryHevcHolder plays the same role for HEVC
    // formats, and the secondary pair does the same for slot 1.
    public com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder primaryH264Holder;
    public ServiceReceiver batteryReceiver;
    public ServiceReceiver syncReceiver;
    public com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder secondaryH264Holder;
    public ViewStateHolder primaryHevcHolder;
    // Obtained only when GPS display or EXIF location is allowed. startGpsLocation does nothing
    // while it is null.
    public LocationManager locationManager;
    public ViewStateHolder secondaryHevcHolder;
    public ViewStateHolder viewStateHolder;
    public ViewStateHolder viewState;
    // Always at least 1359, so a negative or small hashCode becomes 1359.
    // Never below 1359, so the notification id is always positive and non-zero.
    // Math.max keeps the id at 1359 or above, so it is never zero or negative; any negative hash
    // code yields 1359.
    // Never below 1359, even when hashCode() is negative or small.
    // Never below 1359, so the foreground notification id is always positive and nonzero even when
    // hashCode() is negative.
    // hashCode() can be negative or small, so the id is kept at 1359 or above. A foreground
    // notification needs a non-zero id, and any hash below 1359 becomes exactly 1359.
    // The id is at least 1359, so it is never zero or negative; startForeground rejects an id of
    // zero.
    // Math.max keeps the id at 1359 or above, so it is never zero or negative whatever hashCode
    // returns. startForeground rejects an id of zero.
    public final int notificationId = Math.max(hashCode(), 1359);
    // Same expression as notificationId on the same object, so both fields hold the same value.
    public final int serviceId = Math.max(hashCode(), 1359);
    public boolean running = false;
    public boolean serviceStarted = false;
    public int clientCount = 0;
    // True once startScreenOverlay has built the mirror for the current projection. On a new
    // grant, startForegroundWithProjection stops the old projection only when this is set. It
    // clears the flag after getting a new projection so the next startScreenOverlay builds again.
    public boolean initialized = false;
    // Snapshot of recorder.isPublishing(), taken by refreshSessionState.
    public boolean rtmpStarted;
    // Reused as a blink flag: getRecordingStatus flips it on every call while paused, so PAUSE
    // appears on every other call.
    public boolean audioReady;
    public boolean speedInKmh = true;
    // From use_hardware_decoder_uvc. broadcastStatus adds HW or SW after the H.264 format name
    // according to it.
    public boolean hardwareEnabled = true;
    public boolean micEnabled = false;
    // Current UVC preview size in sensor orientation. getVideoWidth and getVideoHeight swap the
    // two for rotation types 1 and 3. selectCameraFormat and openCameras overwrite them with
    // whatever the camera accepted.
    public int previewWidth = 640;
    public int previewHeight = 480;
    // UVC frame format requested for the next open. selectCameraFormat may replace it from
    // preferred_uvc_format or with the format of a fallback size. renderFrame compares it with
    // H.264, HEVC and MJPEG to decide whether a bypass applies.
    public int cameraMode = UVCCamera.FRAME_FORMAT_MJPEG;
    // Lower bound for the frame interval, raised by applyCameraMode when reduce_framerate is on.
    public long minFrameInterval = 0L;
    public long frameInterval = 0L;
    // Copied from the preview Size's jpeg flag when a camera opens. While isDualPending holds,
    // renderFrame encodes JPEG for an MJPEG camera only when this is set.
    public boolean jpegEnabled = false;
    // Layout of two cameras, 1 to 3, from video_output. When displayMode - 1 is 0 the combined
    // frame is twice as wide, when it is 1 the frame is twice as tall, and any other value keeps
    // one frame size. beginRecording, canRecordResolution and updateStreamLayout all use this
    // mapping.
    public int displayMode = 3;
    public int secondaryDisplayMode = 3;
    public int jpegQuality = 66;
    public int pipPosition = 3;
    public int pipQuality = 0;
    public int pipSize = 66;
    public int pipPadding = 16;
    // OSD text size as a percentage, used by drawOverlay. margin, backgroundColor and textPosition
    // come from the same block in loadDisplaySettings and are refreshed only while hasOverlayText
    // is true.
    public int osdSize;
    public int margin;
    public int backgroundColor;
    public int textPosition;
    public int mixFrameCount;
    public final ServiceBinder binder = new ServiceBinder(this);
    // Snapshot writers waiting for a frame. startRecording2 offers them under the queue's monitor,
    // and saveSnapshot removes one per frame under the same monitor. The stop methods clear both
    // queues when a camera closes.
    public final LinkedList firstSaveQueue = new LinkedList<>();
    public final LinkedList secondSaveQueue = new LinkedList<>();
    // MediaScanEntry objects collected across a burst of snapshots. saveSnapshot hands them to one
    // ImageSaveTask when firstSaveQueue becomes empty.
    public final ArrayList listeners = new ArrayList<>();
    public final ArrayList sizeListMix = new ArrayList<>();
    public final ServiceReceiver mediaButtonReceiver = new ServiceReceiver(this, 2);
    public final ServiceReceiver storageReceiver = new ServiceReceiver(this, 3);
    // Monitor held whenever frameBuffer is set to null, which several threads do.
    public final Object lock = new Object();
    public boolean fourGbLimit = true;
    // Read in onCreate. When on, startRecording calls prepareStorage for manual recordings, and
    // loopRecordingMotion does the same for motion recordings.
    public boolean loopRecording = false;
    public boolean loopRecordingMotion = false;
    // Segment lengths from each_segment_length_video and each_segment_length_motion. onCreate
    // clamps negative values to 0.
    public int segmentLengthVideo = 10;
    public int segmentLengthMotion = 10;
    // Space limits in bytes. onCreate parses the preference as whole gigabytes and multiplies by
    // 1073741824, so 2 becomes 2147483648. prepareStorage passes the manual or the motion limit on
    // to the storage helpers.
    public long spaceLimit = 0L;
    public long spaceLimitMotion = 0L;
    public long recordingStartTime = 0L;
    // drawOverlay writes 30 here while long custom text scrolls, and 1000 otherwise.
    public long lastRecordTime;
    // Whether recordings get a location. onCreate keeps it only with fine-location permission, and
    // loadDisplaySettings keeps location updates running while this still needs them.
    public boolean exifLocation = false;
    public boolean displayTimestamp = true;
    public boolean mailSnapshot = false;
    public boolean displayBattery = false;
    public boolean displayDevName = false;
    public boolean displayGpsLocation = false;
    public boolean showCustomText = false;
    public int animateLongText = 0;         // 0为不滚屏 1为左滚 2为右滚
    public boolean isStopping = false;
    // Seconds since the current recording started, reset to 0 on start and stop.
    // getRecordingStatus formats it and shows REC only on even values.
    public int elapsedSeconds;
    public String customText = "";
    // One paint shared by every drawOverlay call. loadDisplaySettings sets its typeface, colour
    // and antialiasing, and drawOverlay sets its size.
    public final TextPaint textPaint = new TextPaint();
    public boolean dispFps = false;
    public boolean addDeviceNameToFilename = false;
    public boolean uploadManualRecordings = false;
    // Set by refreshSessionState. hasSession, isCameraTwo, rtmpStarted and cameraItems together
    // describe the session, and clearCameraLists resets all four.
    public boolean hasSession;
    public boolean dualCameraActive;
    public String camera1Name = "";
    public String camera2Name = "";
    // Combined label for the dual-camera OSD. openCameras sets it to camera1Name & camera2Name
    // once both slots are open.
    public String name3 = "";
    // Battery text shown in the OSD when displayBattery is on; setStatusText updates it.
    public String infoText = "";
    // Key of the camera2 overlay camera. onCreate reads it from camera_overlay_camera2key,
    // findDeviceByName matches it against CameraEntry.toString, and onDestroy writes it back.
    public String cameraId;
    public String lastUrl;
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    // GPS status text for the OSD, set by startGpsLocation. drawOverlay shows it only when
    // displayGpsLocation is on.
    public String deviceTag = "";
    public boolean previewEnabled = true;
    public boolean firstLaunch = true;
    public boolean stopping = false;
    public volatile boolean serviceAlive = true;
    // Set first in onDestroy. From then on sendStatusBroadcast stops rebuilding the notification,
    // so teardown broadcasts do not post a new one.
    public volatile boolean destroying = false;
    public volatile boolean pendingRelease = false;
    public volatile boolean audioEnabledPrimary = true;
    public volatile boolean audioEnabledSecondary = true;
    public volatile boolean cameraPaused2 = false;
    // These flags are volatile because more than one thread reads and writes them.
    // volatile so writes from one thread are seen by other threads without locking.
    public volatile boolean mixWithUsbAudio = true;
    // Latch that stops further attempts to mix the microphone into USB audio after a failure in
    // mixAudio. startAudioCapture, startSecondaryAudio without a primary input, and stopCapture
    // clear it again.
    public volatile boolean audioMixFailed = false;
    public volatile boolean mixWithOutput = true;
    public volatile boolean outputMixFailed = false;
    // Mix gains. audioGainLeft scales the main block, audioGainRight the queued second-input
    // samples, and audioGainOut the CAMCORDER microphone. loadMixVolumes reads these three from
    // per-device JSON, each defaulting to 1.0.
    public float audioGainLeft = 1.0F;
    public float audioGainRight = 1.0F;
    public float audioGainOut = 1.0F;
    public float audioGainOutAlt = 1.0F;
    public float audioGainMain = 1.0F;
    public volatile float audioGain;
    public WeakReference usbDeviceRefMix = null;
    public WeakReference lastWeakRef = null;
    // FIFO of queued PCM bytes: data holds length valid bytes starting at offset. onAudioData
    // consumes from it under its monitor, and startRecording empties it. The array starts at 8192
    // bytes and is shrunk back to that size whenever it empties after growing.
    public final ByteAccumulator audioBuffer;
    public int videoWidth2;
    public int videoHeight2;
    public int freeBufferCount;
    public int pipPosition2;
    // Size of the mirrored screen after scaling. startScreenOverlay and applyResolution set it,
    // and rendererHolder, the virtual display and imageReader2 are all sized from it.
    public int overlayWidth;
    public int overlayHeight;
    public int displayWidth;
    public int displayHeight;
    public int cameraState;
    public int bitRate;
    public int bitResolution;
    public int sampleRate;
    public int channelCount2;
    public int camera2Width;
    public int camera2Height;
    public int displayRotation;
    public int orientation;
    public int rotation;
    public int overlayIndex;
    public int statusCode;
    // Factor passed to UVCCamera.open, 1.0 by default. applyCameraMode divides frame intervals by
    // it, canUseSplitMode requires exactly 1.0, and isCameraSizeSupported limits formats while it
    // is below 1.0.
    public volatile float zoomLevel;
    public int frameCounter;
    // Set by updateStatus when a client binds and cleared by clearCameraState. limitAudioVolume
    // acts only while it is true.
    public volatile boolean cameraReady;
    public final MotionDetection motionDetection;
    // True while motion recording is armed but the detector has not started. startMotionRecording
    // sets it and posts motionRunnable after 10 s, and stopMotionDetection clears it.
    public boolean motionActive;
    public boolean motionDetected;
    public boolean dualPreview;
    public boolean streamingRtmp;
    public boolean previewRestarting;
    public String lastName;
    public long lastStartTime;
    public boolean motionDetectionEnabled;
    public boolean motionTriggered;
    public boolean screenCaptureEnabled;
    public boolean mirrored;
    public boolean flipped;
    public boolean captureActive;
    public boolean previewPaused;
    public boolean recordPaused;
    public boolean recordingStarted;
    public boolean previewActive = false;
    public boolean recordActive = false;
    public boolean streamActive = false;
    public boolean flipping;
    public boolean zoomSelected;
    public boolean pendingStart;
    public boolean pendingRestart;
    public boolean pendingUpdate;
    public boolean audioSwitched;
    public boolean statusChanged;
    public boolean streaming;
    public boolean paused;
    // Three single-thread executors, so tasks submitted to one run one at a time in submission
    // order. executeTask and changeResolution use executor, and a task that waits on another task
    // of the same executor would block it forever. All three are shut down in onDestroy.
    public final ExecutorService executor;
    public final ExecutorService recordExecutor;
    public final ExecutorService encodeExecutor;
    // Text overlay buffers: encoder1 for the combined dual-camera frame, encoder2 for camera 0 and
    // encoder3 for camera 1. drawOverlay fills a bitmap and its I420 and alpha copies, and
    // blendOverlay reads them under the same monitor.
    public final FrameBuffer encoder1;
    public final FrameBuffer encoder2;
    public final FrameBuffer encoder3;
    public int audioVolume;
    public int channelMode;
    public int frameCount;
    public int frameCount2;
    public int overlayX;
    public int overlayY;
    // When set, renderFrame skips its own H.264, HEVC or JPEG encode in the cases its conditions
    // describe, such as a single camera already delivering H.264. loadBypassSettings turns all
    // three off while a rotation or flip is saved.
    public boolean hevcBypass = false;
    public boolean h264Bypass = false;
    public boolean mjpgBypass = false;
    public final ServiceReceiver shutdownReceiver;
    // Read from uvc_audio_playback in updateStatus. limitAudioVolume applies only while it is set,
    // and clearCameraState clears it when background_audio_playback is off.
    public volatile boolean audioPlayback;
    public volatile boolean keepRunning;
    // Held for every create, start, stop and release of audioRecordMix.
    public final Object audioLock;
    public String outputFilename;
    public boolean isRecording;
    public boolean isRecording2;
    // Format of the active audio source, written only by selectAudioSource; both stay 0 when
    // nothing records. Writers, the server and playback capture are all set up from these two
    // values.
    public int audioSampleRate;
    public int audioChannels;
    public int screenHeight;
    public int screenWidth;
    // Holds the id of the bound client that updateStatus registered. clearCameraState acts only
    // for that same id.
    public int bitrate;
    public int frameRate;
    // Capture sources for camera frames and the mirrored screen. onCreate attaches them and
    // onDestroy detaches them.
    public final CaptureSource cameraSource;
    public final CaptureSource screenSource;
    // Camera2 cameras found by enumerateCameras; findDeviceByName searches this list.
    public final ArrayList availableCameras;
    public final ServiceCallbacks deviceCallback;
    // Free bytes and bytes written, shown by getRecordingStatus. startRecording resets both to 0.
    public long availableBytes;
    public long lastFrameTime2;
    public long lastUpdateTime;
    public long bytesWritten;
    public boolean isCameraTwo;
    // Posted 500 ms after a recording starts and removed by stopRecording.
    public final CameraServiceTask spaceCheckTask;
    public final CameraServiceTask newSegmentTask;
    public int retryCount;
    public boolean audioReady2;
    public final ServiceCallbacks audioSink;
    public final ServiceCallbacks audioSinkSecondary;
    public final Object cameraLock;
    // Per-slot flips: index 0 for primaryCamera or superCamera, index 1 for secondaryCamera.
    // loadFrameSettings fills them from the saved JSON and saveFrameSettings writes them back.
    public final boolean[] flipVertical;
    public final boolean[] flipHorizontal;
    public long statusInterval;
    // Frame and status callbacks bound to slot 0 and slot 1. Each open path attaches the pair that
    // matches the slot the camera goes into.
    public final CameraFrameBitSet primaryFrameCallback;
    public final CameraFrameBitSet secondaryFrameCallback;
    public final ServiceCallbacks primaryListener;
    public final ServiceCallbacks secondaryListener;
    public final CameraServiceTask motionRunnable;
    public final CameraDeviceCallback cameraStateCallback;
    public final ImageAvailableListener imageListener;
    public final ImageAvailableListener rightOutput;
    // Floating window that openCamera2 shows when no TextureView for the camera2 overlay is
    // attached.
    public final OverlayWindow overlayWindow;
    public final CameraHolder logger;
    public int cameraWidth;
    public int cameraHeight;
    // Registered with each new MediaProjection and unregistered before that projection is stopped.
    public final CaptureCallback projectionCallback;

    // Builds only what needs no Context: the executors, callbacks bound to this instance and the
    // 8192-byte audio FIFO. Preferences, handlers, the server and receivers are created in
    // onCreate, which must run before any other method.
    public USBCameraService() {
        ByteAccumulator accumulator = new ByteAccumulator();
        accumulator.offset = 0;
        accumulator.length = 0;
        accumulator.shared = false;
        accumulator.data = new byte[8192];
        audioBuffer = accumulator;
        videoWidth2 = 0;
        videoHeight2 = 0;
        freeBufferCount = 0;
        pipPosition2 = 0;
        overlayHeight = 0;
        zoomLevel = 1.0F;
        frameCounter = 0;
        cameraReady = false;
        motionDetection = new MotionDetection();
        motionDetected = false;
        motionDetectionEnabled = false;
        motionTriggered = false;
        executor = Executors.newSingleThreadExecutor();
        recordExecutor = Executors.newSingleThreadExecutor();
        encodeExecutor = Executors.newSingleThreadExecutor();
        encoder1 = new FrameBuffer();
        encoder2 = new FrameBuffer();
        encoder3 = new FrameBuffer();
        audioVolume = 100;
        channelMode = 1;
        frameCount = 0;
        frameCount2 = 0;
        hevcBypass = false;
        h264Bypass = false;
        mjpgBypass = false;
        shutdownReceiver = new ServiceReceiver(this, 0);
        keepRunning = true;
        audioLock = new Object();
        outputFilename = null;
        isRecording = false;
        isRecording2 = false;
        audioSampleRate = 0;
        audioChannels = 0;
        bitrate = 0;
        frameRate = 0;
        cameraSource = new CaptureSource("camera");
        screenSource = new CaptureSource("screen");
        availableCameras = new ArrayList<>();
        deviceCallback = new ServiceCallbacks(this, 4);
        availableBytes = 0L;
        lastFrameTime2 = 0L;
        isCameraTwo = false;
        spaceCheckTask = new CameraServiceTask(this, 13);
        newSegmentTask = new CameraServiceTask(this, 14);
        retryCount = 0;
        audioReady2 = false;
        audioSink = new ServiceCallbacks(this, 0);
        audioSinkSecondary = new ServiceCallbacks(this, 1);
        cameraLock = new Object();
        flipHorizontal = new boolean[]{false, false};
        flipVertical = new boolean[]{false, false};
        statusInterval = 1000L;
        primaryFrameCallback = new CameraFrameBitSet(this, 0);
        secondaryFrameCallback = new CameraFrameBitSet(this, 1);
        primaryListener = new ServiceCallbacks(this, 2);
        secondaryListener = new ServiceCallbacks(this, 3);
        motionRunnable = new CameraServiceTask(this, 9);
        cameraStateCallback = new CameraDeviceCallback(this);
        imageListener = new ImageAvailableListener(this, 0);
        rightOutput = new ImageAvailableListener(this, 1);
        overlayWindow = new OverlayWindow(this);
        logger = new CameraHolder(this);
        cameraWidth = 0;
        cameraHeight = 0;
        projectionCallback = new CaptureCallback(this);
    }

    public static void setPreviewWidth(USBCameraService service, int w) {
        service.previewWidth = w;
    }

    public static boolean isSupportedDevice(UsbDevice device) {
        return CameraController.isCamera(device) || isSpecialDevice(device);
    }

    public static int getPreviewHeight(USBCameraService service) {
        return service.previewHeight;
    }

    public static void setPreviewHeight(USBCameraService service, int h) {
        service.previewHeight = h;
    }

    // Opens the primary USB input with format, rate and channels all 0. startAudioCapture turns
    // rate 0 into 48000 unless the device picks its own rate.
    public static void openAudio(USBCameraService service, StreamProfile config, boolean exclusive) {
        service.startAudioCapture(config, 0, 0, 0, exclusive);
    }

    // Returns audio inputs that are no camera, other than excludeDevice. excludeDevice must not be null, because
    // equals is called on it.
    public static ArrayList findMatchingDevices(USBCameraService service, UsbDevice excludeDevice) {
        // The first pass keeps audio-only devices that this app already has permission for.
        final ArrayList results = new ArrayList();
        final ArrayList allDevices = service.cameraController.getDeviceList();
        int n = allDevices.size();
        for (int i = 0; i < n; i++) {
            final Object o = allDevices.get(i);
            final UsbDevice device = (UsbDevice) o;
            final boolean excluded = excludeDevice.equals(device);
            if (!excluded) {
                // Audio-only means the device has an audio-class IN endpoint and is not of the
                // camera class; the int is used only as a flag.
                final int audioOnly = isAudioInputDevice(device) && !CameraController.isCamera(device) ? 1 : 0;
                if (audioOnly != 0 && service.cameraController.hasPermission(device)) {
                    results.add(device);
                }
            }
        }
        // When no permitted device exists, the second pass returns every audio-only device
        // regardless of permission. A caller therefore has to check or request permission before
        // opening one.
        if (results.isEmpty()) {
            int n3 = allDevices.size();
            for (int j = 0; j < n3; j++) {
                final Object o = allDevices.get(j);
                final UsbDevice device = (UsbDevice) o;
                final boolean excluded = excludeDevice.equals(device);
                if (!excluded) {
                    final int audioOnly = isAudioInputDevice(device) && !CameraController.isCamera(device) ? 1 : 0;
                    if (audioOnly != 0) {
                        results.add(device);
                    }
                }
            }
        }
        return results;
    }

    // Intersects two size lists by width and height. Each size of a is matched against the first
    // size of b with the same dimensions. The copy takes a's fields, the union of both interval
    // lists, and supported only when both sides are supported.
    public static ArrayList commonSizes(List a, List b) {
        final ArrayList result = new ArrayList();
        for (final Object itemA : a) {
            for (final Object itemB : b) {
                if (((Size) itemA).width == ((Size) itemB).width && ((Size) itemA).height == ((Size) itemB).height) {
                    final Size merged = new Size((Size) itemA);
                    final boolean bothHaveIntervals = ((Size) itemA).frameIntervals != null && ((Size) itemB).frameIntervals != null;
                    if (bothHaveIntervals) {
                        final ArrayMap map = new ArrayMap(0);
                        for (final long interval : ((Size) itemA).frameIntervals) {
                            // Keys by frame rate with three decimals: interval 333333 gives
                            // 10000000000 / 333333 = 30000, which divided by 1000 is 30.0. An
                            // interval from b with the same key replaces a's, so each rate appears
                            // once.
                            map.put((float) (10000000000L / interval) / 1000.0f, interval);
                        }
                        for (final long interval : ((Size) itemB).frameIntervals) {
                            map.put((float) (10000000000L / interval) / 1000.0f, interval);
                        }
                        final Collection values = map.values();
                        final long[] intervals = new long[map.size()];
                        final Iterator it = values.iterator();
                        int j = 0;
                        while (it.hasNext()) {
                            intervals[j] = (long) it.next();
                            ++j;
                        }
                        // Ascending order puts the smallest interval first, and that interval
                        // becomes defaultFrameInterval. When either side has no intervals, the
                        // list is empty and the default is 0.
                        Arrays.sort(intervals);
                        merged.frameIntervals = intervals;
                    } else {
                        merged.frameIntervals = new long[0];
                    }
                    merged.supported = (((Size) itemA).supported && ((Size) itemB).supported);
                    merged.defaultFrameInterval = ((merged.frameIntervals.length > 0) ? merged.frameIntervals[0] : 0L);
                    result.add(merged);
                    break;
                }
            }
        }
        return result;
    }

    public static long getSelectedFrameRate(USBCameraService service) {
        return service.minFrameInterval;
    }

    // Compares only the part before the first dot, so a.x and a.y match, and so do a and a.y. A
    // null on either side also counts as a match.
    public static boolean matchesDeviceName(String a, String b) {
        if (a != null && b != null) {
            int dotA = a.indexOf(".");
            String baseA = dotA >= 0 ? a.substring(0, dotA) : a;
            int dotB = b.indexOf(".");
            String baseB = dotB >= 0 ? b.substring(0, dotB) : b;
            return baseA.equals(baseB);
        }
        return true;
    }

    // Reopens one camera at a size common to both cameras. It reads primaryCamera and
    // secondaryCamera without null checks, so both must be open. The saved size is tried first,
    // then the current size, then 640x480, then the last common size.
    public static void applyCameraMode(UVCCamera camera, USBCameraService service) {
        if (service.frameList == null) {
            service.frameList = service.findCommonSizes();
        }
        ArrayList frameList = service.frameList;
        Size selectedSize = null;
        if (!frameList.isEmpty()) {
            // Prefer saved resolution if available
            selectedSize = service.getSavedResolution();
            if (selectedSize != null) {
                selectedSize = findSize(frameList, selectedSize.width, selectedSize.height);
            }
            // Fallback chain: previous selection -> 640x480 -> last in list
            if (selectedSize == null) {
                selectedSize = findSize(frameList, service.previewWidth, service.previewHeight);
                if (selectedSize == null) {
                    selectedSize = findSize(frameList, 640, 480);
                    if (selectedSize == null) {
                        selectedSize = new Size((Size) frameList.get(frameList.size() - 1));
                    }
                }
            }
        }
        // The camera's device and both audio devices are read before stopCameraOne or
        // stopCameraTwo nulls the slot. Stopping a camera also detaches a USB audio input on the
        // same device, and these saved devices let that audio be reopened below.
        UsbDevice device = camera.getDevice();
        if (device != null && selectedSize != null) {
            String deviceName = service.getDeviceName(device);
            AudioConfig audioConfig = service.getAudioConfig();
            UsbDevice audioDevice1 = service.usbAudio != null ? service.usbAudio.getDevice() : null;
            UsbDevice audioDevice2 = service.secondAudioInput != null ? service.secondAudioInput.getDevice() : null;
            UsbDevice primaryDev = service.primaryCamera.getDevice();
            UsbDevice secondaryDev = service.secondaryCamera.getDevice();
            boolean isPrimary = camera == service.primaryCamera;
            // The old camera's format index is kept and passed to the new UVCCamera.open.
            int savedFormat = camera.formatIndex;
            if (isPrimary) {
                service.stopCameraOne();
            } else {
                service.stopCameraTwo();
            }
            // Runs CameraServiceTask kind 12 on the main thread before the new size is stored.
            service.scheduleFrameUpdate();
            service.previewWidth = selectedSize.width;
            service.previewHeight = selectedSize.height;
            // With reduce_framerate on, an interval between 0 and 1333333 raises the floor:
            // interval 333333 at factor 1.0 gives max(current, 333333). Any other interval only
            // divides the current floor by the factor, so a floor of 400000 at factor 0.5 becomes
            // 800000.
            if (service.prefs.getBoolean("reduce_framerate", true)) {
                if (selectedSize.frameInterval < 1333333L && selectedSize.frameInterval > 0L) {
                    service.minFrameInterval = Math.max(service.minFrameInterval, (long) (selectedSize.frameInterval / service.zoomLevel));
                } else {
                    service.minFrameInterval = (long) (service.minFrameInterval / service.zoomLevel);
                }
            }
            // A fresh UVCCamera replaces the closed one. On any exception below, it is destroyed
            // and the user is asked to replug.
            UVCCamera uvccam = new UVCCamera(service);
            try {
                uvccam.open(service.cameraController.openDevice(device), savedFormat, service.zoomLevel);
                if (!service.selectCameraFormat(uvccam)) {
                    uvccam.destroy();
                    service.showToast(1, service, deviceName + ":" + service.getString(com.gallalio.android.usbdualcamerapro.R.string.uvc_error_apply_format_and_resolution));
                    return;
                }
                if (!service.isCameraSizeSupported(uvccam)) {
                    String needMjpgMsg = deviceName + ":" + service.getString(com.gallalio.android.usbdualcamerapro.R.string.mjpeg_required);
                    service.sendStatusMessage(needMjpgMsg);
                    service.showToast(1, service, needMjpgMsg);
                }
                // Audio inputs closed by the stop call are reopened with the format that
                // getAudioConfig reported before the stop. The primary input is opened exclusive
                // only when it is neither of the two cameras.
                if (audioConfig != null) {
                    if (service.usbAudio == null && audioDevice1 != null && service.cameraController.hasPermission(audioDevice1)) {
                        boolean exclusive = !audioDevice1.equals(primaryDev) && !audioDevice1.equals(secondaryDev);
                        service.startAudioCapture(service.cameraController.openDevice(audioDevice1), audioConfig.format, audioConfig.sampleRate, audioConfig.channelCount, exclusive);
                    }
                    if (service.secondAudioInput == null && audioDevice2 != null && service.cameraController.hasPermission(audioDevice2)) {
                        service.startSecondaryAudio(service.cameraController.openDevice(audioDevice2), audioConfig.format, audioConfig.sampleRate, audioConfig.channelCount);
                    }
                }
                if (isPrimary) {
                    // The primary camera must use primaryListener and primaryFrameCallback, and the
                    // secondary camera secondaryListener and secondaryFrameCallback. Swapping them would
                    // route frames to the wrong slot.
                    service.primaryCamera = uvccam;
                    int kind = uvccam.frameFormat;
                    if (kind == UVCCamera.FRAME_FORMAT_H264) {
                        service.primaryH264Holder = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(uvccam, service);
                    } else if (UVCCamera.isHevcFormat(kind)) {
                        service.primaryHevcHolder = new ViewStateHolder(uvccam, service);
                    }
                    uvccam.setStatusCallback(service.primaryListener);
                    uvccam.setFrameCallback(service.primaryFrameCallback);
                } else {
                    service.secondaryCamera = uvccam;
                    int kind = uvccam.frameFormat;
                    if (kind == UVCCamera.FRAME_FORMAT_H264) {
                        service.secondaryH264Holder = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(uvccam, service);
                    } else if (UVCCamera.isHevcFormat(kind)) {
                        service.secondaryHevcHolder = new ViewStateHolder(uvccam, service);
                    }
                    uvccam.setStatusCallback(service.secondaryListener);
                    uvccam.setFrameCallback(service.secondaryFrameCallback);
                }
                // Only MJPEG cameras get the MJPEG callback; H.264 and HEVC cameras get the
                // holders made above instead.
                if (uvccam.frameFormat == UVCCamera.FRAME_FORMAT_MJPEG) {
                    uvccam.setMjpegCallback(service.deviceCallback);
                }
                Size previewSz = uvccam.getPreviewSize();
                if (previewSz != null) {
                    service.jpegEnabled = previewSz.jpeg;
                }
                uvccam.setErrorCallback(new ExecutorTask(service, 8, uvccam));
                // Saved flips, rotation and UVC controls are applied before startPreview, so the
                // first frames already carry them.
                service.loadFrameSettings();
                uvccam.startPreview();
                // Status 18 with slot 0 or 1 tells listeners that the slot holds a camera again;
                // reinitSurfaces sends the same codes.
                service.sendStatusBroadcast(18, isPrimary ? 0 : 1);
            } catch (Exception e) {
                try {
                    uvccam.destroy();
                } catch (Exception ignored) {
                } finally {
                    service.showToast(1, service, deviceName + ":" + service.getString(com.gallalio.android.usbdualcamerapro.R.string.please_replug_the_device));
                }
            }
        }
    }

    public static boolean configureCamera(UVCCamera camera, USBCameraService service) {
        return service.selectCameraFormat(camera);
    }

    public static void applyProfile(USBCameraService service, StreamProfile config) {
        service.startSecondaryAudio(config, 0, 0, 0);
    }

    public static void setPrimaryH264Holder(USBCameraService service, com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder holder) {
        service.primaryH264Holder = holder;
    }

    public static void setPrimaryHevcHolder(USBCameraService service, ViewStateHolder holder) {
        service.primaryHevcHolder = holder;
    }

    public static ServiceCallbacks getPrimaryListener(USBCameraService service) {
        return service.primaryListener;
    }

    public static String getPrimaryName(USBCameraService service) {
        return service.camera1Name;
    }

    public static void setPrimaryName(USBCameraService service, String name) {
        service.camera1Name = name;
    }

    public static void setSecondaryH264Holder(USBCameraService service, com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder holder) {
        service.secondaryH264Holder = holder;
    }

    // Key string for per-device preferences: vendor and product as four hex digits each, then @
    // and the stored number. Vendor 0x1234 and product 0xAB with nothing stored give
    // 1234-00AB@0000. A null device gives null, which callers treat as nothing to save or load.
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

    public static void setSecondaryHevcHolder(USBCameraService service, ViewStateHolder holder) {
        service.secondaryHevcHolder = holder;
    }

    public static ServiceCallbacks getSecondaryListener(USBCameraService service) {
        return service.secondaryListener;
    }

    public static CameraFrameBitSet getSecondaryFrameCallback(USBCameraService service) {
        return service.secondaryFrameCallback;
    }

    public static String getSecondaryName(USBCameraService service) {
        return service.camera2Name;
    }

    public static void setSecondaryName(USBCameraService service, String name) {
        service.camera2Name = name;
    }

    public static ServiceCallbacks getDeviceCallback(USBCameraService service) {
        return service.deviceCallback;
    }

    public static void setJpegEnabled(USBCameraService service, boolean enabled) {
        service.jpegEnabled = enabled;
    }

    public static void attachCamera(UVCCamera camera, USBCameraService service) {
        camera.setErrorCallback(new ExecutorTask(service, 8, camera));
    }

    // Returns a copy, so callers may change the result without touching the list entry; returns
    // null when no entry has exactly these dimensions.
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

    // Parses the profile's USB version as a number and shows the USB 3 prompt only for values
    // strictly between 2 and 3: 2.1 prompts, while 2.0 and 3.0 do not. A value that does not parse
    // is ignored.
    public static void startAudio(USBCameraService service, StreamProfile profile) {
        try {
            float usbRate = Float.parseFloat(profile.deviceInfo.usbVersion);
            if (usbRate > 2.0f && usbRate < 3.0f) {
                service.showToast(1, service, service.getString(com.gallalio.android.usbdualcamerapro.R.string.usb_3_prompt));
            }
        } catch (Exception ignored) {}
    }

    public static USBAudio getAudioInputDevice(USBCameraService service) {
        return service.secondAudioInput;
    }

    public static void computeCommonSizes(USBCameraService service) {
        service.frameList = service.findCommonSizes();
    }

    public static void stopCameraTwoOf(USBCameraService service) {
        service.stopCameraTwo();
    }

    public static boolean isActive(USBCameraService service) {
        return service.cameraReady;
    }

    public static void stopCameraOneOf(USBCameraService service) {
        service.stopCameraOne();
    }

    public static int getChannelCount(USBCameraService service) {
        return service.audioChannels;
    }

    public static void applyAudioConfig(USBCameraService service) {
        service.selectAudioSource();
    }

    public static boolean startCombinedPreview(UVCCamera camera, USBCameraService service) {
        return service.isCameraSizeSupported(camera);
    }

    public static int getSampleRate(USBCameraService service) {
        return service.audioSampleRate;
    }

    // Packs vendor id (high 16 bits) and product id (low 16 bits) into one key
    public static int getDeviceKey(UsbDevice device) {
        // Vendor 0x1234 and product 0x5678 give 0x12345678. A vendor of 0x8000 or more makes the
        // key negative, which SparseIntArray accepts.
        int vendorBits = device.getVendorId() << 16;
        return device.getProductId() | vendorBits;
    }

    public static void reportError(USBCameraService service, String message) {
        service.sendStatusMessage(message);
    }

    // Adds one AudioConfig per descriptor and per rate, dropping rates above 48000. Null
    // descriptors add nothing.
    public static void addAudioFormats(ArrayList list, UsbAudioFormat[] descriptors) {
        if (descriptors != null) {
            for (UsbAudioFormat descriptor : descriptors) {
                for (int sampleRate : descriptor.sampleRates) {
                    if (sampleRate <= 48000) {
                        list.add(new AudioConfig(descriptor.resolution, sampleRate, descriptor.channelCount));
                    }
                }
            }
        }
    }

    public static void setStatusText(USBCameraService service, String statusText) {
        service.infoText = statusText;
    }

    // Prefers the profile's product name and falls back to the USB descriptor's. A missing or
    // blank name becomes USB\VID_1234&PID_5678 for vendor 0x1234 and product 0x5678.
    public static String getDeviceName(UsbDevice device, StreamProfile info) {
        String name;
        if (info != null) {
            name = info.deviceInfo.productName;
        } else {
            name = device.getProductName();
        }
        if (!TextUtils.isEmpty(name) && !name.trim().isEmpty()) {
            return name;
        }
        return String.format("USB\\VID_%04X&PID_%04X", Integer.valueOf(device.getVendorId()),
                Integer.valueOf(device.getProductId()));
    }

    public static AudioTrack createAudioTrack(USBCameraService service, USBAudio audio, int minBufferSize) {
        // Channel masks 4 and 12 are CHANNEL_OUT_MONO and CHANNEL_OUT_STEREO, and encoding 2 is
        // 16-bit PCM. The buffer is the platform minimum or minBufferSize, whichever is larger.
        int channelMask = audio.getChannelCount() == 1 ? 4 : 12;
        int sampleRate = audio.getSampleRate();
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask, 2), minBufferSize);
        // The builder asks for media usage, music content, streaming transfer and low-latency
        // mode. A track that does not reach STATE_INITIALIZED (1) is released and replaced by the
        // legacy constructor on STREAM_MUSIC in streaming mode.
        AudioTrack track = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(sampleRate).setChannelMask(channelMask).build())
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build())
                .setTransferMode(1).setBufferSizeInBytes(bufferSize).setPerformanceMode(1).build();
        if (track.getState() != 1) {
            track.release();
            track = null;
        }
        if (track == null) {
            track = new AudioTrack(3, sampleRate, channelMask, 2, bufferSize, 1);
        }
        try {
            // A failing play is ignored, so the returned track may not be playing.
            track.play();
        } catch (Exception ignored) {}
        return track;
    }

    // Handles one PCM block: mixes extra sources into it with mixAudio, updates the level meter
    // and routes it. Without a second USB input, each active writer and the server get the same
    // block. With two inputs and separate writers, the primary writer gets the block before the
    // queued samples are mixed in. Otherwise the combined writer and the server get the mixed
    // block.
    public static void onAudioData(USBCameraService service, ByteBuffer buffer, int size) {
        ((Buffer) buffer).position(0);
        service.mixAudio(buffer, size);
        VUMeterView view = (VUMeterView) AppUtils.deref(service.viewRef);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            long now = System.currentTimeMillis();
            // Meter updates are limited to one per 30 ms. nativePcmCalculateDB returns two levels
            // packed in one long, taken from the high 32 bits and the low 16 bits.
            if (now - view.lastUpdateTime >= 30L) {
                view.lastUpdateTime = now;
                long levels = USBAudio.nativePcmCalculateDB(buffer, size, service.audioChannels);
                view.setLevels((int) (levels >> 32), (int) (levels & 0xffffL));
            }
        }
        if (service.secondAudioInput == null) {
            if (service.primaryWriter.isAudioActive()) {
                service.primaryWriter.writeAudio(buffer, size);
            }
            AVWriter second = service.secondaryWriter;
            if (second != null && second.isAudioActive()) {
                service.secondaryWriter.writeAudio(buffer, size);
            }
            if (service.recorder.wantsAudio()) {
                service.recorder.writeAudio(buffer, size);
                return;
            }
        } else {
            if (service.hasSecondaryOutput() && service.primaryWriter.isAudioActive()) {
                service.primaryWriter.writeAudio(buffer, size);
            }
            if (!service.hasSecondaryOutput() && service.primaryWriter.isAudioActive() || service.recorder.wantsAudio()) {
                Buffer currentMix = service.mixBuffer;
                if (currentMix == null || currentMix.capacity() < size) {
                    service.mixBuffer = ByteBuffer.allocateDirect(size);
                }
                // Mix the queued secondary audio into the primary buffer
                synchronized (service.audioBuffer) {
                    // Mixing needs a full block of queued bytes. With fewer than size queued, the
                    // block goes out unmixed and the queued bytes wait. Taking 4096 from length
                    // 6000 moves offset on by 4096 and leaves 1904.
                    if (service.audioBuffer.length >= size) {
                        ((Buffer) service.mixBuffer).position(0);
                        ByteAccumulator accumulator = service.audioBuffer;
                        service.mixBuffer.put(accumulator.data, accumulator.offset, size);
                        accumulator.offset += size;
                        if ((accumulator.length -= size) == 0 && accumulator.data.length > 8192) {
                            accumulator.data = new byte[8192];
                            accumulator.offset = 0;
                            accumulator.shared = false;
                        }
                        // size / 2 is the sample count of 16-bit PCM. The main block is scaled by
                        // audioGainLeft only when audioRecord2 is absent. When audioRecord2
                        // exists, mixAudio already passed audioGainLeft for this block while
                        // mixing it in, and mixAudio's output mix uses the same rule.
                        USBAudio.nativePcmMixTrack(buffer, service.audioRecord2 == null ? service.audioGainLeft : 1.0F,
                                service.mixBuffer, service.audioGainRight, size / 2);
                    }
                }
                if (service.recorder.wantsAudio()) {
                    service.recorder.writeAudio(buffer, size);
                }
                if (!service.hasSecondaryOutput() && service.primaryWriter.isAudioActive()) {
                    service.primaryWriter.writeAudio(buffer, size);
                    return;
                }
            }
        }
    }

    // Broadcasts status 21 with the slot's frame rate and a text made of the format name, HW or SW
    // after H.264 according to hardwareEnabled, and the preview size, such as the format name
    // followed by 1280x720. An empty slot reports FORMAT_DEFAULT.
    public static void broadcastStatus(USBCameraService service, int cameraIndex, float fps) {
        int format = UVCCamera.FORMAT_DEFAULT;
        UVCCamera camera = service.getCamera(cameraIndex);
        if (camera != null) {
            format = camera.frameFormat;
        }
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                21);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx",
                cameraIndex);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps",
                fps);
        StringBuilder builder = new StringBuilder().append(UVCCamera.getFormatName(format))
                .append(format == UVCCamera.FRAME_FORMAT_H264 ? service.hardwareEnabled ? " HW" : " SW" : "");
        Locale locale = Locale.US;
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps_ex",
                builder.append(" " + service.previewWidth + "x" + service.previewHeight).toString());
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    // True while anything consumes video: either writer, the server, a queued snapshot on either
    // side or a running detector. It is false only when every one of these is idle.
    public static boolean hasActiveOutputs(USBCameraService service) {
        if (!service.primaryWriter.isVideoActive()) {
            AVWriter second = service.secondaryWriter;
            if ((second == null || !second.isVideoActive()) && !service.recorder.needsVideo()
                    && service.firstSaveQueue.isEmpty() && service.secondSaveQueue.isEmpty()
                    && !service.motionDetection.isRunning()) {
                return false;
            }
        }
        return true;
    }

    // Encoding is needed for the server, or, in combined mode only, for an active primary writer
    // or a queued snapshot. With separate writers, this check looks at the server alone.
    public static boolean isEncodingNeeded(USBCameraService service) {
        return service.recorder.needsVideo()
                || !service.hasSecondaryOutput() && (service.primaryWriter.isVideoActive() || !service.firstSaveQueue.isEmpty());
    }

    // cameraSource and the motion detector see the frame before blendOverlay draws text and
    // watermark into the same buffer in place, so they get it without overlays. The overlaid frame
    // then goes to the stream encoders and, in combined mode, to the writer and the snapshot
    // queue.
    public static void onVideoFrame(USBCameraService service, ByteBuffer buffer, int width, int height) {
        service.cameraSource.feedFrame(buffer, width, height);
        MotionDetection detection = service.motionDetection;
        if (detection.isRunning()) {
            detection.feedFrame(buffer, width, height);
        }
        if (isEncodingNeeded(service)) {
            ((Buffer) buffer).position(0);
            service.screenSource.feedFrame(buffer, width, height);
            service.blendOverlay(buffer, width, height, service.encoder1);
            EGLSurface surface = service.renderFrame(buffer, width, height);
            if (!service.hasSecondaryOutput()) {
                service.saveSnapshot(buffer, surface, width, height);
                return;
            }
        }
    }

    // Captures other apps' media and game playback through the projection, excluding this app's
    // own uid so its own playback is not captured. The recorder is mono unless channels is 2, and
    // its buffer is at least twice frames bytes. Returns a recorder that is already recording, or
    // null when the format is rejected.
    public static AudioRecord createPlaybackCapture(MediaProjection projection, int sampleRate, int channels, int frames) {
        int channelMask;
        if (channels == 2) {
            channelMask = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            channelMask = AudioFormat.CHANNEL_IN_MONO;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
            int bufferSize = Math.max(minBufferSize, frames * 2);
            AudioRecord record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()).setBufferSizeInBytes(bufferSize)
                    .setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(projection)
                    .excludeUid(android.os.Process.myUid()).addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).build()).build();
            record.startRecording();
            return record;
        }
        return null;
    }

    // Codes below -255 with factor 1.0 and enable_yuyv on get the bandwidth message. Otherwise
    // -266 gets the uvc_no_mem text and any other code the generic device error.
    public static void onCameraError(USBCameraService service, int errorCode, String message) {
        if (errorCode < -255 && service.zoomLevel == 1.0F && service.prefs.getBoolean("enable_yuyv", false)) {
            service.showToast(1, service,
                    errorCode + "/" + message + "\n"
                    + service.getString(com.gallalio.android.usbdualcamerapro.R.string.uvc_device_error_bandwidth));
            return;
        }
        service.showToast(1, service,
                new StringBuilder().append(errorCode).append("/").append(message).append("\n")
                .append(service.getString(errorCode == -266 ? com.gallalio.android.usbdualcamerapro.R.string.uvc_no_mem
                : com.gallalio.android.usbdualcamerapro.R.string.uvc_device_error)).toString());
    }

    public static void addBackCallback(USBCameraService service, RefreshTask task) {
        service.executeTask(task);
    }

    public static CameraController getStateListener(USBCameraService service) {
        return service.cameraController;
    }

    public static USBAudio getUsbAudio(USBCameraService service) {
        return service.usbAudio;
    }

    // True when the device is either camera, either audio input or the split device.
    public static boolean isServiceDevice(USBCameraService service, UsbDevice device) {
        UVCCamera first = service.primaryCamera;
        UVCCamera second = service.secondaryCamera;
        USBAudio audio = service.usbAudio;
        USBAudio secondAudio = service.secondAudioInput;
        SuperCamera camera = service.superCamera;
        if (first != null && device.equals(first.getDevice()) || second != null && device.equals(second.getDevice())) {
            return true;
        }
        if (audio != null) {
            if (device.equals(audio.getDevice())) return true;
        }
        if (secondAudio != null) {
            if (device.equals(secondAudio.getDevice())) return true;
        }
        if (camera != null) {
            if (device.equals(camera.getDevice())) return true;
        }
        return false;
    }

    public static void rememberAudioDevice(USBCameraService service, WeakReference reference) {
        service.lastWeakRef = reference;
    }

    public static UVCCamera getPrimaryCamera(USBCameraService service) {
        return service.primaryCamera;
    }

    public static UVCCamera getSecondaryCamera(USBCameraService service) {
        return service.secondaryCamera;
    }

    public static SuperCamera getSuperCamera(USBCameraService service) {
        return service.superCamera;
    }

    public static void clearSupportedSizes(USBCameraService service) {
        service.frameList = null;
    }

    public static void broadcastMessage(USBCameraService service, String message, String extraInfo) {
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                31);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_msg",
                message);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_extra_info",
                extraInfo);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    // Matches one fixed vendor/product pair. isSupportedDevice accepts such a device, but
    // isAudioInputDevice never treats it as an audio input.
    public static boolean isSpecialDevice(UsbDevice device) {
        return device.getVendorId() == 11491 && device.getProductId() == 14376;
    }

    public static int getPreviewWidth(USBCameraService service) {
        return service.previewWidth;
    }

    // True for devices with an audio-class interface that has an IN endpoint
    public static boolean isAudioInputDevice(UsbDevice device) {
        if (isSpecialDevice(device)) {
            return false;
        }
        int interfaceCount = device.getInterfaceCount();
        for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
            UsbInterface usbInterface = device.getInterface(interfaceIndex);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                int endpointCount = usbInterface.getEndpointCount();
                for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                    if (usbInterface.getEndpoint(endpointIndex).getDirection() == UsbConstants.USB_DIR_IN) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean hasSecondaryOutput() {
        return secondaryWriter != null;
    }

    // Stops publishers: null stops and clears both lists, and an SRT or RTMP url stops only the
    // first publisher with that exact url. When no publisher is left, the stream encoders and
    // muxer are released; with encodersShared, each one only if no other output still uses it.
    // Finally it broadcasts 7 if something still publishes, and otherwise stops idle audio and
    // broadcasts 9.
    public final void stopPublisher(String url) {
        MjpegServer server = recorder;
        if (server == null) {
            return;
        }
        Muxer muxer = server.muxer;
        Encoder encoder = server.audioEncoder;
        CopyOnWriteArrayList srtList = server.srtPublishers;
        CopyOnWriteArrayList rtmpList = server.rtmpPublishers;
        // break remove leaves the block when no publisher matches and goes straight to the cleanup
        // below. A url of neither scheme changes no list.
        remove: {
            if (url == null) {
                for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) rtmpList) {
                    publisher.stop();
                }
                rtmpList.clear();
                for (SRTPublisher publisher : (CopyOnWriteArrayList<SRTPublisher>) srtList) {
                    publisher.stop();
                }
                srtList.clear();
            } else if (AppUtils.isSrtUrl(url)) {
                Iterator iterator = srtList.iterator();
                SRTPublisher publisher;
                do {
                    if (!iterator.hasNext()) {
                        break remove;
                    }
                    publisher = (SRTPublisher) iterator.next();
                } while (!url.equals(publisher.url));
                srtList.remove(publisher);
                publisher.stop();
            } else if (AppUtils.isRtmpUrl(url)) {
                Iterator iterator = rtmpList.iterator();
                RTMPPublisher publisher;
                do {
                    if (!iterator.hasNext()) {
                        break remove;
                    }
                    publisher = (RTMPPublisher) iterator.next();
                } while (!url.equals(publisher.url));
                rtmpList.remove(publisher);
                publisher.stop();
            }
        }
        if (rtmpList.isEmpty() && srtList.isEmpty()) {
            if (server.encodersShared) {
                if (!server.isAudioEncoderInUse()) {
                    encoder.release();
                }
                if (!server.isVideoEncoderInUse()) {
                    server.releaseVideoEncoder();
                }
                if (!server.isSecondVideoEncoderInUse()) {
                    server.releaseSecondVideoEncoder();
                }
                if (!server.isMuxerInUse() && muxer.isStarted()) {
                    muxer.stop();
                }
            } else {
                encoder.release();
                server.releaseVideoEncoder();
                server.releaseSecondVideoEncoder();
                if (muxer.isStarted()) {
                    muxer.stop();
                }
            }
        }
        if (recorder.isPublishing()) {
            sendStatusBroadcast(7, -1);
            return;
        }
        stopAudioWhenIdle();
        sendStatusBroadcast(9, -1);
    }

    // Called with true when a camera has a saved rotation or flip, which turns all three bypasses
    // off; false re-reads them from preferences. With two cameras, the call for the later camera
    // decides.
    public final void loadBypassSettings(boolean disabled) {
        if (disabled) {
            h264Bypass = false;
            hevcBypass = false;
            mjpgBypass = false;
            return;
        }
        h264Bypass = prefs.getBoolean("h264_bypass", false);
        hevcBypass = prefs.getBoolean("hevc_bypass", false);
        mjpgBypass = prefs.getBoolean("mjpg_bypass", false);
    }

    // True only with shared encoders and a running local server; refreshSessionState lists active
    // urls only in that case.
    public final boolean isHardwareEncodeReady() {
        MjpegServer server = recorder;
        return server.encodersShared && server.localServer.isRunning();
    }

    // Stops the timer and the space check first, so neither fires into a finished recording, then
    // stops the writers; motion is passed on to stopRecorders. Broadcast 1 is sent even when
    // nothing was recording.
    public final void stopRecording(boolean motion) {
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        elapsedSeconds = 0;
        Handler handler = mainHandler;
        if (handler != null) {
            handler.removeCallbacks(spaceCheckTask);
        }
        if (isRecording()) {
            stopRecorders(motion);
        }
        stopAudioWhenIdle();
        sendStatusBroadcast(1, -1);
    }

    public final void releaseAll() {
        executeTask(new CameraServiceTask(this, 8));
        releaseCameras();
        stopMicrophone();
    }

    // Caps the music stream volume at 30% while USB audio is monitored
    public final void limitAudioVolume() {
        if (cameraReady && audioPlayback && (usbAudio != null || secondAudioInput != null)
                && prefs.getBoolean("audio_volume_limit", true)) {
            AudioManager manager = audioManager;
            if (manager != null) {
                int streamMaxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The check uses integer percentages. With a maximum of 15 and volume 10, 10 * 100
                // / 15 = 66 exceeds 30, so the volume becomes 15 * 30 / 100 = 4.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / streamMaxVolume > 30) {
                    int limitedVolume = streamMaxVolume * 30 / 100;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, limitedVolume, 0);
                }
            }
        }
    }

    // Tears down the screen mirror in this order: display surface, projection, renderer holder,
    // reader, then the preview surface and view. The projection survives while audioRecordMix
    // exists, because that recorder captures through it.
    public final void stopScreenCapture() {
        VirtualDisplay display = virtualDisplay;
        if (display != null) {
            display.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        MediaProjection projection = this.mediaProjection;
        if (projection != null && audioRecordMix == null) {
            projection.unregisterCallback(projectionCallback);
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        AbstractRendererHolder holder = this.rendererHolder;
        if (holder != null) {
            holder.removeSurfaceAll();
            this.rendererHolder.release();
            this.rendererHolder = null;
        }
        if (imageReader2 != null) {
            synchronized (rightOutput) {
                imageReader2.close();
                imageReader2 = null;
            }
        }
        screenSource.reset();
        releasePreviewSurface();
        View view = (TextureView) AppUtils.deref(previewViewRef2);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public final boolean hasUsbAudio() {
        return isExternalAudio(usbAudio) || isExternalAudio(secondAudioInput);
    }

    // Audio formats to offer for the open inputs. With two inputs it builds rate and channel pairs
    // up to 48000 Hz from the second input and keeps those the first input also offers. If none
    // are shared it returns the second input's list. A pair that the first input offers twice
    // appears twice.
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
                        formats.add(new AudioConfig(0, rate, fallbackFormat.channelCount));
                    }
                }
            }

            // keep only the rate/channel pairs both inputs support
            ArrayList common = new ArrayList();
            for (UsbAudioFormat primaryFormat : primaryFormats) {
                for (int rate : primaryFormat.sampleRates) {
                    for (Object candidate : formats) {
                        if (((AudioConfig) candidate).sampleRate == rate && ((AudioConfig) candidate).channelCount == primaryFormat.channelCount && rate <= 48000) {
                            common.add(new AudioConfig(0, rate, primaryFormat.channelCount));
                        }
                    }
                }
            }
            return common.isEmpty() ? formats : common;
        } else if (primary != null) {
            addAudioFormats(formats, primary.getFormats());
        } else if (secondary != null) {
            addAudioFormats(formats, secondary.getFormats());
        }
        return formats;
    }

    // Blends the watermark and then the text overlay into an I420 frame in place. When the
    // watermark has a handler and a source and is not busy, its update is posted at most every 30
    // ms. Each blend re-checks its buffers inside the owner's monitor, because reloadWatermark and
    // drawOverlay replace them under those same monitors.
    public final void blendOverlay(ByteBuffer buffer, int width, int height, FrameBuffer overlay) {
        buffer.position(0);

        WatermarkOverlay overlayLoader = overlayRenderer;
        if (overlayLoader.handler != null && !overlayLoader.busy && overlayLoader.source != null) {
            long now = System.currentTimeMillis();
            if (now - overlayLoader.lastUpdateTime >= 30L) {
                overlayLoader.lastUpdateTime = now;
                overlayLoader.handler.post(overlayLoader.updateRunnable);
            }
        }

        if (overlayLoader.i420Buffer != null && overlayLoader.alphaBuffer != null) {
            synchronized (overlayLoader) {
                if (overlayLoader.i420Buffer != null && overlayLoader.alphaBuffer != null) {
                    UVCCamera.nativeI420Blend(buffer, width, height, overlayLoader.i420Buffer, overlayLoader.alphaBuffer, overlayLoader.width, overlayLoader.height, overlayLoader.position, overlayLoader.padding);
                }
            }
        }

        final int position = textPosition;
        final int marginSize = margin;
        synchronized (overlay) {
            if (overlay.i420Buffer != null && overlay.alphaBuffer != null) {
                Decoder.nativeI420Blend(buffer, width, height, overlay.i420Buffer, overlay.alphaBuffer, overlay.width, overlay.height, position, marginSize);
            }
        }
    }

    // Applies saved UVC controls, then flips and rotation from the frame_settings JSON keyed by
    // describeDevice. A split device uses the index-0 keys. Each UVC slot uses keys ending in its
    // index and starts unflipped, so a camera without an entry shows no flip. Nothing changes when
    // the JSON string is empty, and a parse error skips only that device.
    public final void loadFrameSettings() {
        loadCameraSettings();
        final String prefName = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings";
        String json = prefs.getString(prefName, "");
        if (!TextUtils.isEmpty(json)) {
            if (superCamera != null) {
                String devKey = describeDevice(superCamera.getDevice());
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
                UVCCamera[] cameras = new UVCCamera[]{primaryCamera, secondaryCamera};
                final int numCameras = 2;
                for (int i = 0; i < numCameras; i++) {
                    flipHorizontal[i] = false;
                    flipVertical[i] = false;
                    UVCCamera camera = cameras[i];
                    if (camera != null) {
                        String keyStr = describeDevice(camera.getDevice());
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
                                    loadBypassSettings(rotateType != 0 || hFlip || vFlip);
                                }
                            } catch (Exception e5) {}
                        }
                    }
                }
            }
        }
    }

    // Runs CameraServiceTask kind 12 on the main thread, directly when already there.
    public final void scheduleFrameUpdate() {
        CameraServiceTask task = new CameraServiceTask(this, 12);
        runOnMainThread(task);
    }

    // video_output values 0, 1 and 2 map to displayMode 1, 2 and 3; any other value keeps the
    // previous mode. pip_padding is stored in pipPadding.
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
        final String pipPaddingKey = "pip_padding";
        pipPadding = prefs.getInt(pipPaddingKey, 16);
        // An unchanged layout keeps everything. A new one drops the cached frame buffer and, with
        // two cameras, resizes the mirror, refreshes the streams and reloads the watermark,
        // because the combined frame size has changed.
        if (oldDisplayMode == displayMode) return;
        synchronized (lock) {
            frameBuffer = null;
        }
        if (isDualCamera()) {
            applyResolution(screenWidth, screenHeight);
            resumeStreaming();
            reloadWatermark();
        }
    }

    // Outside motion mode this starts or stops a manual recording. While motion is armed or
    // running it only shows a toast.
    public final void toggleMotionRecording() {
        if (!(motionDetection.isRunning() || motionActive)) {
            if (isRecording()) stopRecording(false);
            else startRecording(false);
        } else {
            showToast(1, this, getString(R.string.record_disabled_by_motion));
        }
    }

    // Counts the server's own recording or a running detector; isRecording checks the file writers
    // instead.
    public final boolean isRecordingActive() {
        return recorder.isRecording() || motionDetection.isRunning();
    }

    // Reads every OSD preference and rebuilds what depends on them: battery receiver, location
    // manager, date format, typeface and colours. The cached layouts are dropped so that
    // drawOverlay lays out again with the new paint.
    public final void loadDisplaySettings() {
        final String timestampKey = "display_timestamp";
        displayTimestamp = prefs.getBoolean(timestampKey, false);
        final String devNameKey = "display_dev_name";
        displayDevName = prefs.getBoolean(devNameKey, false);
        final String batteryKey = "display_battery_info";
        displayBattery = prefs.getBoolean(batteryKey, false);
        final String gpsLocationKey = "display_gps_location";
        displayGpsLocation = prefs.getBoolean(gpsLocationKey, false) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final String textCustomKey = "text_custom";
        customText = prefs.getString(textCustomKey, "");
        final String showTextCustomKey = "show_text_custom";
        // showCustomText holds the custom-text flag here. It is true only when the preference is
        // on and the text is not empty.
        showCustomText = prefs.getBoolean(showTextCustomKey, true) && !TextUtils.isEmpty(customText);
        final String animateLongTextKey = "animate_long_text";
        animateLongText = AppUtils.parseIntOrDefault(0, prefs.getString(animateLongTextKey, "0"));

        // Custom text restarts scrolling from the left edge of each overlay.
        encoder1.scrollX = encoder2.scrollX = encoder3.scrollX = 0;
        if (displayBattery) {
            // The battery receiver is registered at most once and unregistered when the option
            // goes off.
            if (batteryReceiver == null) {
                batteryReceiver = new ServiceReceiver(this, 1);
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

        // A pattern that SimpleDateFormat rejects, or an empty one, falls back to yyyy-MM-dd E
        // HH:mm:ss.
        try {
            final String dtFormatKey = "custom_dt_format";
            String dtFormatStr = prefs.getString(dtFormatKey, "yyyy-MM-dd E HH:mm:ss");
            if (TextUtils.isEmpty(dtFormatStr)) {
                dtFormatStr = "yyyy-MM-dd E HH:mm:ss";
            }
            dateFormat = new SimpleDateFormat(dtFormatStr,
                    getResources().getConfiguration().locale);
        } catch (Exception ignored) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss",
                    getResources().getConfiguration().locale);
        }

        if (hasOverlayText()) {
            Typeface typeface = Typeface.DEFAULT;
            final String fontStyleKey = "font_style";
            int fontStyle = AppUtils.parseIntOrDefault(0, prefs.getString(fontStyleKey, "0"));
            final File fontFile = VideoOverlayFragment.getFontFile(this);
            // Typeface fallback: without a font file, the family named in text_font in the
            // font_style style. With a file, the file in that style, then the file as it is, then
            // the default family. Every failure is swallowed, leaving Typeface.DEFAULT.
            if (fontFile == null) {
                try {
                    typeface = Typeface.create(prefs.getString("text_font", VideoOverlayFragment.DEFAULT_FONT), fontStyle);
                } catch (Exception ignored) {}
            } else {
                try {
                    typeface = Typeface.create(Typeface.createFromFile(fontFile), fontStyle);
                } catch (Exception e1) {
                    try {
                        typeface = Typeface.createFromFile(fontFile);
                    } catch (Exception e2) {
                        try {
                            typeface = Typeface.create(VideoOverlayFragment.DEFAULT_FONT, fontStyle);
                        } catch (Exception ignored) {}
                    }
                }
            }
            final String textColorKey = "text_color";
            int textColor = prefs.getInt(textColorKey, Color.WHITE);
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
        primaryLayout = null;
        bottomTextLayout = null;
        final String speedUnitKey = "speed_unit";
        // speedInKmh is true only for speed_unit "0".
        speedInKmh = prefs.getString(speedUnitKey, "0").equals("0");

        // With no camera open, the watermark and location updates are left as they are.
        if (!hasCamera()) return;
        reloadWatermark();
        if (displayGpsLocation) {
            startGpsLocation();
        } else if (!exifLocation && locationManager != null) {
            // Location updates keep running while EXIF location still needs them.
            locationManager.removeUpdates(locationListener);
        }
    }

    // Stops the local server only when it is running, then broadcasts 12.
    public final void stopSegment() {
        if (!recorder.running) return;
        recorder.stop();
        sendStatusBroadcast(12, -1);
    }

    public final String getAudioDeviceNames() {
        final USBAudio primary = usbAudio, secondary = secondAudioInput;
        final UsbDevice primaryDevice = primary != null ? primary.getDevice() : null;
        final UsbDevice secondaryDevice = secondary != null ? secondary.getDevice() : null;
        // One input is described by describeDevice, with its @ suffix. Two inputs give
        // VVVV-PPPP+VVVV-PPPP without suffixes. saveAudioSettings, loadAudioSettings and
        // loadMixVolumes key their JSON by this string.
        if (primaryDevice == null || secondaryDevice == null) {
            if (primaryDevice != null) return describeDevice(primaryDevice);
            return secondaryDevice != null ? describeDevice(secondaryDevice) : null;
        }
        // Ordering by vendor id gives the same key whichever input is primary. On equal vendor
        // ids, secondaryDevice comes first. A vendor of 0x1234 and a product of 0xAB format as "1234-00AB".
        return primaryDevice.getVendorId() < secondaryDevice.getVendorId()
                ? String.format("%04X-%04X+%04X-%04X", primaryDevice.getVendorId(), primaryDevice.getProductId(), secondaryDevice.getVendorId(), secondaryDevice.getProductId())
                : String.format("%04X-%04X+%04X-%04X", secondaryDevice.getVendorId(), secondaryDevice.getProductId(), primaryDevice.getVendorId(), primaryDevice.getProductId());
    }

    // Motion-detection recordings go to the "MD" subfolder
    public final void prepareStorage(boolean isMotionRecord) {

        // Asks the storage helpers to make room for the next file. bytesNeeded is 100 MiB minus
        // the free space: with 40 MiB free it is 62914560, and with more than 100 MiB free it is
        // negative.
        long bytesNeeded = 100 * 1048576L - getAvailableStorageBytes();
        Uri uri = outputUri;

        // Without a picked folder, MediaStore is used when supported; otherwise the direct output
        // path is used, with the MD subfolder for motion.
        if (uri == null) {
            if (AppUtils.isStorageUriSupported(this)) {
                if (isMotionRecord) {
                    AppUtils.openStorage(this, spaceLimitMotion, bytesNeeded, true);
                } else {
                    AppUtils.openStorage(this, spaceLimit, bytesNeeded, false);
                }
                return;
            }

            final String defaultPath = SettingsActivity.getOutputPath();
            String folderPath = isMotionRecord ? defaultPath + "/MD" : defaultPath;
            File outputDir = new File(folderPath);
            DocumentFile dirTarget = DocumentFile.fromFile(outputDir);
            if (isMotionRecord) {
                AppUtils.prepareFile(dirTarget, spaceLimitMotion, bytesNeeded);
                return;
            }
            AppUtils.prepareFile(dirTarget, spaceLimit, bytesNeeded);
            return;
        }

        // Motion recordings use spaceLimitMotion and manual ones use spaceLimit on every path.
        DocumentFile target = DocumentFile.fromTreeUri(this, uri);

        if (isMotionRecord) {
            target = target.findFile("MD");
        }

        if (isMotionRecord) {
            AppUtils.prepareFile(target, spaceLimitMotion, bytesNeeded);
        } else {
            AppUtils.prepareFile(target, spaceLimit, bytesNeeded);
        }
    }

    // Split mode needs two cameras at factor 1.0, with no size in any of the four listed formats
    // on either camera.
    public final boolean canUseSplitMode() {
            if ((getCameraCount()) < 2 || zoomLevel != 1.0F) return false;
            int[] formats = { UVCCamera.FRAME_FORMAT_FIRST, UVCCamera.FRAME_FORMAT_SECOND, UVCCamera.FRAME_FORMAT_THIRD, UVCCamera.FRAME_FORMAT_FOURTH };
            for (int format : formats) {
                if (!primaryCamera.getSupportedSizes(format).isEmpty() ||
                    !secondaryCamera.getSupportedSizes(format).isEmpty()) {
                    return false;
                }
            }
            return true;
    }

    // Disarms and stops detection. A running detector also ends its motion recording with
    // stopRecording(true). Broadcast 16 follows in both cases.
    public final void stopMotionDetection() {
        motionActive = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(motionRunnable);
        }
        if (motionDetection.isRunning()) {
            motionDetection.stop();
            stopRecording(true);
            showToast(1, this, getString(R.string.motion_detection_off));
        }
        sendStatusBroadcast(16, -1);
    }

    // Arms motion recording after a storage check. It warns with status 29 when output mixing has
    // no projection and with 25 when the codec rejects the size, but goes on in both cases. If the
    // detector already runs, it returns with motionActive false. Otherwise it stops any manual
    // recording and posts motionRunnable after 10 seconds.
    public final void startMotionRecording() {
        if(!ensureStoragePermission()) {
            return;
        }
        if (mixWithOutput && mediaProjection == null) {
            sendStatusBroadcast(29, -1);
        }
        if(!canRecordResolution()) {
            showToast(1, this, getString(R.string.record_error_resolution_too_big));
            sendStatusBroadcast(25, -1);
        }
        motionActive = false;
        if (motionDetection.isRunning()) {
            return;
        }
        motionActive = true;
        sendStatusBroadcast(17, -1);
        stopRecording(false);
        if (mainHandler != null) {
            mainHandler.postDelayed(motionRunnable, 10000);
        }
    }

    // The motion detector's answer, on the frame thread: motion starts a motion recording, and
    // timeout seconds of still frames stop it.
    @Override
    public final void onMotionDetected(boolean motion) {
        // Posted to the main thread like the other record and stop calls. Without a mainHandler
        // the result is dropped.
        runOnMainThread(() -> {
            if (motion) startRecording(true);
            else stopRecording(true);
        });
    }

    // Refreshes the stream for a new layout: starts the microphone, sets the video size and audio
    // format, broadcasts 3 and 12, and drops the H.264 and H.265 encoders so the next frame
    // rebuilds them at the new size. No file is recorded here.
    public final void startRecording(String message) {
        if (recorder == null) {
            return;
        }
        // Order matters: the microphone starts and the layout updates before setSize reads
        // audioSampleRate and audioChannels.
        startMicrophone();
        updateStreamLayout();
        recorder.setAudioFormat(audioSampleRate, audioChannels);

        sendStatusBroadcast(3, -1);
        sendStatusBroadcast(12, -1);

        releaseEncoders();

        ToastHelper.show(1, this, message);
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

    // Sends a local broadcast whose action is the package name, carrying the status code and the
    // slot index (-1 for none). The listed codes also rebuild the notification unless the service
    // is being destroyed.
    public final void sendStatusBroadcast(int status, int cameraIndex) {
        final String actionPrefix = getPackageName();
        Intent intent = new Intent(actionPrefix);

        final String statusExtra = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status";
        intent.putExtra(statusExtra, status);
        final String cameraIdxExtra = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx";
        intent.putExtra(cameraIdxExtra, cameraIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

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
                    // The notification text is the first camera's name, then " & " and the second
                    // camera's, such as Cam A & Cam B. A split device's name replaces both.
                    if (primaryCam != null) {
                        deviceNames = getDeviceName(primaryCam.getDevice());
                    }
                    if (secondaryCam != null) {
                        // Alone, the second camera's name replaces the running label.
                        if (primaryCam == null) deviceNames = "";
                        String sep = !deviceNames.isEmpty() ? " & " : "";
                        deviceNames = deviceNames + sep + getDeviceName(secondaryCam.getDevice());
                    }
                    if (splitCam != null) {
                        deviceNames = getDeviceName(splitCam.getDevice());
                    }

                    final Notification notification = buildNotification(getString(R.string.app_name), deviceNames);
                    try {
                        NotificationManagerCompat.from(this).notify(notificationId, notification);
                    } catch (Exception ignored) {}
                }
                break;

            default:
                break;
        }
    }

    // Status 37 carries a free-text message for listeners.
    public final void sendStatusMessage(String message) {
        Intent intent = new Intent(getPackageName());
        final String statusMsgKey = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status";
        intent.putExtra(statusMsgKey, 37);
        final String msgKey = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_msg";
        intent.putExtra(msgKey, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Finds a camera entry by its toString() form, falling back to the first entry
    public final CameraEntry findDeviceByName(String name) {
        // An empty name returns null even when cameras exist.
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

    // True when the input's device is neither camera, so a camera's built-in microphone does not
    // count as external.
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

    // Pair key for saved resolutions, present only with two cameras. The lower vendor id comes
    // first, and on equal vendor ids device2 comes first; the two parts are joined by &.
    public final String getCameraDeviceNames() {
        UVCCamera camera1 = primaryCamera, camera2 = secondaryCamera;
        UsbDevice device1 = camera1 != null ? camera1.getDevice() : null;
        UsbDevice device2 = camera2 != null ? camera2.getDevice() : null;

        if (device1 != null && device2 != null) {
            if (device1.getVendorId() < device2.getVendorId()) {
                return describeDevice(device1) + "&" + describeDevice(device2);
            } else {
                return describeDevice(device2) + "&" + describeDevice(device1);
            }
        }
        return null;
    }

    public final void vibrate(long milliseconds) {
        final String vibrationKey = "vibration_feedback";
        if (!prefs.getBoolean(vibrationKey, true)) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }

    // Saved size for the current camera pair, with type 0. Returns null when only one camera is
    // open, saving is off, the key is missing or the JSON does not parse.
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

    // Rejected with more than one client, or while any recording or motion mode is active.
    // Otherwise it runs ReopenCamerasTask on executor and waits for it, so it must not be called
    // from a task already on that executor. An empty string means the change ran.
    public final String changeResolution(final int sizeIndex) {
        final MjpegServer server = recorder;
        final int clients = server.mjpegClients.size() + server.flvClients.size() + server.rtmpClientCount;
        if (clients > 1) return getString(com.gallalio.android.usbdualcamerapro.R.string.more_than_one_client);
        if (isRecording() || motionDetection.isRunning() || motionActive) {
            return getString(com.gallalio.android.usbdualcamerapro.R.string.cannot_change_size);
        }
        final Future<?> future = executor.submit(new ReopenCamerasTask(sizeIndex, 6, this));
        try {
            future.get();
        } catch (final Exception ignored) {}
        return "";
    }

    // Per-device saved size, including the format type, stored under describeDevice's key.
    public final Size getSavedResolutionFor(final UVCCamera cam) {
        final String key = describeDevice(cam.getDevice());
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

    // Refuses while recording or in motion mode, and without two cameras. With both cameras it
    // runs task 11 on the main thread and waits for it. On the main thread runOnMainThread runs
    // the task at once, so get does not block.
    public final String checkDualCameraReady() {
        if (isRecording() || motionActive || motionDetection.isRunning()) {
            return getString(com.gallalio.android.usbdualcamerapro.R.string.stop_recording);
        }
        if (primaryCamera != null && secondaryCamera != null) {
            final FutureTask<Object> task = new FutureTask<>(new CameraServiceTask(this, 11), null);
            runOnMainThread(task);
            try {
                task.get();
            } catch (final Exception ignored) {}
        } else {
            return getString(com.gallalio.android.usbdualcamerapro.R.string.server_requires_dual_cameraa);
        }
        return "";
    }

    // Names of the open cameras joined by ", ", or the split device's name alone.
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

    // Returns true only when primaryWriter started. The state of the second writer in the dual-file
    // path is not checked.
    public final boolean beginRecording(final boolean motion) {
        // Overlays are drawn before the writers start, so the first frames carry text: encoder2
        // for camera 0, and encoder3 for camera 1 when it records alone or into its own file.
        final int videoWidth = getVideoWidth();
        final int videoHeight = getVideoHeight();
        if (primaryCamera != null) drawOverlay(encoder2, camera1Name, videoWidth, videoHeight, 1.0f);
        if (secondaryCamera != null && primaryCamera == null || secondaryWriter != null)
            drawOverlay(encoder3, camera2Name, videoWidth, videoHeight, 1.0f);
        final Date dt = new Date();
        String baseName = fileNameFormat.format(dt);
        if (secondaryWriter != null && secondaryCamera != null && primaryCamera != null) {
            // With two writers each camera gets its own file. Both share one timestamp and end in
            // .L and .R, or in the sanitized camera names. The fields this.audioSampleRate and
            // this.audioChannels fill the same two argument slots that take the second input's
            // sample rate and channel count below.
            startWriter(primaryWriter, addDeviceNameToFilename ? baseName + "."
                    + AppUtils.sanitize(camera1Name) : baseName + ".L", motion, videoWidth, videoHeight, this.audioSampleRate,
                    this.audioChannels, null);
            baseName = addDeviceNameToFilename ? baseName + "."
                    + AppUtils.sanitize(camera2Name) : baseName + ".R";
            if (secondAudioInput != null) {
                startWriter(secondaryWriter, baseName, motion, videoWidth, videoHeight,
                        secondAudioInput.getSampleRate(), secondAudioInput.getChannelCount(),
                        null);
            } else {
                startWriter(secondaryWriter, baseName, motion, videoWidth,
                        videoHeight, this.audioSampleRate, this.audioChannels, null);
            }
        } else {
            final EGLContext eglContext;
            if (addDeviceNameToFilename) {
                if (isDualCamera()) {
                    baseName += "." + AppUtils.sanitize(camera1Name + "." + camera2Name);
                } else if (primaryCamera != null) {
                    baseName += "." + AppUtils.sanitize(camera1Name);
                } else if (secondaryCamera != null) {
                    baseName += "." + AppUtils.sanitize(camera2Name);
                }
            }
            int targetWidth, targetHeight;
            // Combined frame size for two cameras: 1280x720 per camera gives 2560x720 in mode 1
            // and 1280x1440 in mode 2.
            if (isDualCamera()) {
                // Both frames are placed side by side or one above the other
                switch (displayMode - 1) {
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
            // Only the combined path passes a GL context. The context is null with
            // hw_use_legacy_api or when the renderer cannot be made.
            eglContext = getEglContext(targetWidth, targetHeight);
            startWriter(primaryWriter, baseName, motion, targetWidth, targetHeight,
                    this.audioSampleRate, this.audioChannels, eglContext);
        }
        if (primaryWriter.started) return true;
        // A failed start is reported as a plain error when the codec supports the size, and
        // otherwise as a size error with status 25.
        if (canRecordResolution()) {
            showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.record_error));
        } else {
            showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.record_error_resolution_too_big));
            sendStatusBroadcast(25, -1);
        }
        return false;
    }

    // The first value is 0 when both USB inputs exist, and the single input's getDeviceId() otherwise.
    // Returns null when neither exists, without calling selectAudioSource.
    public final AudioConfig getAudioConfig() {
        final USBAudio primary = usbAudio;
        final USBAudio secondary = secondAudioInput;
        if (primary != null && secondary != null) {
            selectAudioSource();
            return new AudioConfig(0, audioSampleRate, audioChannels);
        } else if (primary != null) {
            selectAudioSource();
            return new AudioConfig(primary.getDeviceId(), audioSampleRate, audioChannels);
        } else if (secondary != null) {
            selectAudioSource();
            return new AudioConfig(secondary.getDeviceId(), audioSampleRate, audioChannels);
        }
        return null;
    }

    // Handled by ExecutorTask kind 7 on executor, after any work already queued there.
    public final void onDeviceAttached(final UsbDevice dev) {
        executeTask(new ExecutorTask(this, 7, dev));
    }

    // Mixes secondary audio into buffer in place. audioBytes is the byte count of this block.
    // The native mixer gets half of it, so 4096 bytes gives 2048.
    public final void mixAudio(final ByteBuffer buffer, final int audioBytes) {
        // audioRecord2 is released here, but audioRecordMix is only stopped, inside audioLock, so
        // playback capture can resume later from the same projection.
        if (!recorder.wantsAudio() && !primaryWriter.isAudioActive()) {
            final AVWriter second = secondaryWriter;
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
        final USBAudio primary = usbAudio;
        final USBAudio secondary = secondAudioInput;
        // Microphone mixing into USB audio. The first call only creates audioRecord2 and leaves
        // this block unmixed. Later calls read the same byte count and mix it in with
        // audioGainOut. A failure sets audioMixFailed and shows one toast.
        if ((primary != null || secondary != null) && mixWithUsbAudio && !audioMixFailed) {
            if (audioRecord2 == null) {
                try {
                    selectAudioSource();
                    startAudioRecord(audioSampleRate, audioChannels, audioBytes);
                } catch (final Exception ex) {
                    audioMixFailed = true;
                    showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.mix_with_usb_audio_failed) + "\n" + ex.getLocalizedMessage());
                }
            } else {
                if (audioBuffer2 == null || audioBuffer2.capacity() < audioBytes) audioBuffer2 = ByteBuffer.allocateDirect(audioBytes * 2);
                audioBuffer2.position(0);
                audioRecord2.read(audioBuffer2, audioBytes);
                USBAudio.nativePcmMixTrack(buffer, audioGainLeft, audioBuffer2, audioGainOut, audioBytes >> 1);
            }
        }
        // Device-output mixing, all inside audioLock. The first call with a projection creates the
        // capture recorder. Later calls restart it if stopMicrophone stopped it, read a block and
        // mix it in with audioGainOutAlt.
        if (mixWithOutput && !outputMixFailed) {
            synchronized (audioLock) {
                if (audioRecordMix == null) {
                    if (mediaProjection != null) {
                        try {
                            selectAudioSource();
                            audioRecordMix = createPlaybackCapture(mediaProjection, audioSampleRate, audioChannels, audioBytes);
                        } catch (final Exception ex) {
                            // A failure sets outputMixFailed, which also gates this block, so
                            // creation is not retried on every frame.
                            outputMixFailed = true;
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
                    final float f = audioRecord2 == null ? audioGainLeft : 1.0f;
                    USBAudio.nativePcmMixTrack(buffer, f, audioBuffer2, audioGainOutAlt, audioBytes >> 1);
                }
            }
        }
    }

    // Returns the StreamProfile the controller opened for the device, or null.
    public final StreamProfile getCameraHandler(final UsbDevice device) {
        if (device != null) {
            try {
                return cameraController.profiles.get(device);
            } catch (final Exception ignored) {
                return null;
            }
        }
        return null;
    }

    // Feeds the stream encoders from one I420 frame while the server has clients, and stops them
    // when it has none. Each encoder restarts when the frame size differs from the last encoded
    // size, and every RTMP publisher is reset to resend its config and a key frame. The returned
    // EGLSurface is made at most once per call and reused by saveSnapshot.
    public final EGLSurface renderFrame(final ByteBuffer byteBuffer, final int frameWidth, final int frameHeight) {
        EGLSurface outputSurface = null;
        if (recorder.hasClients()) {
            // H.264 is encoded here unless the bypass applies. The bypass needs h264Bypass, fewer
            // than two cameras and an H.264 camera mode.
            if ((!h264Bypass || primaryCamera != null && secondaryCamera != null || cameraMode != UVCCamera.FRAME_FORMAT_H264)
                    && recorder.needsH264()) {
                final MjpegServer server = recorder;
                final com.gallalio.android.OpenH264.Encoder softEncoder = server.h264Encoder;
                final FlvPublisher flvPublisher = server.localServer;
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
                final Renderer hwRenderer;
                // When the hardware encoder's GL renderer is ready, the frame is uploaded once
                // into eglRenderer and encoded from the surface. Otherwise the raw buffer is
                // encoded by the hardware or the software encoder. Software output, with its codec
                // config on key frames, goes to sendH264Frame.
                if (current.useHwH264 && (hwRenderer = current.h264HwEncoder.renderer) != null && hwRenderer.glReady) {
                    final Renderer renderer = eglRenderer;
                    if (renderer != null) {
                        outputSurface = renderer.uploadFrame(byteBuffer, frameWidth, frameHeight);
                        final MjpegServer target = recorder;
                        if (target.useHwH264) {
                            target.h264HwEncoder.encodeSurface(outputSurface, frameWidth, frameHeight);
                        }
                        // With no FLV client, the local server's FLV state is reset after each
                        // frame.
                        if (target.flvClients.isEmpty()) {
                            target.localServer.reset();
                        }
                    }
                } else {
                    final com.gallalio.android.OpenH264.Encoder encoder = current.h264Encoder;
                    byteBuffer.position(0);
                    if (current.useHwH264) {
                        current.h264HwEncoder.encodeFrame(byteBuffer, frameWidth, frameHeight);
                    } else {
                        final ByteBuffer encoded = encoder.encode(byteBuffer, frameWidth, frameHeight);
                        if (encoded != null) {
                            final boolean keyFrame = encoder.isKeyFrame();
                            final ByteBuffer config;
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
                        current.localServer.reset();
                    }
                }
            }
            // HEVC follows the H.264 pattern with its own bypass test. It reuses the surface
            // already uploaded for H.264 when there is one.
            if ((!hevcBypass || primaryCamera != null && secondaryCamera != null || !UVCCamera.isHevcFormat(cameraMode))
                    && recorder.needsH265()) {
                final MjpegServer server = recorder;
                final VideoEncoder hevcEncoder = server.h265Encoder;
                if (!hevcEncoder.isStarted()) {
                    server.startH265Encoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                } else if (server.encodedWidth != frameWidth || server.encodedHeight != frameHeight) {
                    hevcEncoder.stop();
                    for (RTMPPublisher publisher : server.rtmpPublishers) {
                        publisher.videoConfigSent = false;
                        publisher.keyFrameSent = false;
                    }
                    server.localServer.reset();
                    server.startH265Encoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                }
                final MjpegServer current = recorder;
                final Renderer hevcRenderer = current.h265Encoder.renderer;
                if (hevcRenderer != null && hevcRenderer.glReady) {
                    final Renderer renderer = eglRenderer;
                    if (renderer != null) {
                        if (outputSurface == null) {
                            outputSurface = renderer.uploadFrame(byteBuffer, frameWidth, frameHeight);
                        }
                        final MjpegServer target = recorder;
                        target.h265Encoder.encodeSurface(outputSurface, frameWidth, frameHeight);
                        if (target.flvClients.isEmpty()) {
                            target.localServer.reset();
                        }
                    }
                } else {
                    byteBuffer.position(0);
                    current.h265Encoder.encodeFrame(byteBuffer, frameWidth, frameHeight);
                    if (current.flvClients.isEmpty()) {
                        current.localServer.reset();
                    }
                }
            }
            // The auxiliary stream encoder follows the same restart and surface rules as HEVC,
            // without a bypass test.
            if (recorder.needsAuxStream()) {
                final MjpegServer server = recorder;
                final VideoEncoder auxEncoder = server.auxEncoder;
                if (!auxEncoder.isStarted()) {
                    server.startAuxEncoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                } else if (server.encodedWidth != frameWidth || server.encodedHeight != frameHeight) {
                    auxEncoder.stop();
                    for (RTMPPublisher publisher : server.rtmpPublishers) {
                        publisher.videoConfigSent = false;
                        publisher.keyFrameSent = false;
                    }
                    server.localServer.reset();
                    server.startAuxEncoder(frameWidth, frameHeight);
                    server.encodedWidth = frameWidth;
                    server.encodedHeight = frameHeight;
                }
                final MjpegServer current = recorder;
                final Renderer auxRenderer = current.auxEncoder.renderer;
                if (auxRenderer != null && auxRenderer.glReady) {
                    final Renderer renderer = eglRenderer;
                    if (renderer != null) {
                        if (outputSurface == null) {
                            outputSurface = renderer.uploadFrame(byteBuffer, frameWidth, frameHeight);
                        }
                        final MjpegServer target = recorder;
                        target.auxEncoder.encodeSurface(outputSurface, frameWidth, frameHeight);
                        if (target.flvClients.isEmpty()) {
                            target.localServer.reset();
                        }
                    }
                } else {
                    byteBuffer.position(0);
                    current.auxEncoder.encodeFrame(byteBuffer, frameWidth, frameHeight);
                    if (current.flvClients.isEmpty()) {
                        current.localServer.reset();
                    }
                }
            }
            // JPEG for MJPEG clients. At most one conversion is in flight, and frames arriving
            // while jpegBusy is set are skipped. The buffer holds width*height*2 bytes, 1843200
            // for 1280x720, and the quality is 75.
            if ((!isDualPending() || jpegEnabled || cameraMode != UVCCamera.FRAME_FORMAT_MJPEG) && recorder.needsJpeg()) {
                final MjpegServer server = recorder;
                byteBuffer.position(0);
                // Only one JPEG conversion is pending at a time
                if (!server.jpegBusy) {
                    server.jpegBusy = true;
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
        // With no clients, H.264, H.265 and the auxiliary encoder are stopped and no surface is
        // returned.
        recorder.stopH264();
        recorder.stopH265();
        final VideoEncoder auxEncoder = recorder.auxEncoder;
        if (auxEncoder.isStarted()) {
            auxEncoder.stop();
        }
        return null;
    }

    // Makes the shared renderer once, at the first size asked for. Later calls return its context
    // whatever size they pass.
    public final EGLContext getEglContext(final int videoWidth, final int videoHeight) {
        if (eglRenderer == null) {
            if (prefs.getBoolean("hw_use_legacy_api", false)) return null;
            try {
                eglRenderer = new Renderer(null, null, videoWidth, videoHeight);
            } catch (final Exception ignored) {}
        }
        if (eglRenderer != null) {
            return eglRenderer.eglContext;
        }
        return null;
    }

    // Feeds the combined writer and the snapshot queue with one overlaid frame. With a ready GL
    // renderer and a surface, the frame is drawn with an adjusted timestamp inside the encoder's
    // monitor, and frameAvailable is signalled unless a stop has been requested. Otherwise the raw
    // buffer is written.
    public final void saveSnapshot(final ByteBuffer source, final EGLSurface eglSurface,
                                   final int width, final int height) {
        if (primaryWriter.isVideoActive()) {
            final AVWriter avWriter = primaryWriter;
            final VideoEncoder stream = avWriter.videoEncoder;
            final Renderer renderer = stream.renderer;
            if (renderer != null && renderer.glReady && eglSurface != null) {
                synchronized (stream) {
                    if (!stream.requestStop) {
                        if (stream.isCapturing && !stream.isEndOfStream) {
                            final long presentationTime = stream.adjustPresentationTime(EncoderBase.currentTimeUs());
                            final Renderer current = stream.renderer;
                            if (current != null && current.glReady) {
                                current.drawFrame(eglSurface, width, height, presentationTime);
                            }
                        }
                        stream.frameAvailable();
                    }
                }
            } else {
                avWriter.writeVideo(source, width, height);
            }
        }
        // One queued snapshot is written per frame. With mailSnapshot on and scanning wanted,
        // entries are collected until the queue is empty and then handed to one ImageSaveTask.
        if (!firstSaveQueue.isEmpty()) {
            synchronized (firstSaveQueue) {
                final SnapshotWriter writer = (SnapshotWriter) firstSaveQueue.remove();
                if (writer.writeJpeg(source, width, height)) {
                    if (mailSnapshot && !writer.skipMediaScan) {
                        if (writer.uri != null) listeners.add(new MediaScanEntry(getApplicationContext(), writer.uri, writer.mimeType));
                        if (firstSaveQueue.isEmpty()) {
                            final MediaScanEntry[] mediaScanEntries = new MediaScanEntry[listeners.size()];
                            listeners.toArray(mediaScanEntries);
                            listeners.clear();
                            final ImageSaveTask saveTask = new ImageSaveTask(this);
                            saveTask.execute(mediaScanEntries);
                        }
                    }
                } else {
                    showToast(0, this, getString(com.gallalio.android.usbdualcamerapro.R.string.snapshot_error));
                }
            }
        }
    }

    // ==================== Stop camera one ====================

    public final void stopCameraOne() {
        // Closes slot 0 or the split device and what depends on them. When slot 1 is empty, the
        // primary USB input is detached, DelayedTask 0 runs and the wake lock is released. The
        // slot is nulled before its camera closes, and the camera's own device goes through
        // onUsbDeviceDetached so audio on it is released too. Decoders, overlay buffers, save
        // queues and status 19 for slot 0 follow.
        this.runOnMainThread(new CameraServiceTask(this, 6));
        if (this.secondaryCamera == null) {
            if (this.usbAudio != null) {
                USBAudio audioNode = this.usbAudio;
                UsbDevice audioDevice = audioNode.getDevice();
                this.onUsbDeviceDetached(audioDevice);
            }
            this.runOnMainThread(new DelayedTask(this, 0));

            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }

        UVCCamera primary = this.primaryCamera;
        if (primary != null) {
            this.primaryCamera = null;
            UsbDevice device = primary.getDevice();
            this.onUsbDeviceDetached(device);
            primary.stopPreview();
            try {
                primary.close();
            } catch (Exception e) {
                // ignore
            }
        }

        SuperCamera superCamera = this.superCamera;
        if (superCamera != null) {
            this.superCamera = null;
            superCamera.stopPreview();
            try {
                superCamera.close();
            } catch (Exception e) {
                // ignore
            }
            if (this.usbAudio != null) {
                USBAudio audioNode = this.usbAudio;
                UsbDevice audioDevice = audioNode.getDevice();
                this.onUsbDeviceDetached(audioDevice);
            }
            this.runOnMainThread(new DelayedTask(this, 0));
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }

        MultiTypeHolder holderA = this.primaryH264Holder;
        if (holderA != null) {
            holderA.releaseDecoders();
        }
        this.primaryH264Holder = null;
        ViewStateHolder viewHolderA = this.primaryHevcHolder;
        if (viewHolderA != null) {
            viewHolderA.releaseDecoder();
        }
        this.primaryHevcHolder = null;

        Object lock = this.lock;
        synchronized (lock) {
            this.frameBuffer = null;
        }

        this.frameList = null;

        FrameBuffer encoder1 = this.encoder1;
        encoder1.releaseBuffers();

        FrameBuffer encoder2 = this.encoder2;
        encoder2.releaseBuffers();

        this.sendStatusBroadcast(19, 0);

        LinkedList queue1 = this.firstSaveQueue;
        queue1.clear();

        LinkedList queue2 = this.secondSaveQueue;
        queue2.clear();

        ArrayList listeners = this.listeners;
        listeners.clear();

        ArrayList sizes = this.sizeListMix;
        sizes.clear();
    }

    // ==================== Stop camera two ====================

    public final void stopCameraTwo() {
        // Counterpart of stopCameraOne for slot 1, with task kind 7, encoder3 and status 19 for
        // slot 1. The split device is left alone.
        this.runOnMainThread(new CameraServiceTask(this, 7));
        if (this.primaryCamera == null) {
            if (this.usbAudio != null) {
                USBAudio audioNode = this.usbAudio;
                UsbDevice audioDevice = audioNode.getDevice();
                this.onUsbDeviceDetached(audioDevice);
            }
            this.runOnMainThread(new DelayedTask(this, 0));

            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }

        UVCCamera secondary = this.secondaryCamera;
        if (secondary != null) {
            this.secondaryCamera = null;
            UsbDevice device = secondary.getDevice();
            this.onUsbDeviceDetached(device);
            secondary.stopPreview();
            try {
                secondary.close();
            } catch (Exception e) {
                // ignore
            }
        }

        MultiTypeHolder holderB = this.secondaryH264Holder;
        if (holderB != null) {
            holderB.releaseDecoders();
        }
        this.secondaryH264Holder = null;
        ViewStateHolder viewHolderB = this.secondaryHevcHolder;
        if (viewHolderB != null) {
            viewHolderB.releaseDecoder();
        }
        this.secondaryHevcHolder = null;

        Object lock = this.lock;
        synchronized (lock) {
            this.frameBuffer = null;
        }

        this.frameList = null;

        FrameBuffer encoder1 = this.encoder1;
        encoder1.releaseBuffers();

        FrameBuffer encoder3 = this.encoder3;
        encoder3.releaseBuffers();

        this.sendStatusBroadcast(19, 1);

        LinkedList queue1 = this.firstSaveQueue;
        queue1.clear();

        LinkedList queue2 = this.secondSaveQueue;
        queue2.clear();

        ArrayList listeners = this.listeners;
        listeners.clear();

        ArrayList sizes = this.sizeListMix;
        sizes.clear();
    }

    // ==================== Stop capture ====================

    public final void stopCapture() {
        // Ends screen capture and everything fed from it: the projection, the foreground type
        // (restarted without projection), the mix latches, location updates, the microphone,
        // playback capture, all publishers and the mirror.
        MediaProjection projection = this.mediaProjection;
        if (projection != null) {
            projection.unregisterCallback(this.projectionCallback);
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        this.startForegroundWithProjection(0, null);
        this.audioMixFailed = false;
        this.outputMixFailed = false;
        this.captureActive = false;
        LocationManager manager = this.locationManager;
        if (manager != null) {
            manager.removeUpdates(this.locationListener);
        }
        this.stopMicrophone();
        this.stopAudioRecord();
        this.stopPublisher(null);
        this.stopScreenCapture();
    }

    // ==================== Stop audio record ====================

    public final void stopAudioRecord() {
        if (this.audioRecordMix != null) {
            Object lock = this.audioLock;
            synchronized (lock) {
                try {
                    this.audioRecordMix.stop();
                } catch (Exception e) {
                    // ignore
                } finally {
                    this.audioRecordMix.release();
                    this.audioRecordMix = null;
                }
            }
            // outputMixFailed is reset only when a mix recorder actually existed.
            this.outputMixFailed = false;
        }
    }

    // ==================== Stop audio track ====================

    public final void stopAudioTrack() {
        // Saves the track's preferred device in audioDevice before releasing the track.
        if (this.audioTrack != null) {
            AudioDeviceInfo device = this.audioTrack.getPreferredDevice();
            this.audioDevice = device;

            try {
                this.audioTrack.stop();
            } catch (Exception e) {
                // ignore
            } finally {
                AudioTrack track = this.audioTrack;
                track.release();
                this.audioTrack = null;

            }
        }
    }

    // ==================== Stop audio track mix ====================

    public final void stopAudioTrackMix() {
        if (this.audioTrackMix != null) {
            AudioDeviceInfo device = this.audioTrackMix.getPreferredDevice();
            this.audioDeviceInfo = device;

            try {
                this.audioTrackMix.stop();
            } catch (Exception e) {
                // ignore
            } finally {
                AudioTrack trackMix = this.audioTrackMix;
                trackMix.release();
                this.audioTrackMix = null;

            }
        }
    }

    // ==================== Camera mode ====================

    public final int getCameraMode() {
        // Rotation type of the open camera, checked in slot order and then on the split device; 0
        // when none is open. isRotated and saveFrameSettings read it.
        UVCCamera primary = this.primaryCamera;
        UVCCamera secondary = this.secondaryCamera;
        SuperCamera superCamera = this.superCamera;
        if (primary != null) {
            return primary.mode;
        } else if (secondary != null) {
            return secondary.mode;
        } else {
            return superCamera != null ? superCamera.mode : 0;
        }
    }

    // ==================== Motion state ====================

    /**
     * Returns -1 when motion detection is not in use, otherwise 1 if motion
     * is detected and 0 if not.
     */
    public final int getMotionState() {
        // An armed detector that has not started yet also gives -1, because motionActive is
        // checked first.
        if (this.motionActive || !this.isMotionDetectionEnabled() || !this.isMotionDetectionAvailable()) {
            return -1;
        }
        return this.motionDetection.hasMotion() ? 1 : 0;
    }

    // ==================== Output dimensions ====================

    public final int getVideoHeight() {
        // With rotation type 1 or 3 the recorded height is the preview width, so a 1280x720
        // preview records as 720x1280.
        if (this.isRotated()) {
            return this.previewWidth;
        }
        return this.previewHeight;
    }

    public final int getVideoWidth() {
        if (this.isRotated()) {
            return this.previewHeight;
        }
        return this.previewWidth;
    }

    // ==================== Format recording status ====================

    public final String getRecordingStatus() {
        // Format the elapsed time in HH:mm:ss format
        int totalSeconds = this.elapsedSeconds;
        // Elapsed time as HH:mm:ss: 3725 s gives 01:02:05. Minutes never exceed 59, and hours are
        // not capped.
        StringBuilder elapsedStringBuilder = new StringBuilder(64);

        int seconds = totalSeconds % 3600;
        int hours = 0;
        int minutes;

        if (totalSeconds >= 3600) {
            hours = totalSeconds / 3600;
            if (seconds >= 60) {
                minutes = seconds / 60;
                seconds %= 60;
            } else {
                minutes = 0;
            }
        } else {
            minutes = totalSeconds / 60;
            seconds = totalSeconds % 60;
        }

        elapsedStringBuilder.append(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));

        String recordingIndicator = elapsedStringBuilder.toString();
        StringBuilder statusBuilder = new StringBuilder(recordingIndicator);

        // Display recording status indicator; the pause label blinks
        if (this.isPaused()) {
            boolean paused = this.audioReady;
            this.audioReady = !paused;

            statusBuilder.append(!paused ? " PAUSE" : "");
        } else {
            statusBuilder.append(this.elapsedSeconds % 2 == 0 ? " REC" : "");
        }

        // Display written bytes if available
        if (this.bytesWritten > 0L && this.availableBytes > 0L && this.availableBytes < Long.MAX_VALUE) {
            // The size line appears only when both counts are known and free space is not
            // Long.MAX_VALUE, the value used when it cannot be measured.
            String newline = System.lineSeparator();
            statusBuilder.append(newline);

            String writtenBytes = Formatter.formatShortFileSize(this, this.bytesWritten);
            statusBuilder.append(writtenBytes);
            statusBuilder.append(" / ");

            String otherSize = Formatter.formatShortFileSize(this, this.availableBytes);
            statusBuilder.append(otherSize);
        }

        return statusBuilder.toString();
    }

    // ==================== Available storage bytes ====================

    public final long getAvailableStorageBytes() {
        // Free bytes at the output. A picked folder is measured with fstatvfs on its root document
        // as f_bsize times f_bavail. With MediaStore the free space of the app's external files
        // directory is used, and otherwise that of the direct output path. Any failure or missing
        // descriptor returns Long.MAX_VALUE.
        try {
            boolean safOutput = this.hasSafOutput();
            if (safOutput) {
                Uri treeUri = this.outputUri;
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(docUri, "r");
                if (pfd == null) {
                    return Long.MAX_VALUE;
                }
                StructStatVfs vfsBytes = Os.fstatvfs(pfd.getFileDescriptor());
                pfd.close();
                return vfsBytes.f_bsize * vfsBytes.f_bavail;
            }

            boolean useMediaStore = AppUtils.isStorageUriSupported(this);
            if (useMediaStore) {
                File externalFilesDir = this.getExternalFilesDir(null);
                if (externalFilesDir == null) {
                    return Long.MAX_VALUE;
                }
                return new StatFs(externalFilesDir.getAbsolutePath()).getAvailableBytes();
            }

            String outputPath = SettingsActivity.getOutputPath();
            StatFs statFs = new StatFs(outputPath);
            return statFs.getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return Long.MAX_VALUE;
        }
    }

    // ==================== Release preview surface ====================

    public final void releasePreviewSurface() {
        // Removes the preview surface from rendererHolder under its hashCode, the id
        // attachPreviewSurface used, before releasing it.
        Surface surface = this.previewSurface2;
        if (surface != null) {
            AbstractRendererHolder holder = this.rendererHolder;
            if (holder != null) {
                holder.removeSurface(surface.hashCode());
            }
            this.previewSurface2.release();
            this.previewSurface2 = null;
        }
    }

    // ==================== Choose video size based on preferences ====================

    /**
     * Selects the best matching recording size based on the current preview
     * dimensions and aspect ratio.
     * <p>
     * The selection strategy follows a prioritized order:
     * 1. Exact half/third resolution match.
     * 2. Matching aspect ratio with a size at least a third of the preview.
     * 3. Nearby aspect ratio tolerance matching.
     * 4. Exact preview size fallback.
     * 5. First supported size that is at least a third of the preview.
     */
    public final android.util.Size chooseVideoSize(List<android.util.Size> sizes) {
        // Calculate target half and third dimensions of the preview
        int halfWidth = this.previewWidth / 2;
        // For a 1920x1080 preview the targets are half, 960x540, and a third, 640x360.
        int halfHeight = this.previewHeight / 2;
        int thirdWidth = this.previewWidth / 3;
        int thirdHeight = this.previewHeight / 3;

        // 1. Highest priority: exact match of the half/third target
        for (android.util.Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            boolean isPrimaryTarget = width == thirdWidth && height == thirdHeight;
            boolean isSecondaryTarget = width == halfWidth && height == halfHeight;
            if (!isPrimaryTarget && !isSecondaryTarget) {
                continue;
            }
            return size; // return size matched half/third precisely
        }

        // 2. Secondary priority: matching equal aspect ratio
        for (android.util.Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            // Item must be at least as large as the third reduction
            if (width >= thirdWidth && height >= thirdHeight) {
                // Compares aspect ratios by cross-multiplying. 1280x720 against a third of 640x360
                // gives 1280*360 / (720*640) = 1, so 100, which passes. 640x480 gives 75 and fails
                // both this pass and the 90 to 110 pass.
                double widthRatioThirdTarget = (double) width * thirdHeight;
                double heightRatioThirdTarget = (double) height * thirdWidth;
                double ratioMatchAtThird = (widthRatioThirdTarget / heightRatioThirdTarget) * 100.0;
                int roundedRatio = (int) Math.round(ratioMatchAtThird);
                // Allow 1% rounding discrepancy for identical ratio match
                if (roundedRatio >= 99 && roundedRatio <= 101) {
                    return size; // perfect proportional matching
                }
            }
        }

        // 3. Tertiary priority: near proportioned aspect ratio
        for (android.util.Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width >= thirdWidth && height >= thirdHeight) {
                double widthRatio = (double) width * thirdHeight;
                double heightRatio = (double) height * thirdWidth;
                double matchValuePercent = (widthRatio / heightRatio) * 100.0;
                int roundedVal = (int) Math.round(matchValuePercent);
                // Tolerance of +-10% ratio scope
                if (roundedVal >= 90 && roundedVal <= 110) {
                    return size; // closely matching approximate aspect ratio
                }
            }
        }

        // 4. Fourth priority: exactly the preview size
        for (android.util.Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            boolean isExactPreviewMatch = width == this.previewWidth && height == this.previewHeight;
            if (!isExactPreviewMatch) {
                continue;
            }
            return size; // direct correspondence to full source capture size
        }

        // 5. Final fallback loop: pick the first resolution at least a third of the preview
        for (android.util.Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width >= thirdWidth && height >= thirdHeight) {
                return size;
            }
        }

        // Returns null only when no size reaches a third of the preview in both width and height.
        return null; // Nothing suitable matched constraints
    }

    // ==================== USB device detached handling ====================

    public final void onUsbDeviceDetached(UsbDevice device) {
        // Releases whatever this service holds on the device: a matching USB input with its
        // playback track, the mixing microphone when either input went away, and the remembered
        // mix device. The level meters drop to zero for any non-null device, matched or not.
        if (device != null) {
            boolean matched = false;
            USBAudio primaryAudio = this.usbAudio;
            if (primaryAudio != null && device.equals(primaryAudio.getDevice())) {
                matched = true;
                USBAudio removedPrimary = this.usbAudio;
                this.usbAudio = null;
                removedPrimary.stop();
                removedPrimary.release();
                this.stopAudioTrack();
            }
            USBAudio secondaryAudio = this.secondAudioInput;
            if (secondaryAudio != null && device.equals(secondaryAudio.getDevice())) {
                matched = true;
                USBAudio removedSecondary = this.secondAudioInput;
                this.secondAudioInput = null;
                removedSecondary.stop();
                removedSecondary.release();
                this.stopAudioTrackMix();
            }
            if (matched && this.audioRecord2 != null) {
                try {
                    this.audioRecord2.stop();
                } catch (Exception e2) {
                    // ignore
                } finally {
                    this.audioRecord2.release();
                    this.audioRecord2 = null;
                    Log.d("Audio", "stop audioRecordMix !");
                }
            }
            UsbDevice rememberedDevice = (UsbDevice) AppUtils.deref(this.lastWeakRef);
            if (rememberedDevice != null && rememberedDevice.equals(device)) {
                this.lastWeakRef = null;
                this.usbDeviceRefMix = null;
            }
            VUMeterView meterView = (VUMeterView) AppUtils.deref(this.viewRef);
            if (meterView != null) {
                meterView.setLevels(0, 0);
            }
            VUMeterView secondMeterView = (VUMeterView) AppUtils.deref(this.contextRef);
            if (secondMeterView != null) {
                secondMeterView.setLevels(0, 0);
            }
        }
    }

    // ==================== Find common sizes ====================

    /**
     * Scans the sizes of both primary and secondary cameras to identify any
     * shared resolutions. Returns a sorted list of overlapping dimensions.
     * Includes fallback logic for formats outside the preferred ones.
     */
    public final ArrayList findCommonSizes() {
        UVCCamera primary = this.primaryCamera;
        UVCCamera secondary = this.secondaryCamera;
        if (primary == null || secondary == null) {
            return new ArrayList<Size>();
        }

        int[] preferredFormats = new int[]{
            UVCCamera.FRAME_FORMAT_FIRST, UVCCamera.FRAME_FORMAT_SECOND, UVCCamera.FRAME_FORMAT_THIRD,
            UVCCamera.FRAME_FORMAT_FOURTH, UVCCamera.FORMAT_LAST
        };

        SparseArray primarySizes = primary.getSupportedSizes();
        SparseArray secondarySizes = secondary.getSupportedSizes();

        // First pass: checks every pair of preferred formats
        for (int primaryFormat : preferredFormats) {
            // Preferred formats are tried pairwise in array order with the primary format as the
            // outer loop. The first non-empty intersection wins, so the earliest shared format
            // pair decides.
            for (int secondaryFormat : preferredFormats) {
                List<Size> samePrimary = (List<Size>) primarySizes.get(primaryFormat);
                List<Size> sameSecondary = (List<Size>) secondarySizes.get(secondaryFormat);
                if (samePrimary == null || sameSecondary == null) {
                    continue;
                }

                ArrayList<Size> common = commonSizes(samePrimary, sameSecondary);
                if (!common.isEmpty()) {
                    Collections.sort(common, SIZE_COMPARATOR);
                    return common;
                }
            }
        }

        // Second pass: all remaining formats
        for (int format : preferredFormats) {
            // The preferred formats are then removed from both SparseArrays returned by
            // getSupportedSizes, and the remaining formats are paired in key order.
            primarySizes.remove(format);
            secondarySizes.remove(format);
        }

        for (int i = 0; i < primarySizes.size(); i++) {
            int primarySizeKey = primarySizes.keyAt(i);
            for (int j = 0; j < secondarySizes.size(); j++) {
                int secondarySizeKey = secondarySizes.keyAt(j);
                List<Size> samePrimary = (List<Size>) primarySizes.get(primarySizeKey);
                List<Size> sameSecondary = (List<Size>) secondarySizes.get(secondarySizeKey);
                if (samePrimary == null || sameSecondary == null) {
                    continue;
                }

                ArrayList<Size> common = commonSizes(samePrimary, sameSecondary);
                if (!common.isEmpty()) {
                    Collections.sort(common, SIZE_COMPARATOR);
                    return common;
                }
            }
        }

        // Return an empty list if no common resolutions could be found
        return new ArrayList<Size>();
    }

    // ==================== Get audio device names ====================

    public final String getAudioDeviceNames2() {
        // Labels of the open inputs. With two inputs, each label is on its own line after "* ".
        USBAudio primaryAudio = this.usbAudio;
        USBAudio secondaryAudio = this.secondAudioInput;
        if (primaryAudio == null && secondaryAudio == null) {
            return "";
        } else if (primaryAudio != null && secondaryAudio == null) {
            return getAudioDeviceName(primaryAudio);
        } else if (primaryAudio == null) {
            return getAudioDeviceName(secondaryAudio);
        } else {
            String primaryLabel = getAudioDeviceName(primaryAudio);
            String secondaryLabel = getAudioDeviceName(secondaryAudio);
            return "* " + primaryLabel + "\n" + "* " + secondaryLabel;
        }
    }

    // ==================== Resume streaming ====================

    public final void resumeStreaming() {
        // Restarts stream output after a layout change while streaming or publishing. Microphone
        // and size come first. Then every RTMP publisher is reset, the FLV state cleared, and each
        // active SRT publisher with a url reconnected with the server's size, rate and audio
        // format. Finally the H.264 and H.265 encoders are dropped and key frames requested.
        MjpegServer recorderRef = this.recorder;
        if (recorderRef == null) {
            return;
        }

        if (!recorderRef.streaming && !recorderRef.isPublishing()) {
            return;
        }

        this.startMicrophone();
        this.updateStreamLayout();

        int sampleRate = this.audioSampleRate;
        int channels = this.audioChannels;
        this.recorder.setAudioFormat(sampleRate, channels);

        MjpegServer currentRecorder = this.recorder;
        for (RTMPPublisher publisher : currentRecorder.rtmpPublishers) {
            publisher.videoConfigSent = false;
            publisher.keyFrameSent = false;
        }

        currentRecorder.localServer.reset();

        for (SRTPublisher publisher : currentRecorder.srtPublishers) {
            boolean valid = publisher.isActive();

            if (valid) {
                String url = publisher.url;
                if (url == null) {
                    continue;
                }

                publisher.close();
                publisher.reconnecting = true;
                publisher.start(url, currentRecorder.width, currentRecorder.height, currentRecorder.fps, currentRecorder.audioSampleRate, currentRecorder.channelCount);
            }
        }

        this.releaseEncoders();

        MjpegServer finalRecorder = this.recorder;
        if (finalRecorder.streaming) {
            if (finalRecorder.isStreaming()) {
                this.recorder.requestKeyFrame();
                MjpegServer nextRecorder = this.recorder;
                nextRecorder.requestKeyFrame();
            }

            this.sendStatusBroadcast(12, -1);
        }
    }

    // ==================== Start recording ====================

    public final void startWriter(AVWriter writer, String baseName, boolean motionDetected,
                                     int scaledWidth, int scaledHeight, int sampleRate, int channels, EGLContext sharedEglContext) {
        // Retrieve latest stored GPS coordinates
        GpsLocationListener gpsListener = this.locationListener;
        // Starts one writer on one of three storage paths: a picked folder, MediaStore, or the
        // direct output path. The file is IPS_ plus baseName, with .mp4 added on the last two
        // paths, and motion recordings go to an MD subfolder. When a start fails, the half-made
        // entry is deleted and writer.started stays false for beginRecording to report.
        writer.location = gpsListener.lastLocation;

        // Handle storage based on whether SAF tree is active or not
        if (this.hasSafOutput()) {
            String fileName = "IPS_" + baseName;
            // Resolve directory tree document core
            DocumentFile mainFolder = DocumentFile.fromTreeUri(this, this.outputUri);
            DocumentFile videoDir = mainFolder;
            Uri uri = mainFolder.getUri();
            Context folderContext = this;

            // Create or retrieve video directory if motion scan triggered
            if (motionDetected) {
                // The MD folder is created when it is missing, and a non-folder named MD is
                // deleted and created again as a folder. If that still fails, nothing starts.
                videoDir = videoDir.findFile("MD");

                if (videoDir == null) {
                    Uri createDocUri = null;
                    try {
                        createDocUri = DocumentsContract.createDocument(folderContext.getContentResolver(), uri, "vnd.android.document/directory", "MD");
                    } catch (Exception e) {
                        // Directory insert failed
                    }
                    if (createDocUri != null) {
                        videoDir = mainFolder.findFile("MD");
                    } else {
                        videoDir = null;
                    }
                }
                if (videoDir == null) {
                    return;
                }

                boolean dirExists = videoDir.isDirectory();
                if (!dirExists) {
                    videoDir.delete();
                    Uri createDocUri = null;
                    try {
                        createDocUri = DocumentsContract.createDocument(folderContext.getContentResolver(), uri, "vnd.android.document/directory", "MD");
                    } catch (Exception e) {
                        // failed to create inner folder
                    }

                    if (createDocUri != null) {
                        videoDir = mainFolder.findFile("MD");
                    } else {
                        videoDir = null;
                    }
                }
                if (videoDir == null) {
                    return;
                }
            }

            // Allocate new file document entry for the recorded media
            DocumentFile videoFile = videoDir.createFile("video/mp4", fileName);
            if (videoFile != null) {
                writer.prepare(videoFile, scaledWidth, scaledHeight, sampleRate, channels, sharedEglContext);
                // Clean up partial document if recording failed to start
                if (!writer.started) {
                    videoFile.delete();
                }
            }
        } else {
            String fileName = "IPS_" + baseName + ".mp4";
            // Handle MediaStore vs direct local storage
            if (AppUtils.isStorageUriSupported(this)) {
                Uri insertedUri = null;
                // The MediaStore entry goes in a DCIM subfolder, is inserted with is_pending 1,
                // and is deleted again if the writer does not start.
                String relativePath = "DCIM/USBDualCamera".concat(!motionDetected ? "" : "/MD");
                try {
                    ContentResolver resolver = this.getApplicationContext().getContentResolver();
                    Uri externalUri = MediaStore.Video.Media.getContentUri("external_primary");
                    ContentValues cv = new ContentValues();
                    cv.put("relative_path", relativePath);
                    cv.put("_display_name", fileName);
                    cv.put("is_pending", Integer.valueOf(1));
                    insertedUri = resolver.insert(externalUri, cv);
                } catch (Exception e) {
                    // MediaStore operation failed
                }

                if (insertedUri != null) {
                    DocumentFile videoFile = DocumentFile.fromSingleUri(this, insertedUri);
                    writer.prepare(videoFile, scaledWidth, scaledHeight, sampleRate, channels, sharedEglContext);
                    writer.outputPath = relativePath + "/" + fileName;
                    // Remove the pending entry if recording failed to start
                    if (!writer.started) {
                        ContentResolver resolver2 = this.getApplicationContext().getContentResolver();
                        resolver2.delete(insertedUri, null, null);
                    }
                }
            } else {
                // Direct filesystem path handle
                String directory = SettingsActivity.getOutputPath();
                if (motionDetected) {
                    directory = directory + "/MD";
                }

                // On the direct path the folder is created if needed, and the writer gets the file
                // as a DocumentFile and starts.
                File filePath = new File(directory);
                if (!filePath.exists()) {
                    filePath.mkdirs();
                }

                directory = directory + "/" + fileName;
                writer.outputPath = directory;
                DocumentFile videoWrapper = DocumentFile.fromFile(new File(directory));
                writer.config = videoWrapper;
                writer.start(scaledWidth, scaledHeight, sampleRate, channels, sharedEglContext);
            }
        }
    }

    // ==================== Get audio device name ====================

    public final String getAudioDeviceName(USBAudio usbAudio) {
        return usbAudio == null ? "" : getDeviceName(usbAudio.getDevice());
    }

    public final void applyResolution(int width, int height) {
        if (virtualDisplay == null || rendererHolder == null) return;

        final Resources r = getResources();
        final DisplayMetrics dm = r.getDisplayMetrics();

        // keep the mirrored frame within half of the limit, preserving the aspect ratio
        final int w = getVideoHeight() >> 1;
        // For a 2400x1080 screen with a recorded height of 1080, the limit is 540, so the mirror
        // becomes 540 x (int)(540 / 2.2222) = 540x243.
        if (width > w) {
            height = (int) (w / ((float) width / height));
            width = w;
        }

        this.overlayWidth = width;
        this.overlayHeight = height;

        // The display is detached and the old surfaces and reader removed before resizing. Then
        // the preview surface and a new reader are attached and the display is pointed at the
        // holder again.
        virtualDisplay.setSurface(null);
        rendererHolder.removeSurfaceAll();
        releasePreviewSurface();

        if (imageReader2 != null) {
            synchronized (rightOutput) {
                imageReader2.close();
                imageReader2 = null;
            }
        }

        synchronized (screenSource) {
            screenSource.clear();
        }

        rendererHolder.resize(this.overlayWidth, this.overlayHeight);
        virtualDisplay.resize(this.overlayWidth, this.overlayHeight, dm.densityDpi);
        attachPreviewSurface();

        imageReader2 = ImageReader.newInstance(this.overlayWidth, this.overlayHeight, PixelFormat.RGBA_8888, 2);
        imageReader2.setOnImageAvailableListener(rightOutput, cameraHandler);
        rendererHolder.addSurface(imageReader2.hashCode(), imageReader2.getSurface(), false);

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

    // Reopens every open camera with a new size, format and interval. It refuses while recording,
    // in motion mode, or when HEVC is asked for without a decoder. With usbInputExchanged and two
    // cameras, the devices are reopened in swapped order, so camera 1 becomes slot 0. Devices and
    // names are collected before stopCameraOne and stopCameraTwo clear the slots.
    public final void openCameras(final int width, final int height, final int frameFormat, final long interval, final boolean usbInputExchanged) {
        if (primaryCamera == null && secondaryCamera == null) return;
        if (isRecording()) return;
        if (motionDetection.isRunning() || motionActive) return;
        if (UVCCamera.isHevcFormat(frameFormat) && !HwH264UvcDecoder.isHevcSupported()) {
            showToast(Toast.LENGTH_LONG, this, getString(R.string.hevc_decoder_unavailable));
            return;
        }

        boolean exchanged = usbInputExchanged && isDualCamera();

        // The primary audio device is read before the stop calls, which may close it, so it can be
        // reopened below.
        UsbDevice lastAudioDevice = usbAudio == null ? null : usbAudio.getDevice();

        final ArrayList<UsbDevice> devices = new ArrayList<>();
        final ArrayList<String> devicesName = new ArrayList<>();
        final UVCCamera[] cams = new UVCCamera[]{
                exchanged ? secondaryCamera : primaryCamera,
                exchanged ? primaryCamera : secondaryCamera
        };
        final String[] camNames = exchanged ? new String[]{
                camera2Name, camera1Name
        } : new String[]{
                camera1Name, camera2Name
        };
        for (int i = 0; i < cams.length; i++) {
            UVCCamera cam = cams[i];
            if (cam != null && cam.getDevice() != null) {
                devices.add(cam.getDevice());
                devicesName.add(camNames[i]);
            }
        }

        runOnMainThread(new DelayedTask(this, 1));

        stopCameraOne();
        stopCameraTwo();

        this.previewWidth = width;
        this.previewHeight = height;
        this.cameraMode = frameFormat;
        this.frameInterval = interval;

        final boolean usbAudioInput = prefs.getBoolean("preferred_usb_audio_input", true);

        for (int i = 0; i < devices.size(); i++) {
            final UsbDevice device = devices.get(i);
            final String deviceName = devicesName.get(i);
            final UVCCamera camera = new UVCCamera(this);
            try {
                StreamProfile profile = cameraController.openDevice(device);
                // Opens the camera with its stored per-device number and the current factor. If
                // selectCameraFormat rejects the camera, it is destroyed, the slots are announced
                // again and the loop moves to the next device.
                camera.open(profile, sparseIntArrayDefault.get(getDeviceKey(device), 0), zoomLevel);
                boolean applied = selectCameraFormat(camera);
                if (!applied) {
                    camera.destroy();
                    reinitSurfaces();
                    showToast(Toast.LENGTH_LONG, this, deviceName + ":" + getString(R.string.uvc_error_apply_format_and_resolution));
                    continue;
                } else if (!isCameraSizeSupported(camera)) {
                    String message = deviceName + ":" + getString(R.string.mjpeg_required);
                    sendStatusMessage(message);
                    showToast(Toast.LENGTH_LONG, this, message);
                }

                // When preferred_usb_audio_input is on, USB audio uses the bitResolution,
                // sampleRate and channelCount2 fields that loadAudioSettings fills. The previous
                // input is reopened exclusive if it is not one of the cameras. Failing that, this
                // camera's own profile is opened shared.
                if (usbAudioInput) {
                    // When the primary input sits on the primary camera and no second input
                    // exists, this camera's profile is opened as the second input.
                    if (usbAudio != null && secondAudioInput == null) {
                        UsbDevice audioDevice = usbAudio.getDevice();
                        if (audioDevice != null && audioDevice.equals(primaryCamera.getDevice())) {
                            startSecondaryAudio(profile, bitResolution, sampleRate, channelCount2);
                        }
                    }

                    if (usbAudio == null) {
                        if (lastAudioDevice != null) {
                            // reopen the previous audio device unless it belongs to one of the cameras
                            boolean usedByCamera = false;
                            for (UsbDevice candidate : devices) {
                                if (lastAudioDevice.equals(candidate)) {
                                    usedByCamera = true;
                                    break;
                                }
                            }
                            if (!usedByCamera) {
                                if (cameraController.hasPermission(lastAudioDevice)) {
                                    startAudioCapture(cameraController.openDevice(lastAudioDevice), bitResolution, sampleRate, channelCount2, true);
                                }
                            }
                        }

                        if (usbAudio == null) {
                            startAudioCapture(profile, bitResolution, sampleRate, channelCount2, false);
                        }
                    }
                }

                // Slots fill in order: the first camera that opens takes slot 0 and the next takes
                // slot 1.
                if (primaryCamera == null) {
                    primaryCamera = camera;

                    if (primaryCamera.frameFormat == UVCCamera.FRAME_FORMAT_H264) {
                        primaryH264Holder = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(camera, this);
                    } else if (UVCCamera.isHevcFormat(primaryCamera.frameFormat)) {
                        primaryHevcHolder = new ViewStateHolder(camera, this);
                    }

                    primaryCamera.setStatusCallback(primaryListener);
                    primaryCamera.setFrameCallback(primaryFrameCallback);

                    camera1Name = getDeviceName(device, profile);
                } else if (secondaryCamera == null) {
                    secondaryCamera = camera;

                    if (secondaryCamera.frameFormat == UVCCamera.FRAME_FORMAT_H264) {
                        secondaryH264Holder = new com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder(camera, this);
                    } else if (UVCCamera.isHevcFormat(secondaryCamera.frameFormat)) {
                        secondaryHevcHolder = new ViewStateHolder(camera, this);
                    }

                    secondaryCamera.setStatusCallback(secondaryListener);
                    secondaryCamera.setFrameCallback(secondaryFrameCallback);

                    camera2Name = getDeviceName(device, profile);
                }

                if (camera.frameFormat == UVCCamera.FRAME_FORMAT_MJPEG) {
                    camera.setMjpegCallback(deviceCallback);
                }
                Size size = camera.getPreviewSize();
                if (size != null) {
                    jpegEnabled = size.jpeg;
                }

                camera.setErrorCallback(new ExecutorTask(this, 8, camera));

                loadFrameSettings();

                camera.startPreview();

                if (primaryCamera == camera) {
                    sendStatusBroadcast(18, 0);
                } else if (secondaryCamera == camera) {
                    sendStatusBroadcast(18, 1);
                }

                // Once both slots hold cameras, slot 1 shares slot 0's context and name3 becomes
                // the combined label.
                if (isDualCamera()) {
                    secondaryCamera.setSharedContext(primaryCamera.sharedContext);
                    name3 = camera1Name + " & " + camera2Name;
                }

                // The pair key needs two cameras, so the pair entry is written only once the
                // second camera is open; the per-device entry is written for each camera.
                saveResolutionSetting(frameInterval, previewWidth, previewHeight);
                saveDeviceResolution(camera);

                if (hasAudioInput()) {
                    saveAudioSettings(bitResolution, sampleRate, channelCount2);
                }

                reloadWatermark();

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

    public final UVCCamera[] getCameras() {
        return new UVCCamera[]{primaryCamera, secondaryCamera};
    }

    // After shutdown the executor rejects the task, and the busy toast is shown instead of an
    // exception.
    public final void executeTask(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            showToast(Toast.LENGTH_LONG, this, getString(R.string.app_busy_prompt));
        }
    }

    // Runs synchronously when called on the main thread and posts otherwise. Without a mainHandler
    // the runnable is dropped.
    public final void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else {
            Handler handler  = mainHandler;
            if (handler == null) return;
            handler.post(runnable);
        }
    }

    // Returns an empty string for a null device. Otherwise it uses the profile's product name when
    // the controller holds a profile.
    public final String getDeviceName(UsbDevice device) {
        if (device == null) return "";
        CameraController controller = cameraController;
        return getDeviceName(device, controller == null ? null : controller.profiles.get(device));
    }

    // Read-modify-write of the audio settings JSON under the input key, written synchronously with
    // commit. A stored string that does not parse is replaced by a fresh object holding only this
    // entry.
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
            try {
                top = new JSONObject(existingString);
            } catch (Exception e) {
                top = new JSONObject();
            }

            SharedPreferences.Editor editor = prefs.edit();
            top.put(deviceName, jsonObject);
            editor.putString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", top.toString());
            editor.commit();
        } catch (Exception ignored) {}
    }

    // Applies a preview size to an opened camera and returns false only when nothing is accepted.
    // It tries the current size, format and interval first. If that fails and the camera does not
    // list that exact combination, a fallback format and size are chosen and tried. As a last
    // step, every listed size is tried in comparator order until one is accepted.
    public final boolean selectCameraFormat(final UVCCamera camera) {
        List<Size> resolutions = camera.getSupportedSizes(-1);
        Collections.sort(resolutions, SIZE_COMPARATOR);
        ArrayList<UsbDevice> uvcDevices = cameraController.getDeviceList();
        int cameraCount = 0;
        // Counts every attached camera-class device, open or not. With more than one,
        // preferred_uvc_format overrides the mode: 0 for MJPEG, 1 for H.264, and 2 for HEVC when a
        // decoder exists (the alternative HEVC format if the main one has no sizes), otherwise
        // MJPEG.
        for (UsbDevice dev : uvcDevices) {
            if (CameraController.isCamera(dev)) {
                cameraCount++;
            }
        }

        // with several cameras attached the preferred format is used
        if (cameraCount > 1) {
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
                        cameraMode = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_HEVC).isEmpty() ? UVCCamera.FRAME_FORMAT_HEVC_ALT : UVCCamera.FRAME_FORMAT_HEVC;
                    } else {
                        cameraMode = UVCCamera.FRAME_FORMAT_MJPEG;
                    }
                    break;
                }
            }
        }
        camera.setDeinterlace(AppUtils.parseIntOrDefault(1, prefs.getString("uvc_deinterlace", "0")));

        // A camera that offers one size takes it as is, and the result of setPreviewSize is not
        // checked.
        if (resolutions.size() == 1) {
            Size r = resolutions.get(0);
            previewWidth = r.width;
            previewHeight = r.height;
            cameraMode = r.type;
            frameInterval = r.frameInterval;
            camera.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode);
            return true;
        } else {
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
                    // The fallback format order is MJPEG, then H.264, then HEVC and its
                    // alternative when decoding is possible, then uncompressed, then any format.
                    List<Size> fallbackSizes = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_MJPEG);
                    if (fallbackSizes.isEmpty()) {
                        fallbackSizes = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_H264);
                    }
                    if (fallbackSizes.isEmpty() && HwH264UvcDecoder.isHevcSupported()) {
                        fallbackSizes = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_HEVC);
                        if (fallbackSizes.isEmpty()) {
                            fallbackSizes = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_HEVC_ALT);
                        }
                    }
                    if (fallbackSizes.isEmpty()) {
                        fallbackSizes = camera.getSupportedSizes(UVCCamera.FRAME_FORMAT_UNCOMPRESSED);
                    }
                    if (fallbackSizes.isEmpty()) {
                        fallbackSizes = camera.getSupportedSizes(-1);
                    }
                    if (fallbackSizes.isEmpty()) {
                        return false;
                    }
                    // Within the fallback list the order is the current size, then 640x480, then
                    // 1280x720, then the last size after sorting. Each labelled block ends as soon
                    // as its size is found, and a block is skipped when the current size already
                    // equals its target.
                    Size chosen = null;
                    for (Size r : fallbackSizes) {
                        if (r.width == previewWidth && r.height == previewHeight) {
                            chosen = r;
                            break;
                        }
                    }
                    checkSolution:
                    if (chosen == null && !(previewWidth == 640 && previewHeight == 480)) {
                        for (Size r : fallbackSizes) {
                            if (r.width == 640 && r.height == 480) {
                                chosen = r;
                                break checkSolution;
                            }
                        }
                    }
                    checkSolution:
                    if (chosen == null && !(previewWidth == 1280 && previewHeight == 720)) {
                        for (Size r : fallbackSizes) {
                            if (r.width == 1280 && r.height == 720) {
                                chosen = r;
                                break checkSolution;
                            }
                        }
                    }
                    if (chosen == null) {
                        Collections.sort(fallbackSizes, SIZE_COMPARATOR);
                        chosen = fallbackSizes.get(fallbackSizes.size() - 1);
                    }

                    previewWidth = chosen.width;
                    previewHeight = chosen.height;
                    cameraMode = chosen.type;
                    frameInterval = chosen.frameInterval;
                }

                if (camera.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
                    return true;
                }

                for (Size r : resolutions) {
                    previewWidth = r.width;
                    previewHeight = r.height;
                    cameraMode = r.type;
                    frameInterval = r.frameInterval;
                    if (camera.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    // Stores width, height and interval under the pair key when saving is on. With fewer than two
    // cameras nothing is stored.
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
    public final void updateStatus(int clientId) {
        // Registers the client id, marks the service ready and reads the playback setting before
        // limiting volume. The broadcasts then replay recording, server, motion and publishing
        // state. Preview displays are cleared so the client attaches its own surfaces, and 18 or
        // 19 for each slot ends the sequence.
        bitrate = clientId;
        cameraReady = true;
        audioPlayback = prefs.getBoolean("uvc_audio_playback", true);
        limitAudioVolume();

        sendStatusBroadcast(!isRecording() ? 1 : 0, -1);

        if (recorder.running) {
            sendStatusBroadcast(3, -1);
            sendStatusBroadcast(recorder.portMapping.available ? 5 : 6, -1);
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

        UVCCamera primary = primaryCamera;
        UVCCamera secondary = secondaryCamera;
        SuperCamera split = superCamera;

        if (primary != null) primary.setPreviewDisplay(null);
        if (secondary != null) secondary.setPreviewDisplay(null);
        if (split != null) split.setPreviewDisplay(null);

        sendStatusBroadcast(12, -1);
        sendStatusBroadcast(34, -1);
        sendStatusBroadcast(primaryCamera == null && superCamera == null ? 19 : 18, 0);
        sendStatusBroadcast(secondaryCamera == null ? 19 : 18, 1);
    }

    public final boolean isDualCamera() {
        return primaryCamera != null && secondaryCamera != null;
    }

    // Stores the camera's actual preview size and format under describeDevice's key;
    // getSavedResolutionFor reads it back.
    public final void saveDeviceResolution(final UVCCamera camera) {
        String deviceName = describeDevice(camera.getDevice());
        if (deviceName == null) return;
        Size size = camera.getPreviewSize();
        if (size == null) return;
        try {
            if (prefs.getBoolean("save_latest_resolution", true)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", size.width);
                jsonObject.put("height", size.height);
                jsonObject.put("type", size.type);
                jsonObject.put("interval", size.frameInterval);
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

    // True while any video or audio encoder of either writer is paused.
    public final boolean isPaused() {
        return (primaryWriter != null && ((primaryWriter.videoEncoder != null && primaryWriter.videoEncoder.isEndOfStream) ||
                (primaryWriter.audioEncoder != null && primaryWriter.audioEncoder.isEndOfStream)))
                || (secondaryWriter != null && ((secondaryWriter.videoEncoder != null && secondaryWriter.videoEncoder.isEndOfStream) ||
                (secondaryWriter.audioEncoder != null && secondaryWriter.audioEncoder.isEndOfStream)));
    }

    public final boolean hasAudioInput() {
        return usbAudio != null || secondAudioInput != null;
    }

    // Writes the current flips and rotation type for the split device or for each UVC slot into
    // frame_settings and applies the flips to the cameras. Each device's entry keeps any other
    // keys it already had, and the bypass flags are re-read for each camera.
    public final void saveFrameSettings() { // 应用翻转设置并按设备保存
        int rotateType = getCameraMode();
        SuperCamera superCamera = this.superCamera;
        boolean[] flipH = this.flipHorizontal;
        boolean[] flipV = this.flipVertical;
        JSONObject deviceSettings = null;
        if (superCamera != null) {
            flipH[0] = flipH[0];
            flipV[0] = flipV[0];
            superCamera.setFlip(flipH[0], flipV[0]);
            String uniqueKey = describeDevice(superCamera.getDevice());
            if (uniqueKey != null) {
                String info = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", "");
                try {
                    JSONObject stored = new JSONObject(info);
                    if (stored.has(uniqueKey)) {
                        deviceSettings = stored.getJSONObject(uniqueKey);
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (deviceSettings == null) {
                        deviceSettings = new JSONObject();
                    }
                    deviceSettings.put("view_flip_horizontal_0", flipH[0]);
                    deviceSettings.put("view_flip_vertical_0", flipV[0]);
                    deviceSettings.put("view_rotate_type", rotateType);
                    JSONObject allSettings;
                    try {
                        allSettings = new JSONObject(info);
                    } catch (Exception ignored2) {
                        allSettings = new JSONObject();
                    }
                    allSettings.put(uniqueKey, deviceSettings);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", allSettings.toString());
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
                    loadBypassSettings(rotateType != 0 || flipH[i] || flipV[i]);
                    String cameraKey = describeDevice(uvcCamera.getDevice());
                    if (cameraKey != null) {
                        SharedPreferences sharedPreferences = prefs;
                        String prefName = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings";
                        String info = sharedPreferences.getString(prefName, "");
                        JSONObject cameraSettings = null;
                        try {
                            JSONObject stored = new JSONObject(info);
                            if (stored.has(cameraKey)) {
                                cameraSettings = stored.getJSONObject(cameraKey);
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            if (cameraSettings == null) {
                                cameraSettings = new JSONObject();
                            }
                            cameraSettings.put("view_flip_horizontal_" + i, flipH[i]);
                            cameraSettings.put("view_flip_vertical_" + i, flipV[i]);
                            cameraSettings.put("view_rotate_type", rotateType);
                            JSONObject allSettings = null;
                            try {
                                allSettings = new JSONObject(info);
                            } catch (Exception ignored) {
                                allSettings = new JSONObject();
                            }
                            allSettings.put(cameraKey, cameraSettings);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString(prefName, allSettings.toString());
                            edit.commit();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    // Renders the OSD text into the overlay's bitmap and converts it to I420 plus alpha for
    // blendOverlay. speed sets how far long custom text scrolls per call.
    public final void drawOverlay(FrameBuffer overlay, String text, int frameWidth, int frameHeight, float speed) {
        if (hasOverlayText()) {
            // The text size is osdSize percent of the shorter side scaled by 16/400, at least 16:
            // the default 100 gives 4 %, min(1920,1080) × 100 / 100 × 16 / 400 = 43.
            int textSize = Math.max(16, Math.min(frameWidth, frameHeight) * osdSize / 100 * 16 / 400);
            float originalTextSize = textPaint.getTextSize();
            if (originalTextSize != textSize) {
                textPaint.setTextSize(textSize);
                bottomTextLayout = null;
                primaryLayout = null;
            }
            // Line order is timestamp, infoText, device name, deviceTag. Empty entries are
            // skipped, and separators only go between lines. The timestamp is gated by
            // displayTimestamp, not by a date flag.
            StringBuilder osdText = new StringBuilder(256);
            if (displayTimestamp) {
                Date date = new Date(System.currentTimeMillis());
                osdText.append(dateFormat.format(date));
            }
            if (displayBattery && !TextUtils.isEmpty(infoText)) {
                if (osdText.length() > 0) {
                    osdText.append(System.lineSeparator());
                }
                osdText.append(infoText);
            }
            if (displayDevName && !TextUtils.isEmpty(text)) {
                if (osdText.length() > 0) {
                    osdText.append(System.lineSeparator());
                }
                osdText.append(text);
            }
            if (displayGpsLocation && !TextUtils.isEmpty(deviceTag)) {
                if (osdText.length() > 0) {
                    osdText.append(System.lineSeparator());
                }
                osdText.append(deviceTag);
            }
            int textWidth = Math.round(Layout.getDesiredWidth(osdText, textPaint));
            // textPosition values 1, 3 and 6 select right alignment (ALIGN_OPPOSITE) for both
            // text blocks.
            boolean alignRight = this.textPosition == 1 || this.textPosition == 3 || this.textPosition == 6;

            int currentBottomWidth = 0, currentBottomHeight = 0;
            // The custom-text layout is built once at its natural width and reused until
            // loadDisplaySettings or a size change drops it.
            boolean enabled = this.showCustomText && !TextUtils.isEmpty(this.customText);
            if (enabled) {
                if (this.bottomTextLayout == null) {
                    currentBottomWidth = (int) Math.ceil(Layout.getDesiredWidth(customText, this.textPaint));
                    this.bottomTextLayout = new StaticLayout(customText, this.textPaint, currentBottomWidth,
                            alignRight ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                }
            } else {
                this.bottomTextLayout = null;
            }

            if (this.bottomTextLayout != null) {
                currentBottomWidth = this.bottomTextLayout.getWidth();
                currentBottomHeight = this.bottomTextLayout.getHeight();
            }

            int bestWidth = Math.max(textWidth, currentBottomWidth);
            // Caps the width at frameWidth minus margin/2 percent of it. With margin 10 and frameWidth 1920
            // this is 1920 − 96 = 1824.
            bestWidth = Math.min((frameWidth - ((margin * frameWidth) / 200)), bestWidth);
            // The width is rounded up to the next multiple of 4, always adding at least one step:
            // 101 and 100 both become 104. A width of zero means there is no text, and nothing is
            // drawn.
            if (bestWidth != 0) {
                bestWidth = (bestWidth / 4 + 1) * 4;
                int cropHeight = currentBottomHeight;
                if (!TextUtils.isEmpty(osdText)) {
                    // The OSD layout is cached by its text. A shown timestamp makes the text
                    // differ every second, so the layout is rebuilt about once per second.
                    if (this.primaryLayout != null && !TextUtils.equals(osdText, this.primaryLayout.getText())) {
                        this.primaryLayout = null;
                    }
                    if (this.primaryLayout == null) {
                        this.primaryLayout = new StaticLayout(osdText, this.textPaint, bestWidth,
                                alignRight ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    }
                    cropHeight += this.primaryLayout.getHeight();
                } else {
                    this.primaryLayout = null;
                }
                // The height is capped like the width and then rounded down to a multiple of 4, so
                // 45 becomes 44. A size that is not positive leaves the previous bitmap unchanged.
                if (cropHeight != 0) {
                    cropHeight = Math.min((frameHeight - ((margin * frameHeight) / 200)), cropHeight);
                    int bitmapWidth = (bestWidth / 4) * 4;
                    int bitmapHeight = (cropHeight / 4) * 4;
                    if (bitmapWidth > 0 && bitmapHeight > 0) {
                        Canvas canvas;
                        // Only the swap of bitmap and canvas happens under the overlay's monitor;
                        // the drawing that follows runs outside it.
                        synchronized (overlay) {
                            // The bitmap is kept while its size matches. A new size recycles it
                            // and creates a fresh bitmap and canvas.
                            if (overlay.bitmap != null && (overlay.bitmap.getWidth() != bitmapWidth || overlay.bitmap.getHeight() != bitmapHeight)) {
                                overlay.bitmap.recycle();
                                overlay.bitmap = null;
                            }
                            if (overlay.bitmap == null) {
                                overlay.canvas = null;
                                overlay.bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                            }
                            if (overlay.canvas == null) {
                                overlay.canvas = new Canvas(overlay.bitmap);
                            }
                            canvas = overlay.canvas;
                        }
                        // SRC mode replaces every pixel with the background colour, including its
                        // alpha, which clears the previous frame's text.
                        canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
                        canvas.save();

                        if (this.primaryLayout != null) {
                            this.primaryLayout.draw(canvas);
                        }

                        if (this.bottomTextLayout != null) {
                            // 不滚动且右对齐时,自定义文字贴右边
                            if (this.animateLongText == 0 && alignRight) {
                                // Static right-aligned text is placed at bitmapWidth minus its
                                // width, so it ends at the right edge.
                                overlay.scrollX = bitmapWidth - currentBottomWidth;
                            }
                            canvas.translate(overlay.scrollX, this.primaryLayout == null ? 0.0f : this.primaryLayout.getHeight());
                            this.bottomTextLayout.draw(canvas);
                            if (currentBottomWidth > bitmapWidth && this.animateLongText > 0) {
                                lastRecordTime = 30;
                                // The scroll step is (frameWidth >> 8) times the speed capped at 30, and
                                // never below 1 pixel. With frameWidth 1920 and speed 2 that is 7 × 2 =
                                // 14 pixels per call.
                                int delta = Math.max((int) ((frameWidth >> 8) * Math.min(speed, 30.0f)), 1);
                                if (this.animateLongText == 1) {
                                    overlay.scrollX -= delta;
                                    // Wrap-around: text scrolling left restarts at the right edge
                                    // once it is fully off the left side, and text scrolling right
                                    // restarts just left of the bitmap once it passes the right
                                    // edge.
                                    if (overlay.scrollX < -currentBottomWidth) {
                                        overlay.scrollX = bitmapWidth;
                                    }
                                } else if (this.animateLongText == 2) {
                                    overlay.scrollX += delta;
                                    if (overlay.scrollX > bitmapWidth) {
                                        overlay.scrollX = -currentBottomWidth;
                                    }
                                }
                            } else {
                                lastRecordTime = 1000;
                            }
                        } else {
                            lastRecordTime = 1000;
                        }
                        canvas.restore();
                        Bitmap bitmap = overlay.bitmap;
                        if (bitmap != null) {
                            overlay.width = bitmapWidth;
                            overlay.height = bitmapHeight;

                            // Both buffers get two bytes per pixel, enough for I420's 1.5 bytes
                            // per pixel and for the alpha plane. They grow only when a larger
                            // bitmap needs more room.
                            int pixels = bitmapWidth * bitmapHeight;
                            if (overlay.alphaBuffer == null || overlay.alphaBuffer.capacity() < pixels * 2) {
                                overlay.alphaBuffer = ByteBuffer.allocateDirect(pixels * 2);
                            }
                            if (overlay.i420Buffer == null || overlay.i420Buffer.capacity() < pixels * 2) {
                                overlay.i420Buffer = ByteBuffer.allocateDirect(pixels * 2);
                            }
                            Decoder.nativeBitmapRGBAToI420Alpha(bitmap, overlay.i420Buffer, overlay.alphaBuffer);
                        }
                    }
                }
            }
        }
    }

    public final boolean hasCamera() {
        return primaryCamera != null || secondaryCamera != null || superCamera != null;
    }

    // Without a server, clearCameraLists resets the session fields.
    public final void refreshSessionState() {
        if (recorder != null) {
            hasSession = true;
            isCameraTwo = secondaryCamera != null;
            rtmpStarted = recorder.isPublishing();
            if (isHardwareEncodeReady()) {
                cameraItems = recorder.getActiveUrls();
            } else {
                cameraItems = null;
            }
        } else {
            clearCameraLists();
        }
    }

    // True when the MJPEG bypass is on and fewer than two cameras are open. renderFrame then skips
    // its own JPEG encode for an MJPEG camera unless jpegEnabled is set.
    public final boolean isDualPending() {
        return mjpgBypass && (primaryCamera == null || secondaryCamera == null);
    }

    // Priority is AudioRecord, then the first USB input, then the second. Sample rate and channel
    // count land in audioSampleRate and audioChannels, and both stay 0 when nothing is recording.
    public final void selectAudioSource() {
        USBAudio usbAudio = this.usbAudio;
        USBAudio secondAudio = this.secondAudioInput;
        audioSampleRate = 0;
        audioChannels = 0;
        if (audioRecord != null) {
            audioSampleRate = audioRecord.getSampleRate();
            audioChannels = audioRecord.getChannelCount();
            Log.d("Audio", "start AudioRecord !");
        } else if (usbAudio != null && usbAudio.isRecording()) {
            audioSampleRate = usbAudio.getSampleRate();
            audioChannels = usbAudio.getChannelCount();
            Log.d("Audio", "start USBAudio !");
        } else if (secondAudio != null && secondAudio.isRecording()) {
            audioSampleRate = secondAudio.getSampleRate();
            audioChannels = secondAudio.getChannelCount();
            Log.d("Audio", "start USBAudioSecondary !");
        } else {
            Log.d("Audio", "No Audio !");
        }
    }

    // Slot 0 also drives the split device's display. An index other than 0 or 1 reaches only
    // getCamera's null.
    public final void setPreviewSurface(int index, Surface surface) {
        UVCCamera camera = getCamera(index);
        if (camera != null) {
            camera.setPreviewDisplay(surface);
        }
        if (index == 0 && superCamera != null) {
            superCamera.setPreviewDisplay(surface);
        }
    }

    // True only with a camera open and no recording, armed motion or running detector.
    public final boolean shouldRestartCamera() {
        boolean busy = motionActive || motionDetection.isRunning() || isRecording() || (recorder != null && recorder.isRecording());
        return hasCamera() && !busy;
    }

    // 12 and 16 are the stereo and mono input channel masks, and 2 is 16-bit PCM. The buffer is at
    // least twice frames bytes.
    public final void startAudioRecord(int sampleRate, int channels, int frames) {
        int channelMask = AudioFormat.CHANNEL_IN_STEREO;
        if (channels != 2) {
            channelMask = AudioFormat.CHANNEL_IN_MONO;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return;
        }
        int bufferSize = Math.max(minBufferSize, (frames * 2));
        audioRecord2 = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Choice of mixing input: a built-in microphone is preferred, and the last one listed
        // wins. A telephony input is taken only while no built-in microphone has been seen. A
        // device of USB type is not set as preferred, and when nothing is found null is passed.
        if (audioDevice2 == null) {
            for (AudioDeviceInfo input : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (input.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    audioDevice2 = input;
                }
                AudioDeviceInfo chosen = this.audioDevice2;
                if (chosen == null) {
                    if (input.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                        this.audioDevice2 = input;
                    }
                }
            }
        }
        if (audioDevice2 == null || audioDevice2.getType() != AudioDeviceInfo.TYPE_USB_DEVICE) {
            audioRecord2.setPreferredDevice(audioDevice2);
        }
        audioRecord2.startRecording();
    }

    // Restarts the foreground state with the types that the granted permissions allow, adding
    // media projection when a projection grant is passed. A new grant replaces an old projection
    // only when the mirror was built for it. The new projection gets projectionCallback on the
    // main handler, and initialized is cleared for startScreenOverlay.
    public final void startForegroundWithProjection(int resultCode, Intent intent) {
        int types;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        } else {
            types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        try {
            if (intent != null) {
                types = (types | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            startForeground(notificationId, buildNotification(getString(R.string.app_name), getString(R.string.running)), types);
        } catch (Exception ignored) {
        }

        if (mediaProjection != null && intent != null && initialized) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            stopAudioRecord();
        }

        // Without an existing projection, the grant is turned into one. Failures are swallowed,
        // leaving mediaProjection null.
        if (mediaProjection == null && intent != null) {
            try {
                MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = manager.getMediaProjection(resultCode, intent);
                if (mediaProjection != null) {
                    mediaProjection.registerCallback(projectionCallback, mainHandler);
                    initialized = false;
                }
            } catch (Exception e) {
                // 权限未授予
            }
        }
    }

    // Returns null without storage permission or a camera. With two cameras and secondaryWriter set it
    // queues separate writers and returns both names joined by a comma, such as "stamp.L,stamp.R".
    public final String startRecording2(boolean skipMediaScan) {
        if (!ensureStoragePermission() || !hasCamera()) {
            return null;
        }
        String timestamp = fileNameFormat.format(new Date());
        if (this.secondaryWriter != null && secondaryCamera != null && primaryCamera != null) {
            // The left file goes to firstSaveQueue and the right one to secondSaveQueue.
            SnapshotWriter writerL = new SnapshotWriter(this, addDeviceNameToFilename ? timestamp + "." + AppUtils.sanitize(camera1Name) : timestamp + ".L", skipMediaScan);
            synchronized (firstSaveQueue) {
                firstSaveQueue.offer(writerL);
            }
            String output = writerL.fileName + ",";
            SnapshotWriter writerR = new SnapshotWriter(this, addDeviceNameToFilename ? timestamp + "." + AppUtils.sanitize(camera2Name) : timestamp + ".R", skipMediaScan);
            synchronized (secondSaveQueue) {
                secondSaveQueue.offer(writerR);
            }
            return output + writerR.fileName;
        }
        if (addDeviceNameToFilename) {
            if (isDualCamera()) {
                timestamp += "." + AppUtils.sanitize(camera1Name + "." + camera2Name);
            } else if (primaryCamera != null) {
                timestamp += "." + AppUtils.sanitize(camera1Name);
            } else if (secondaryCamera != null) {
                timestamp += "." + AppUtils.sanitize(camera2Name);
            }
        }
        // Combined mode queues a single writer. The file name is returned before the JPEG exists,
        // because saveSnapshot writes it at the next frame.
        SnapshotWriter writer = new SnapshotWriter(this, timestamp, skipMediaScan);
        synchronized (firstSaveQueue) {
            firstSaveQueue.offer(writer);
        }
        return writer.fileName;
    }

    // Replaces both meter references and zeroes each new meter. A null argument clears the old
    // reference without setting a new one.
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

    // Returns the permission prompt text instead of a file name when storage is not writable.
    public final String startRecordingIfPermitted() {
        if (!hasStorageAccess()) {
            return getString(R.string.write_storage_permission_prompt);
        } else {
            return startRecording2(false);
        }
    }

    // Restores the input format under the input key. A missing entry, a parse error or disabled
    // saving leaves sampleRate and channelCount2 at 0, which startAudioCapture turns into 48000
    // unless the device picks its own rate; bitResolution keeps its old value.
    public final void loadAudioSettings() {
        String aDevName = getAudioDeviceNames();
        if (aDevName == null) {
            return;
        }
        if (prefs.getBoolean("save_latest_resolution", true)) {
            String info = prefs.getString("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", "");
            try {
                JSONObject allSettings = new JSONObject(info);
                if (allSettings.has(aDevName)) {
                    JSONObject settings = allSettings.getJSONObject(aDevName);
                    sampleRate = settings.getInt("sampleRate");
                    channelCount2 = settings.getInt("channelCount");
                    bitResolution = settings.getInt("bitResolution");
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
        return displayTimestamp || displayDevName || displayBattery || displayGpsLocation || showCustomText;
    }

    // Returns false without a preview size. Below factor 1.0, uncompressed, MJPEG and formats that
    // isSupportedFormat accepts always pass; any other format passes only while no camera slot is
    // filled. At 1.0 or above every format passes.
    public final boolean isCameraSizeSupported(UVCCamera camera) {
        Size size = camera.getPreviewSize();
        if (size != null) {
            if (zoomLevel < 1.0f) {
                int format = size.type;
                if (!(format != UVCCamera.FRAME_FORMAT_UNCOMPRESSED && format != UVCCamera.FRAME_FORMAT_MJPEG && !UVCCamera.isSupportedFormat(format))) {
                    return true;
                }
                return getCameraCount() <= 0;
            }
            return true;
        }
        return false;
    }

    // Lists camera2 cameras and requires camera permission. A logical multi-camera with more than
    // one physical camera is listed once per physical id. The HashSet removes equal entries and
    // loses the platform's order.
    public final void enumerateCameras() {
        availableCameras.clear();
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
            return;
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            HashSet<CameraEntry> cameraSet = new HashSet<>();
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                int availableCapabilities[] = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean isLogicalMultiCamera = false;
                if (availableCapabilities != null) {
                    for (int availableCapability : availableCapabilities)
                        if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == availableCapability) {
                            isLogicalMultiCamera = true;
                            break;
                        }
                }
                // a logical multi-camera is listed once per physical camera
                if (isLogicalMultiCamera) {
                    ArrayList<String> physicalCameras = new ArrayList<>(characteristics.getPhysicalCameraIds());
                    if(physicalCameras.size() > 1)
                        for (String physicalCameraId : physicalCameras)
                            cameraSet.add(new CameraEntry(this, cameraId, physicalCameraId, physicalCameraId));
                    else cameraSet.add(new CameraEntry(this, cameraId, cameraId, cameraId));
                } else cameraSet.add(new CameraEntry(this, cameraId, cameraId, cameraId));
            }
            availableCameras.addAll(cameraSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Off the main thread the toast is posted, and it is dropped without a mainHandler.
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

    // Before UPSIDE_DOWN_CAKE, a configuration change resizes the mirror to the new display
    // metrics.
    @Override public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            if (virtualDisplay != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                applyResolution(metrics.widthPixels, metrics.heightPixels);
            }

    }

    // Starts the foreground notification first and sets up everything else only when
    // AppUtils.isAvailable passes. Without it, recorder and the writers stay null, which onDestroy
    // and onStartCommand check.
    @Override public final void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setTheme(R.style.AppTheme);
        startForegroundNotification();
        if (AppUtils.isAvailable(this)) {

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, USBCameraService.class.getCanonicalName());
                wakeLock.setReferenceCounted(false);
            }

            mainHandler = new Handler(Looper.getMainLooper());
            recorder = new MjpegServer(this);
            recorder.serviceRef = new WeakReference<>(this);
            recorder.statusCallbackRef = new WeakReference<>(this);

            // Device filters come from the device_filter XML, and a parse error keeps the filters
            // read so far. One more filter built in code is appended after them.
            XmlResourceParser parser = getResources().getXml(R.xml.device_filter);
            List<DeviceFilter> filters = new ArrayList<>();
            try {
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

            List<DeviceFilter> parsedFilters = Collections.unmodifiableList(filters);

            cameraController = new CameraController(this, logger);
            ArrayList<DeviceFilter> deviceFilters = cameraController.deviceFilters;
            deviceFilters.clear();
            deviceFilters.addAll(parsedFilters);

            DeviceFilter deviceFilter = new DeviceFilter(-1, -1, 1, -1, -1, null, null, null, false);
            cameraController.deviceFilters.add(deviceFilter);

            motionDetection.callbackRef = new WeakReference<>(this);
            motionActive = false;

            mailSnapshot = prefs.getBoolean("mail_send_snapshot", false);
            dualCameraActive = prefs.getBoolean("mail_smtp_notify", false);
            uploadManualRecordings = prefs.getBoolean("upload_manual_recording_to_ftp_server", false);

            dispFps = prefs.getBoolean("disp_fps", false);

            // EXIF location needs fine-location permission; without it the option stays off for
            // this run.
            boolean useLocation = prefs.getBoolean("exif_location", false);
            if (useLocation && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                useLocation = true;
            else
                useLocation = false;

            exifLocation = useLocation;
            if (exifLocation) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            addDeviceNameToFilename = prefs.getBoolean("add_device_name_on_filename_2", false);
            hardwareEnabled = prefs.getBoolean("use_hardware_decoder_uvc", true);
            micEnabled = prefs.getBoolean("enable_mic", false);

            // Both mix options require enable_mic. Without audio permission, the microphone and
            // both mixes are turned off, with a toast for each.
            mixWithUsbAudio = prefs.getBoolean("mix_with_usb_audio", false) && micEnabled;
            mixWithOutput = prefs.getBoolean("mix_with_output", false) && micEnabled;

            if ((micEnabled || mixWithUsbAudio || mixWithOutput) && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                if (micEnabled) {
                    micEnabled = false;
                    ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.mic_permission) + "\n" + getString(R.string.mic_disable_by_permission));
                }
                if (mixWithUsbAudio) {
                    mixWithUsbAudio = false;
                    ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.mix_with_usb_audio_failed) + "\n" + getString(R.string.mic_disable_by_permission));
                }
                if (mixWithOutput) {
                    mixWithOutput = false;
                    ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.mix_with_output_failed) + "\n" + getString(R.string.mic_disable_by_permission));
                }
            }

            overlayRenderer = new WatermarkOverlay(this);
            primaryWriter = new AVWriter(this);

            // The second writer exists only for separate recording. Elsewhere a null secondaryWriter
            // means one combined recording.
            if (prefs.getBoolean("recording_separately", false))
                secondaryWriter = new AVWriter(this);

            UVCCamera.nativeSetIgnoreJpegWarning(!prefs.getBoolean("mjpg_correction_2", false));

            h264Bypass = prefs.getBoolean("h264_bypass", false);
            hevcBypass = prefs.getBoolean("hevc_bypass", false);
            mjpgBypass = prefs.getBoolean("mjpg_bypass", false);

            loadOutputSettings();
            loadDisplaySettings();

            cameraId = prefs.getString("camera_overlay_camera2key", null);

            cameraSource.attach(this);
            screenSource.attach(this);

            motionDetection.timeout = prefs.getInt("motion_timeout", 15);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                Intent intent = new Intent(this, RemoteMediaButtonReceiver.class);
                intent.setAction(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent = PendingIntent.getBroadcast(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0);
                audioManager.registerMediaButtonEventReceiver(mediaButtonIntent);
            }

            // Restores the mixing input by its saved id and type. When that device is gone, the
            // first built-in microphone is used instead.
            int type = prefs.getInt("last_audio_input_device_type", AudioDeviceInfo.TYPE_UNKNOWN);
            int deviceId = prefs.getInt("last_audio_input_device_id", -1);
            audioDevice2 = null;
            AudioDeviceInfo builtinMic = null;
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

            if (audioDevice2 != null) {} else audioDevice2 = builtinMic;

            IntentFilter filter = new IntentFilter();
            filter.addAction("_com.gallalio.android.usbdualcamera_ACTION_MEDIA_BUTTON_EVENT");
            LocalBroadcastManager.getInstance(this).registerReceiver(mediaButtonReceiver, filter);

            fourGbLimit = prefs.getBoolean("four_gb_limit", true);
            loopRecording = prefs.getBoolean("loop_recording", false);
            loopRecordingMotion = prefs.getBoolean("loop_recording_motion", false);
            segmentLengthVideo = Math.max(0, AppUtils.parseIntOrDefault(0, prefs.getString("each_segment_length_video", "0")));
            segmentLengthMotion = Math.max(0, AppUtils.parseIntOrDefault(0, prefs.getString("each_segment_length_motion", "0")));

            spaceLimit = AppUtils.parseIntOrDefault(0, prefs.getString("space_limit", "0"));
            long recordSizeMotion = AppUtils.parseIntOrDefault(0, prefs.getString("space_limit_motion", "0"));
            spaceLimit *= 1073741824L;
            spaceLimitMotion = recordSizeMotion * 1073741824L;

            registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
            IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            storageFilter.addDataScheme("file");
            registerReceiver(storageReceiver, storageFilter);
            outputUri = null;

            // A valid picked folder becomes outputUri and its read and write grant is made
            // persistent. An invalid one shows the path prompt, and recordings use the default
            // storage.
            if (prefs.getBoolean("save_to_sdcard", false)) {
                String sdcardUri = prefs.getString("sdcard_path_uri", "");
                if (MainFragment.isValidSdcardPath(this, sdcardUri)) {
                    outputUri = Uri.parse(sdcardUri);
                    getContentResolver().takePersistableUriPermission(outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else ToastHelper.show(Toast.LENGTH_LONG, this, getString(R.string.sdcard_path_summary));
            }

            // start watching for USB devices and permission results
            CameraController controller = cameraController;
            synchronized (controller) {
                if (!controller.destroyed && controller.permissionIntent == null) {
                    Context context = controller.contextRef.get();
                    if (context != null) {
                        Intent permissionIntent = new Intent(controller.actionUsbPermission);
                        permissionIntent.setPackage(context.getPackageName());
                        int sdkInt = Build.VERSION.SDK_INT;
                        // From API S the PendingIntent is mutable, so the system can add the
                        // device and the grant result to it. From UPSIDE_DOWN_CAKE the receiver is
                        // registered as not exported.
                        if (sdkInt >= Build.VERSION_CODES.S) {
                            controller.permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                        } else {
                            controller.permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
                        }
                        IntentFilter usbFilter = new IntentFilter(controller.actionUsbPermission);
                        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            context.registerReceiver(controller.usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(controller.usbReceiver, usbFilter);
                        }
                    }
                    // The device sets are cleared and the first device check runs 200 ms later.
                    controller.attachedDevices.clear();
                    controller.openedDevices.clear();
                    controller.permittedDevices.clear();
                    controller.handler.postDelayed(controller.deviceCheckRunnable, 200L);
                }
            }
        }
    }

    // Sets destroying first, so the broadcasts sent during the teardown below do not repost the
    // notification.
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

        // Without USB host, onCreate registered and made nothing more to release.
        if (recorder == null) {
            stopForeground(true);
            return;
        }
        if (batteryReceiver != null) unregisterReceiver(batteryReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(storageReceiver);

        CameraController controller = cameraController;
        if (controller != null) controller.destroy();

        stopRecording(false);
        // Live pushes and the local server stop with the service (task 12).
        new CameraServiceTask(this, 12).run();
        // Task 10 is queued behind earlier executor work and run inline if the executor rejects
        // it. Shutting the executor down afterwards still lets the queued tasks finish.
        CameraServiceTask task = new CameraServiceTask(this, 10);
        try {
            executor.execute(task);
        } catch (Exception ignored) {
            task.run();
        }
        executor.shutdown();
        recordExecutor.shutdown();
        encodeExecutor.shutdown();

        // The camera2 key is saved synchronously with commit.
        SharedPreferences.Editor edit =  prefs.edit();
        edit.putString("camera_overlay_camera2key", cameraId);
        edit.commit();

        cameraSource.detach(this);
        screenSource.detach(this);

        // The watermark animation and sources are dropped inside the overlay's monitor, its
        // handler thread is quit and its bitmap recycled.
        WatermarkOverlay overlay = overlayRenderer;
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

    // Removes the failed publisher. If none is left, everything is stopped and status 9 is sent.
    @Override public final void onLiveConnectFailed(LiveStatus status) {
        this.stopPublisher(status.url);
        showToast(Toast.LENGTH_LONG, this, getString(R.string.rtmp_push_connect_failed) + "\n" + status.url);
        if (recorder.isPublishing()) return;
        stopPublisher(null);
        sendStatusBroadcast(9,-1);
    }

    // Sets the audio format from the current input and caps each output queue at 10 before
    // announcing status 7.
    @Override public final void onLiveConnected(LiveStatus status) {
        startMicrophone();
        recorder.setAudioFormat(audioSampleRate, audioChannels);
        recorder.videoStream.queueSize = 10;
        recorder.mjpegStream.queueSize = 10;
        recorder.audioStream.queueSize = 10;
        recorder.secondaryStream.queueSize = 10;
        sendStatusBroadcast(7, -1);
        showToast(Toast.LENGTH_LONG, this, getString(R.string.rtmp_push_started, status.url));
    }

    @Override public final void onLiveDisconnect(LiveStatus status) {}

    @Override public final void onLivePrepareReconnect(LiveStatus status) { sendStatusBroadcast(10, -1); }

    // Before a reconnect, the microphone, the stream size and the audio format are refreshed.
    @Override public final void onLiveWillReconnecting(LiveStatus status) {
        if (recorder == null || !hasCamera()) return;
        sendStatusBroadcast(8, -1);
        startMicrophone();
        updateStreamLayout();
        recorder.setAudioFormat(audioSampleRate, audioChannels);
    }

    // Called for every start, including the notification buttons built by buildNotification.
    // Record toggles manual recording, snapshot queues a photo, and server starts or stops the
    // local server.
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        if (intent != null) {
            String action = intent.getAction();
            if ("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record".equals(action)) {
                toggleMotionRecording();
            } else if ("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_snapshot".equals(action)) {
                startRecording2(false);
            } else if ("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server".equals(action)) {
                // Without USB host, onCreate made no server for this control to run.
                if (recorder == null) return START_STICKY;
                if (recorder.running) recorder.stop();
                else recorder.start();
            }
        }
        return START_STICKY;
    }

    // Asks whether a codec accepts the size to record: one camera's size for separate files, or
    // that size doubled on one side for a combined dual frame.
    public final boolean canRecordResolution() {
        if (secondaryWriter != null && secondaryCamera != null && primaryCamera != null)
            return AVWriter.hasVideoCodec(this, getVideoWidth(), getVideoHeight());
        int w = getVideoWidth();
        int h = getVideoHeight();
        // a combined dual-camera frame doubles one side, depending on the layout
        if (isDualCamera() && !hasSecondaryOutput())
            switch (displayMode - 1) {
                case 0: w *= 2; break;
                case 1: h *= 2; break;
            }
        return AVWriter.hasVideoCodec(this, w, h);
    }

    // Mix gains for the current input set. Missing keys default to 1.0, and a missing entry keeps
    // the current values.
    public final void loadMixVolumes() {
        String key = getAudioDeviceNames();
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

    // Opens the built-in microphone only when enable_mic is on and no USB input exists; a USB
    // input or a disabled microphone closes it instead. The finally block reruns selectAudioSource
    // on every path, so the audio format matches whatever is open afterwards.
    public final void startMicrophone() {
        try {
            if (mixWithOutput && mediaProjection == null) {
                sendStatusBroadcast(29, -1);
            }
            if (!micEnabled) {
                stopMicrophone();
                return;
            }
            // the built-in microphone is only used while no USB audio input is open
            if (usbAudio == null && secondAudioInput == null) {
                // A recorder that does not reach the recording state is released, and the
                // microphone is reported as occupied.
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
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    showToast(Toast.LENGTH_LONG, this, getString(R.string.mic_occupied));
                    return;
                }
                return;
            }
            stopMicrophone();
        } finally {
            selectAudioSource();
        }
    }

    // When storage is not writable, broadcasts 33 and shows the prompt.
    public final boolean ensureStoragePermission() {
        if (hasStorageAccess()) {
            return true;
        }
        sendStatusBroadcast(33, -1);
        showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.write_storage_permission_prompt));
        return false;
    }

    // Opens a USB input as usbAudio; a result of 0 is the success path. When mixing is on, a
    // platform recorder for the same interfaces is looked up, its rate and channels are used with
    // format 16 if the device supports it, and the recorder is released again. Otherwise rate 0
    // becomes 48000 unless the device picks its own. On failure the input is closed and usbAudio
    // is null.
    public final void startAudioCapture(StreamProfile profile, int format, int sampleRate, int channels, boolean exclusive) {
        int result = (usbAudio = new USBAudio(this)).open(profile, exclusive);
        AudioRecord record = null;
        if (result == 0) {
            usbAudio.setCallback(audioSink);
            audioMixFailed = false;
            outputMixFailed = false;
            if (mixWithUsbAudio || mixWithOutput) {
                AudioInterface[] interfaces = usbAudio.getInterfaces();
                if (interfaces != null) {
                    record = AppUtils.findAudioRecord(interfaces, mixWithOutput ? 2 : 0);
                }
            }
            if (record == null) {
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
        USBAudio audio = usbAudio;
        usbAudio = null;
        audio.close();
    }

    // If startForeground throws, the service stops itself.
    public final void startForegroundNotification() {
        try {
            int types;
            // Foreground service types: media playback, microphone, camera, media projection
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            } else {
                types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            int allTypes = mediaProjection != null ? types | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : types;
            startForeground(notificationId,
                    buildNotification(getString(com.gallalio.android.usbdualcamerapro.R.string.app_name),
                    getString(com.gallalio.android.usbdualcamerapro.R.string.running)), allTypes);
        } catch (Exception e) {
            stopSelf();
        }
    }

    // Writable when write permission is granted, when the picked folder is writable, or when
    // AppUtils.canWriteStorage says so.
    public final boolean hasStorageAccess() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !isStorageTreeAccessible()) {
            return AppUtils.canWriteStorage(this);
        }
        return true;
    }

    // Opens the second input only if none is open. With a primary input, it starts at the
    // primary's rate and channels, so the two produce blocks of the same format for mixing.
    public final void startSecondaryAudio(StreamProfile profile, int format, int sampleRate, int channels) {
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
            // audioMixFailed and outputMixFailed below.
            if (primary != null) {
                // Match the first audio input
                secondAudioInput.start(0, primary.getSampleRate(), usbAudio.getChannelCount());
                return;
            }
            audioMixFailed = false;
            outputMixFailed = false;
            if (mixWithUsbAudio || mixWithOutput) {
                AudioInterface[] interfaces = secondAudioInput.getInterfaces();
                if (interfaces != null) {
                    record = AppUtils.findAudioRecord(interfaces, mixWithOutput ? 2 : 0);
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
        // Uses the first of gps and network that the device has, even when it is disabled; a toast
        // then asks to turn it on. The last known network location seeds the listener, and updates
        // come every 5 s or 20 m on the main looper. deviceTag tells the OSD the state.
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
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location lastKnown = locationManager.getLastKnownLocation("network");
                GpsLocationListener listener = locationListener;
                listener.lastLocation = lastKnown;
                try {
                    locationManager.removeUpdates(listener);
                    locationManager.requestLocationUpdates(provider, 5000L, 20.0F, locationListener, Looper.getMainLooper());
                    deviceTag = getString(com.gallalio.android.usbdualcamerapro.R.string.osd_gps_waiting);
                } catch (Exception e) {
                    deviceTag = getString(com.gallalio.android.usbdualcamerapro.R.string.osd_no_gps);
                }
            } else {
                deviceTag = getString(com.gallalio.android.usbdualcamerapro.R.string.osd_gps_no_permission);
            }
            break;
        }
        sendStatusBroadcast(26, -1);
    }

    public final boolean isStorageTreeAccessible() {
        Uri uri = outputUri;
        return uri != null && DocumentFile.fromTreeUri(this, uri).canWrite();
    }

    public final void updateStreamLayout() {
        if (primaryCamera != null && secondaryCamera != null) {
            // Two cameras: size depends on how they are laid out
            int mode = displayMode - 1;
            // Mode 0 doubles the width and mode 1 doubles the height; from 1280x720 they give
            // 2560x720 and 1280x1440. Mode 2 keeps one frame size, and any other mode leaves the
            // size unchanged.
            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        return;
                    }
                    recorder.setVideoSize(getVideoWidth(), getVideoHeight());
                    return;
                }
                recorder.setVideoSize(getVideoWidth(), getVideoHeight() * 2);
                return;
            }
            recorder.setVideoSize(getVideoWidth() * 2, getVideoHeight());
            return;
        }
        recorder.setVideoSize(getVideoWidth(), getVideoHeight());
    }

    // Starts the handler thread once; cameraHandler stays until onDestroy.
    public final void startCameraThread() {
        if (handlerThread == null) {
            (handlerThread = new HandlerThread("Camera2Run")).start();
            cameraHandler = new Handler(handlerThread.getLooper());
        }
    }

    public final void clearCameraLists() {
        hasSession = false;
        isCameraTwo = false;
        rtmpStarted = false;
        cameraItems = null;
    }

    // Drops the current watermark inside the overlay's monitor. When watermark_overlay is on, it
    // reloads the image bounded by a share of the recorded size: 36 on 1920x1080 gives 691x388. An
    // animated image keeps running on its own handler thread, and a still one is converted to I420
    // and alpha once.
    public final void reloadWatermark() {
        WatermarkOverlay overlay = overlayRenderer;
        int width = getVideoWidth();
        int height = getVideoHeight();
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
            overlay.position = AppUtils.parseIntOrDefault(0, overlay.prefs.getString("watermark_position", "0"));
            overlay.padding = overlay.prefs.getInt("watermark_padding_int", 0);
            int maxArea = overlay.prefs.getInt("watermark_max_area_occupied_int", 36);
            int maxWidth = width * maxArea / 100;
            int maxHeight = height * maxArea / 100;
            Context context = overlay.contextRef.get();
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
                        if (overlay.handlerThread == null) {
                            (overlay.handlerThread = new HandlerThread("overlay_wm")).start();
                            overlay.handler = new Handler(overlay.handlerThread.getLooper());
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
                                overlay.i420Buffer = ByteBuffer.allocateDirect(bitmapWidth * bitmapHeight * 2);
                                ByteBuffer alpha = overlay.alphaBuffer = ByteBuffer.allocateDirect(overlay.width * overlay.height * 2);
                                Decoder.nativeBitmapRGBAToI420Alpha(bitmap, overlay.i420Buffer, alpha);
                            } else {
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

    // Opens the camera2 overlay camera when permission, a key and a USB camera exist. Without a
    // TextureView it shows the overlay window and returns. A device left without a surface is
    // closed first. The size comes from chooseVideoSize over the YUV sizes, and the call blocks on
    // cameraLock after openCamera until something notifies it.
    public final void openCamera2() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && !TextUtils.isEmpty(cameraId) && hasCamera()) {
            View view = (TextureView) AppUtils.deref(previewViewRef);
            List sizes = null;
            if (view != null) {
                CameraDevice device = cameraDevice;
                if (device != null && previewSurface == null) {
                    try {
                        device.close();
                    } catch (Exception e) {}
                    cameraDevice = null;
                    if (imageReader != null) {
                        synchronized (imageListener) {
                            imageReader.close();
                            imageReader = null;
                        }
                    }
                    captureRequestBuilder = null;
                }
                view.setVisibility(View.VISIBLE);
            } else {
                OverlayWindow window = overlayWindow;
                if (!window.shown) {
                    window.show();
                    return;
                }
            }
            if (cameraDevice == null) {
                if (this.availableCameras.isEmpty()) {
                    enumerateCameras();
                }
                try {
                    CameraEntry entry = findDeviceByName(cameraId);
                    if (entry != null) {
                        String entryId = entry.cameraId;
                        try {
                            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(entryId)
                                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (map != null) {
                                android.util.Size[] outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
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
                                showToast(0, this, entry.label);
                                startCameraThread();
                                // Wait until the state callback reports the camera
                                synchronized (cameraLock) {
                                    cameraManager.openCamera(entry.cameraId, cameraStateCallback, cameraHandler);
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

    public final void stopRecorders(boolean motion) {
        StringBuilder builder = new StringBuilder(255);
        AVWriter writer = primaryWriter;
        if (writer.started) {
            String fileName = writer.outputPath;
            DocumentFile document = writer.config;
            builder.append(fileName);
            // The document and the slot index travel with the stop request, so the finished file
            // can be handled after the writer ends.
            primaryWriter.stop(new CameraRequest(this, motion, document, 0));
        }
        // primaryWriter is always replaced by a fresh writer. secondaryWriter is replaced only when it
        // was active, so a null one stays null.
        primaryWriter = new AVWriter(this);
        AVWriter secondWriter = secondaryWriter;
        if (secondWriter != null && secondWriter.started) {
            String fileName = secondWriter.outputPath;
            DocumentFile document = secondWriter.config;
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(fileName);
            secondaryWriter.stop(new CameraRequest(this, motion, document, 1));
            secondaryWriter = new AVWriter(this);
        }
        // The toast lists every saved file; nothing is shown when neither writer was started.
        if (builder.length() == 0) {
            return;
        }
        String names = builder.toString();
        showToast(1, this, getString(com.gallalio.android.usbdualcamerapro.R.string.save) + "\"" + names + "\"");
    }

    public final boolean isMicAudioReady() {
        return micEnabled && mixWithUsbAudio && !audioMixFailed && hasAudioInput();
    }

    // Adds a publisher for the url only if none has it yet, passing the server's status callback
    // by weak reference. SRT also gets the current size, rate and audio format.
    public final void startStreaming(String url) {
        if (recorder != null && hasCamera()) {
            sendStatusBroadcast(8, -1);
            loadVideoSettings();
            updateStreamLayout();
            MjpegServer server = recorder;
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
                        publisher.start(url, server.width, server.height, server.fps, server.audioSampleRate, server.channelCount);
                        return;
                    }
                } while (!url.equals(((SRTPublisher) iterator.next()).url));
            }
        }
    }

    // Wraps the mirror's TextureView in previewSurface2 at videoWidth2 x videoHeight2 and adds it
    // to the holder under its hashCode. Status 28 announces it.
    public final void attachPreviewSurface() {
        if (rendererHolder != null) {
            TextureView view = (TextureView) AppUtils.deref(previewViewRef2);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                if (previewSurface2 == null) {
                    SurfaceTexture surfaceTexture = view.getSurfaceTexture();
                    if (surfaceTexture != null) {
                        surfaceTexture.setDefaultBufferSize(videoWidth2, videoHeight2);
                        previewSurface2 = new Surface(surfaceTexture);
                    }
                }
                Surface surface = previewSurface2;
                if (surface != null) {
                    rendererHolder.addSurface(surface.hashCode(), previewSurface2, false);
                    sendStatusBroadcast(28, -1);
                }
            }
        }
    }

    public final boolean isSecondaryRecordReady() {
        return micEnabled && mixWithOutput && !outputMixFailed && mediaProjection != null;
    }

    // Starts a manual or motion recording. An active recording only re-broadcasts 0. Otherwise the
    // FIFO is emptied, settings are reloaded and beginRecording is called. On success the counters
    // reset, the one-second timer and the 500 ms space check start, loop mode prepares storage,
    // and 0 is broadcast. Failures broadcast 1.
    public final boolean startRecording(boolean motion) {
        if (isRecording()) {
            sendStatusBroadcast(0, -1);
            return true;
        }
        if (!ensureStoragePermission()) {
            sendStatusBroadcast(1, -1);
            return false;
        }
        // Reset the audio buffer, shrinking it if it grew too large
        synchronized (audioBuffer) {
            ByteAccumulator buffer = audioBuffer;
            buffer.offset = 0;
            buffer.length = 0;
            if (buffer.data.length > 8192) {
                buffer.data = new byte[8192];
                buffer.shared = false;
            }
        }
        if (!hasCamera()) {
            sendStatusBroadcast(1, -1);
            return false;
        }
        recordPaused = false;
        loadVideoSettings();
        this.motionTriggered = motion;
        if (beginRecording(motion)) {
            bytesWritten = 0L;
            availableBytes = 0L;
            Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
            elapsedSeconds = 0;
            (this.timer = new Timer(true)).schedule(new SegmentTimerTask(this, motion), 1000L, 1000L);
            Handler handler = mainHandler;
            if (handler != null) {
                handler.postDelayed(spaceCheckTask, 500L);
            }
            if (motion ? loopRecordingMotion : loopRecording) {
                prepareStorage(motion);
            }
            sendStatusBroadcast(0, -1);
            return true;
        }
        sendStatusBroadcast(1, -1);
        return false;
    }

    // Needs screenCaptureEnabled and a camera. An existing renderer is only reattached. A full build
    // needs a MediaProjection and a prior uninitialized state; otherwise status 30 is broadcast.
    public final void startScreenOverlay() {
        if (!screenCaptureEnabled || !hasCamera()) {
            return;
        }
        if (rendererHolder != null) {
            attachPreviewSurface();
            return;
        }
        // For a 1080x2400 screen with a recorded height of 720, the limit is 360 and the aspect is
        // 0.45, so the mirror is 360x800.
        if (mediaProjection != null && !initialized) {
            TextureView textureView = (TextureView) AppUtils.deref(previewViewRef2);
            if (textureView == null) {
                return;
            }
            textureView.setVisibility(View.VISIBLE);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            // The unscaled screen size is stored in screenWidth and screenHeight before the
            // overlay size is derived below.
            this.screenWidth = widthPixels;
            this.screenHeight = heightPixels;
            // Limit the overlay width, keeping the screen's aspect ratio
            int maxWidth = getVideoHeight() >> 1;
            if (widthPixels > maxWidth) {
                float aspect = (float) widthPixels / heightPixels;
                widthPixels = maxWidth;
                heightPixels = (int) (maxWidth / aspect);
            }
            overlayWidth = widthPixels;
            overlayHeight = heightPixels;
            rendererHolder = new RendererHolder(widthPixels, heightPixels, null);
            attachPreviewSurface();
            startCameraThread();
            imageReader2 = ImageReader.newInstance(overlayWidth, overlayHeight, PixelFormat.RGBA_8888, 2);
            imageReader2.setOnImageAvailableListener(rightOutput, cameraHandler);
            rendererHolder.addSurface(imageReader2.hashCode(), imageReader2.getSurface(), false);
            initialized = true;
            // The display mirrors into the holder's surface, which passes the image on to the
            // reader and the preview.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCaptureOverlay", overlayWidth, overlayHeight,
                    displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    rendererHolder.getSurface(), null, null);
            sendStatusBroadcast(28, -1);
        } else {
            sendStatusBroadcast(30, -1);
        }
    }

    // This does nothing unless bitrate equals clientId. Resetting bitrate to 0 makes a
    // repeated call with the same id a no-op.
    public final void clearCameraState(int clientId, boolean clearSession) {
        if (bitrate != clientId) {
            return;
        }
        bitrate = 0;
        // The preference defaults to true, so audioPlayback is cleared only when the user has
        // explicitly turned background audio playback off.
        if (!prefs.getBoolean("background_audio_playback", true)) {
            audioPlayback = false;
        }

        if (viewRef != null) viewRef.clear();
        viewRef = null;
        if (contextRef != null) contextRef.clear();
        contextRef = null;

        // Session teardown hides and forgets both views, re-attaches the mirror surface and closes
        // the camera2 device. openCamera2 then finds no view and shows the overlay window instead.
        if (clearSession) {
            TextureView textureView = (TextureView) AppUtils.deref(previewViewRef);
            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            if (previewViewRef != null) previewViewRef.clear();
            previewViewRef = null;
            textureView = (TextureView) AppUtils.deref(previewViewRef2);
            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            if (previewViewRef2 != null) previewViewRef2.clear();
            previewViewRef2 = null;

            if (rendererHolder != null) {
                releasePreviewSurface();
                attachPreviewSurface();
            }
            if (cameraDevice != null) {
                try {
                    cameraDevice.close();
                } catch (Exception ignored) {
                }
                cameraDevice = null;
                if (imageReader != null) {
                    synchronized (imageListener) {
                        imageReader.close();
                        imageReader = null;
                    }
                }
                captureRequestBuilder = null;
                if (previewSurface != null) {
                    previewSurface.release();
                    previewSurface = null;
                }
                openCamera2();
            }
        }
        cameraReady = false;
    }

    public final boolean isAnyRecordReady() {
        return isMicAudioReady() || isSecondaryRecordReady();
    }

    // Builds the ongoing notification directly on Notification.Builder from the compat builder's
    // fields. Record, server and snapshot actions appear only while a camera is open, and the big
    // text lists the server and RTMP state.
    public final Notification buildNotification(String title, String text) {
        Intent launchIntent = new Intent("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        launchIntent.setClass(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel is created once, at low importance with lights and vibration off.
        if (notificationManager.getNotificationChannel("usb_dual_camera_default_id") == null) {
            NotificationChannel notificationChannel = new NotificationChannel("usb_dual_camera_default_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "usb_dual_camera_default_id");
        ArrayList actions = new ArrayList<>();
        notificationBuilder.mActions = actions;
        notificationBuilder.mPersonList = new ArrayList<>();
        notificationBuilder.setShowWhen(true);
        Notification notification = new Notification();
        notificationBuilder.mContext = this;
        notificationBuilder.setChannelId("usb_dual_camera_default_id");
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        notificationBuilder.mPeople = new ArrayList<>();
        notificationBuilder.setAllowSystemGeneratedContextualActions(true);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(launchPendingIntent);
        notification.icon = isRecording() ? R.drawable.ic_notify_app_rec : R.drawable.ic_notify_app;
        notification.when = System.currentTimeMillis();

        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        CharSequence bigText = null;
        if (hasCamera()) {
            Intent recordIntent = new Intent("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record");
            recordIntent.setClass(this, USBCameraService.class);
            // All three service intents use request code 0; they stay distinct PendingIntents
            // because their actions differ.
            PendingIntent recordPendingIntent = PendingIntent.getService(this, 0, recordIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

            Intent serverIntent = new Intent("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server");
            serverIntent.setClass(this, USBCameraService.class);
            PendingIntent serverPendingIntent = PendingIntent.getService(this, 0, serverIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

            Intent snapIntent = new Intent("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_snapshot");
            snapIntent.setClass(this, USBCameraService.class);
            PendingIntent snapPendingIntent = PendingIntent.getService(this, 0, snapIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

            if (recorder != null) {
                StringBuilder bodyBuilder = new StringBuilder(256);
                if (recorder.running) {
                    bodyBuilder.append(getString(R.string.server_start));
                }
                if (recorder.isRtmpActive()) {
                    if (bodyBuilder.length() > 0) {
                        bodyBuilder.append("\r\n");
                    }
                    bodyBuilder.append(getString(R.string.rtmp_pushing));
                }
                NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
                notificationStyle.bigText(bigText = bodyBuilder.toString().trim());
                notificationBuilder.setStyle(notificationStyle);
            }

            int recordIconResId = isRecording() ? R.drawable.ic_notify_record_stop : R.drawable.ic_notify_record;
            String recordActionText = getString(isRecording() ? R.string.stop : R.string.record);
            actions.add(new NotificationCompat.Action(recordIconResId, recordActionText, recordPendingIntent));

            int serverIconResId = recorder != null && recorder.running ? R.drawable.ic_notify_server_off : R.drawable.ic_notify_server;
            String serverActionText = getString(R.string.server);
            actions.add(new NotificationCompat.Action(serverIconResId, serverActionText, serverPendingIntent));

            String snapActionText = getString(R.string.snapshot);
            actions.add(new NotificationCompat.Action(R.drawable.ic_notify_snapshot, snapActionText, snapPendingIntent));
        }

        new ArrayList<>();

        Bundle extensionBundle = new Bundle();

        Context context = notificationBuilder.mContext;
        ArrayList invisibleActions = new ArrayList<>();
        String requestedChannelId = "usb_dual_camera_default_id";

        Notification.Builder builder = new Notification.Builder(context, requestedChannelId);

        Notification.Builder platformBuilder = builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(launchPendingIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);

        platformBuilder.setLargeIcon((Icon) null);

        platformBuilder.setSubText(null).setUsesChronometer(false).setPriority(0);

        Iterator actionIterator = notificationBuilder.mActions.iterator();
        while (actionIterator.hasNext()) {
            NotificationCompat.Action action = (NotificationCompat.Action) actionIterator.next();
            IconCompat icon = action.getIconCompat();
            boolean allowGeneratedReplies = action.getAllowGeneratedReplies();
            Bundle extras = action.getExtras();

            Icon iconHelperIcon = null;
            if (icon != null) {
                iconHelperIcon = icon.toIcon(this);
            }
            Notification.Action.Builder builderAction = new Notification.Action.Builder(iconHelperIcon, action.title, action.actionIntent);

            Bundle actionExtras;
            if (extras != null) {
                actionExtras = new Bundle(extras);
            } else {
                actionExtras = new Bundle();
            }

            actionExtras.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);

            int sdkInt = Build.VERSION.SDK_INT;

            builderAction.setAllowGeneratedReplies(allowGeneratedReplies);

            actionExtras.putInt("android.support.action.semanticAction", 0);

            builderAction.setSemanticAction(0);

            builderAction.setContextual(false);

            if (sdkInt >= Build.VERSION_CODES.S) {
                builderAction.setAuthenticationRequired(false);
            }

            actionExtras.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
            builderAction.addExtras(actionExtras);
            platformBuilder.addAction(builderAction.build());
        }

        Bundle builderExtras = notificationBuilder.getExtras();
        if (builderExtras != null) {
            extensionBundle.putAll(builderExtras);
        }

        platformBuilder.setShowWhen(true);
        platformBuilder.setLocalOnly(false);
        platformBuilder.setGroup(null);
        platformBuilder.setSortKey(null);
        platformBuilder.setGroupSummary(false);
        platformBuilder.setCategory(null);
        platformBuilder.setColor(0);
        platformBuilder.setVisibility(0);
        platformBuilder.setPublicVersion(null);
        platformBuilder.setSound(notification.sound, notification.audioAttributes);

        ArrayList people = notificationBuilder.mPeople;
        if (people != null && !people.isEmpty()) {
            Iterator personsIter = people.iterator();
            while (personsIter.hasNext()) {
                platformBuilder.addPerson((String) personsIter.next());
            }
        }

        if (invisibleActions.size() > 0) {
            if (notificationBuilder.getExtras() == null) notificationBuilder.addExtras(new Bundle());
            Bundle carExtensions = notificationBuilder.getExtras().getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) carExtensions = new Bundle();

            Bundle carExtensionsCopy = new Bundle(carExtensions);

            Bundle invisibleActionsBundle = new Bundle();

            int i = 0;

            while (i < invisibleActions.size()) {
                String invisibleKey = Integer.toString(i);
                NotificationCompat.Action action = (NotificationCompat.Action) invisibleActions.get(i);
                Bundle actionBundle = new Bundle();

                IconCompat icon = action.getIconCompat();

                Bundle extras = action.getExtras();

                actionBundle.putInt("icon", icon != null ? icon.getResId() : 0);

                actionBundle.putCharSequence("title", action.title);
                actionBundle.putParcelable("actionIntent", action.actionIntent);

                Bundle actionExtras;
                if (extras != null) {
                    actionExtras = new Bundle(extras);
                } else {
                    actionExtras = new Bundle();
                }

                actionExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());

                actionBundle.putBundle("extras", actionExtras);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", action.getShowsUserInterface());
                actionBundle.putInt("semanticAction", 0);

                invisibleActionsBundle.putBundle(invisibleKey, actionBundle);

                i++;
            }

            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);

            if (notificationBuilder.getExtras() == null) {
                notificationBuilder.addExtras(new Bundle());
            }
            notificationBuilder.getExtras().putBundle("android.car.EXTENSIONS", carExtensions);
            extensionBundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        }

        int sdkInt = Build.VERSION.SDK_INT;

        platformBuilder.setExtras(notificationBuilder.getExtras());

        platformBuilder.setRemoteInputHistory((CharSequence[]) null);
        platformBuilder.setBadgeIconType(0);
        platformBuilder.setSettingsText(null);
        platformBuilder.setShortcutId(null);
        platformBuilder.setTimeoutAfter(0L);
        platformBuilder.setGroupAlertBehavior(0);

        if (!TextUtils.isEmpty(requestedChannelId)) {
            platformBuilder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }

        Iterator personIterator = notificationBuilder.mPersonList.iterator();
        if (personIterator.hasNext()) {
            personIterator.next().getClass();
            throw new ClassCastException();
        }

        platformBuilder.setAllowSystemGeneratedContextualActions(true);
        platformBuilder.setBubbleMetadata(null);

        if (sdkInt >= Build.VERSION_CODES.S) {
            // FOREGROUND_SERVICE_IMMEDIATE is applied only on Android 12 and later, and only when it is
            // nonzero.
            int foregroundBehavior = Notification.FOREGROUND_SERVICE_IMMEDIATE;
            if (foregroundBehavior != 0) {
                platformBuilder.setForegroundServiceBehavior(foregroundBehavior);
            }
        }

        if (bigText != null) {
            new Notification.BigTextStyle(platformBuilder).setBigContentTitle(null).bigText(bigText);
        }

        Notification finalNotification = platformBuilder.build();

        if (bigText != null) {
            Bundle notificationExtras = finalNotification.extras;
            if (notificationExtras != null) {
                notificationExtras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", "androidx.core.app.NotificationCompat$BigTextStyle");
            }
        }

        // These final flags replace the earlier ones and drop auto-cancel, so the notification
        // cannot be swiped away.
        finalNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        return finalNotification;
    }

    public final boolean hasActiveStreams() {
        if (recorder == null) {
            return false;
        }
        return recorder.isServerRunning() || recorder.isRtmpActive() || recorder.isStreaming();
    }

    // True when any camera's state is 1 or 3.
    public final boolean hasActiveCameraMode() {
        UVCCamera primary = primaryCamera;
        UVCCamera secondary = secondaryCamera;
        SuperCamera superCam = superCamera;
        return (primary != null && (primary.state == 1 || primary.state == 3)) || ((secondary != null && (secondary.state == 1 || secondary.state == 3)) || (superCam != null && (superCam.state == 1 || superCam.state == 3)));
    }

    // Ends the read thread by its flag and releases the built-in recorder. Playback capture is
    // only stopped, so mixAudio can restart it. The meters drop to zero.
    public final void stopMicrophone() {
        if (micReadThread != null) {
            micReadThread.running = false;
        }
        micReadThread = null;

        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }
        synchronized (audioLock) {
            if (audioRecordMix != null && audioRecordMix.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                audioRecordMix.stop();
                Log.d("AudioMix", "stop capture Audio Output");
            }
        }
        VUMeterView meterView = (VUMeterView) AppUtils.deref(viewRef);
        if (meterView != null) {
            meterView.setLevels(0, 0);
        }
        meterView = (VUMeterView) AppUtils.deref(contextRef);
        if (meterView != null) {
            meterView.setLevels(0, 0);
        }
    }

    // Stops the microphone only when no writer, server or RTMP publisher takes audio.
    public final void stopAudioWhenIdle() {
        if (!primaryWriter.isAudioActive() && (secondaryWriter == null || !secondaryWriter.isAudioActive()) && !recorder.wantsAudio() && !recorder.isRtmpActive()) {
            stopMicrophone();
            Log.d("Audio", "stopAudioWhenNoNeed !");
        }
    }

    // True while either writer has started. beginRecording's callers, stopRecording and the
    // notification icon rely on it.
    public final boolean isRecording() {
        return (primaryWriter != null && primaryWriter.started) || (secondaryWriter != null && secondaryWriter.started);
    }

    // Tears down the camera2 device, reader and surface like the session branch of
    // clearCameraState. Unlike that path, it also resets cameraSource and does not reopen the
    // camera.
    public final void closeCameraResources() {
        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Exception ignored) {
            }
            cameraDevice = null;
        }
        if (imageReader != null) {
            synchronized (imageListener) {
                imageReader.close();
                imageReader = null;
            }
        }
        captureRequestBuilder = null;
        cameraSource.reset();
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        TextureView textureView = (TextureView) AppUtils.deref(previewViewRef);
        if (textureView != null) {
            textureView.setVisibility(View.GONE);
        }
    }

    public static void restartWithSize(USBCameraService service, int width, int height, int format, long frameInterval) {
        service.openCameras(width, height, format, frameInterval, false);
    }

    public static void setCombinedName(USBCameraService service, String name) {
        service.name3 = name;
    }

    // Applies the UVC controls that VideoOptionsView saved for a camera to each camera opened since
    // (its parameters not loaded yet); pan, tilt, roll and the auto contrast and hue are not saved.
    public final void loadCameraSettings() {
        final String json = prefs.getString("com.gallalio.android.usbdualcamerapro_" + "com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", "");
        for (UVCCamera camera : new UVCCamera[]{primaryCamera, secondaryCamera}) {
            final String key = camera == null || camera.paramsLoaded ? null : settingsKey(camera.getDeviceName());
            if (key == null || TextUtils.isEmpty(json))
                continue;
            try {
                final JSONObject set = new JSONObject(json).optJSONObject(key);
                if (set == null)
                    continue;
                // Parameters are loaded before any setter runs. Each value is read with a strict
                // getter, so a missing key throws and the remaining controls for that camera are
                // skipped.
                camera.loadParams();
                camera.setAutoFocus(set.getBoolean("auto_focus"));
                camera.setAutoWhiteBalance(set.getBoolean("auto_white_balance"));
                camera.prepareExposureMode();
                camera.setExposureMode(set.getInt("exposure_mode"));
                camera.setBrightness(set.getInt("brightness"));
                camera.setContrast(set.getInt("contrast"));
                camera.setHue(set.getInt("hue"));
                camera.setSaturation(set.getInt("saturation"));
                camera.setSharpness(set.getInt("sharpness"));
                camera.setGamma(set.getInt("gamma"));
                camera.setWhiteBalance(set.getInt("white_balance"));
                camera.setBacklightComp(set.getInt("back_light_comp"));
                camera.setGain(set.getInt("gain"));
                camera.setFocus(set.getInt("focus"));
                camera.setZoom(set.getInt("zoom"));
                camera.setExposure(set.getInt("exposure"));
                camera.setIris(set.getInt("iris"));
                camera.setPowerlineFrequency(set.getInt("powerline_frequency"));
            } catch (Exception e) {
            }
        }
    }

    // The key under which a camera's UVC controls are saved; null for a camera without a name.
    public static String settingsKey(String deviceName) {
        return TextUtils.isEmpty(deviceName) ? null : deviceName;
    }

    public final boolean hasSafOutput() {
        return outputUri != null;
    }

    public final boolean isPushing() {
        return recorder != null && recorder.isPublishing();
    }

    // Armed (waiting for its delayed start) or running.
    public final boolean isMotionDetectionEnabled() {
        return motionActive || motionDetection.isRunning();
    }

    public final boolean isMotionDetectionAvailable() {
        return hasCamera();
    }

    public final void updateMotionDetection(boolean enabled) {
        sendStatusBroadcast(enabled ? 15 : 16, -1);
    }

    // Rotation types 1 and 3 turn the picture by a quarter, which swaps width and height.
    public final boolean isRotated() {
        int mode = getCameraMode();
        return mode == 1 || mode == 3;
    }

    public final boolean isAudioEnabled() {
        return hasAudioInput();
    }

    public final void stopCameras() {
        stopCameraOne();
        stopCameraTwo();
    }

    // Lets go of the USB audio inputs that stopping the cameras left open.
    public final void releaseCameras() {
        USBAudio audio = usbAudio;
        if (audio != null) {
            onUsbDeviceDetached(audio.getDevice());
        }
        audio = secondAudioInput;
        if (audio != null) {
            onUsbDeviceDetached(audio.getDevice());
        }
        frameList = null;
    }

    // Tells the activity again which slots hold a camera, so it sets its preview surfaces up anew.
    public final void reinitSurfaces() {
        sendStatusBroadcast(primaryCamera == null && superCamera == null ? 19 : 18, 0);
        sendStatusBroadcast(secondaryCamera == null ? 19 : 18, 1);
    }

    // Reads the output layout and the overlay settings again, as they may have changed since, and
    // starts the microphone when it is enabled: like the live starts, a recording takes the rate and
    // channels of the active audio input (startMicrophone ends with selectAudioSource), and
    // stopRecording's stopAudioWhenIdle stops it again.
    public final void loadVideoSettings() {
        loadOutputSettings();
        loadDisplaySettings();
        startMicrophone();
    }

    // The stream encoders are made again at the next frame, with the current size.
    public final void releaseEncoders() {
        recorder.stopH264();
        recorder.stopH265();
    }

    // The name of the folder that the recordings go to on removable storage; once its volume is
    // gone the provider no longer answers, and the tree document id names it (1234-ABCD:DCIM).
    public final String getStorageLabel() {
        DocumentFile folder = outputUri == null ? null : DocumentFile.fromTreeUri(this, outputUri);
        String name = folder == null ? "" : folder.getName();
        if (name == null) {
            String id = DocumentsContract.getTreeDocumentId(outputUri);
            name = id.substring(id.indexOf(':') + 1);
        }
        return name;
    }

    // A picked folder's tree document id starts with the id of its volume, the last part of the
    // volume's path (1234-ABCD:DCIM on /storage/1234-ABCD).
    public final boolean isOutputOnVolume(Uri volume) {
        return outputUri != null && volume != null && DocumentsContract.getTreeDocumentId(outputUri).startsWith(volume.getLastPathSegment() + ":");
    }

    // Stops recording and lets go of the removable storage, so it can be taken out.
    public final void ejectStorage() {
        stopRecording(false);
        outputUri = null;
    }
}
