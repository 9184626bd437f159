package com.gallalio.android.usbdualcamera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import audioformats.AudioFormatDescriptor;

import broadcast.LocalBroadcaster;

import callbacks.FrameListener;

import camera.CameraController;
import camera.UsbDeviceInfo;

import com.serenegiant.glutils.AbstractRendererHolder;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.Adts.Encoder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import frames.CameraSettings;

import app.ui.handlers.AppUtils;
import handlers.AudioConfig;
import app.ui.handlers.ByteAccumulator;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.CaptureCallback;
import app.ui.handlers.GpsLocationListener;
import app.ui.handlers.ImageAvailableListener;
import handlers.OverlayInfo;
import app.ui.handlers.ServiceHolder;
import handlers.ServiceState;
import handlers.ServiceWorker;
import handlers.StreamManager;

import recording.Muxer;
import recording.Recorder;

import support.Handle;

/**
 * Core service responsible for managing USB cameras, audio capture, screen mirroring,
 * and multi-stream output handling.
 */
@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, FrameListener {
    public ArrayList cachedList;
    public SharedPreferences prefs;
    public Uri outputUri;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public AudioTrack audioTrack;
    public ArrayList deviceList;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public Handler mainHandler;
    public ImageReader imageReader;
    public WeakReference textureViewRef;
    public Surface previewSurface;
    public CaptureRequest.Builder captureRequestBuilder;
    public AudioManager audioManager;
    public USBAudio secondaryAudio;
    public ByteBuffer mixBuffer;
    public PowerManager.WakeLock wakeLock;
    public CameraController cameraController;
    public UVCCamera firstCamera;
    public UVCCamera secondCamera;
    public StreamManager streamManager;
    public SuperCamera superCamera;
    public Recorder recorder;
    public Recorder secondRecorder;
    public ServiceState serviceState;
    public AudioRecord audioRecord;
    public Timer statusTimer;
    public AudioRecord secondAudioRecord;
    public AudioRecord playbackRecord;
    public MediaProjection mediaProjection;
    public RendererHolder rendererHolder;
    public AudioDeviceInfo audioDevice;
    public WeakReference vuMeterRef;
    public WeakReference viewRef;
    public PrefFragment.DeviceEntry firstEntry;
    public PrefFragment.DeviceEntry secondEntry;
    public Handle firstHandle;
    public LocationManager locationManager;
    public Handle secondHandle;
    // Never below 1359, so the notification id is always positive and non-zero.
    public final int notificationId = Math.max(hashCode(), 1359);
    public boolean initialized = false;
    public boolean hevcBypass = false;
    public boolean h264Bypass = false;
    public boolean mjpgBypass = false;
    public boolean hardwareEnabled = true;
    public int previewWidth = 640;
    public int previewHeight = 480;
    public final LinkedList firstSaveQueue = new LinkedList<>();
    public final LinkedList audioQueue = new LinkedList<>();
    public final ArrayList listeners = new ArrayList<>();
    public boolean exifLocation = false;
    public boolean autoRestart = true;
    public String camera2Name = "";
    public String statusText = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    public String deviceTag = "";
    public boolean audioEnabled = true;
    public volatile boolean pendingRelease = false;
    public float audioGainLeft = 1.0F;
    public float audioGainRight = 1.0F;
    public WeakReference lastWeakRef = null;
    public final ByteAccumulator audioBuffer;
    public int audioSampleRate;
    public int audioChannels;
    public volatile float bandwidthFactor;
    public int cameraState;
    public volatile boolean monitorEnabled;
    public final MotionDetection motionDetection;
    public boolean motionActive;
    public final ExecutorService executor;
    public final ExecutorService recordExecutor;
    public final OverlayInfo overlayInfo;
    public boolean pendingStart;
    public boolean pendingStop;
    public final ServiceWorker worker;
    public volatile boolean monitorActive;
    public String lastUrl;
    public int videoWidth;
    public int videoHeight;
    public final CameraSettings previewSink;
    public final CameraSettings recordSink;
    public long bytesWritten;
    public boolean audioSwitched;
    public final CameraServiceTask statusTask;
    public int elapsedSeconds;
    public boolean flipping;
    public final Object audioLock;
    public final ImageAvailableListener firstImageListener;
    public final ImageAvailableListener secondImageListener;
    public int displayWidth;
    public int displayHeight;
    public final CaptureCallback projectionCallback;

    // Static accessors like this one let helper classes read service state without the field being
    // referenced directly.
    public static int getAudioSampleRate(USBCameraService service) {
        return service.audioSampleRate;
    }

    // Packs vendor id (high 16 bits) and product id (low 16 bits) into one key
    public static int getDeviceKey(UsbDevice device) {
        int vendorBits = device.getVendorId() << 16;
        return device.getProductId() | vendorBits;
    }

    public static void callShowMessage(USBCameraService service, String message) {
        service.showMessage(message);
    }

    // Adds one AudioConfig per supported sample rate; rates above 48000 Hz are dropped. A null
    // descriptor array leaves the list unchanged.
    public static void addAudioFormats(ArrayList list, AudioFormatDescriptor[] descriptors) {
        if (descriptors != null) {
            for (AudioFormatDescriptor descriptor : descriptors) {
                for (int sampleRate : descriptor.sampleRates) {
                    if (sampleRate <= 48000) {
                        list.add(new AudioConfig(descriptor.channels, sampleRate, descriptor.resolution));
                    }
                }
            }
        }
    }

    public static void setStatusText(USBCameraService service, String statusText) {
        service.statusText = statusText;
    }

    // Prefers the descriptor's product name when info is given. An empty or whitespace-only name
    // falls back to an id string; vendor 0x1234 with product 0x5678 gives "USB\VID_1234&PID_5678".
    public static String getDeviceName(UsbDevice device, UsbDeviceInfo info) {
        String name;
        if (info != null) {
            name = info.descriptor.productName;
        } else {
            name = device.getProductName();
        }
        if (!TextUtils.isEmpty(name) && !name.trim().isEmpty()) {
            return name;
        }
        return String.format("USB\\VID_%04X&PID_%04X", Integer.valueOf(device.getVendorId()),
                Integer.valueOf(device.getProductId()));
    }

    // 4 and 12 are the mono and stereo output masks, and encoding 2 is 16-bit PCM. The buffer is
    // never smaller than the platform minimum for the format.
    public static AudioTrack createAudioTrack(USBCameraService service, USBAudio audio, int minBufferSize) {
        int channelMask = audio.getChannelCount() == 1 ? 4 : 12;
        int sampleRate = audio.getSampleRate();
        int max = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask, 2), minBufferSize);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(sampleRate).setChannelMask(channelMask).build())
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build())
                .setTransferMode(1).setBufferSizeInBytes(max).setPerformanceMode(1).build();
        // State 1 is STATE_INITIALIZED. A builder track that failed to initialize is released and
        // replaced by the legacy stream-mode constructor on the music stream (3). That fallback is
        // not state-checked.
        if (track.getState() != 1) {
            track.release();
            track = null;
        }
        if (track == null) {
            track = new AudioTrack(3, sampleRate, channelMask, 2, max, 1);
        }
        // A failure to start playback is ignored, and the track is still returned.
        try {
            track.play();
        } catch (Exception ignored) {}
        return track;
    }

    // Callers may have advanced the buffer, so it is rewound before any consumer reads it.
    public static void onAudioData(USBCameraService service, ByteBuffer buffer, int size) {
        ((Buffer) buffer).position(0);
        service.dispatchAudio(buffer, size);
        VUMeterView view = (VUMeterView) AppUtils.deref(service.vuMeterRef);
        // Meter updates are throttled to one per 30 ms and skipped unless the view is VISIBLE (0).
        if (view != null && view.getVisibility() == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - view.lastUpdateTime >= 30L) {
                view.lastUpdateTime = currentTimeMillis;
                long nativePcmCalculateDB = USBAudio.nativePcmCalculateDB(buffer, size, service.audioChannels);
                // The native call packs two levels into one long: the high 32 bits and the low 16
                // bits.
                view.setLevels((int) (nativePcmCalculateDB >> 32), (int) (nativePcmCalculateDB & 0xffffL));
            }
        }
        // With a single audio source, every recorder and the stream get the same unmixed buffer.
        if (service.secondaryAudio == null) {
            if (service.recorder.acceptsAudio()) {
                service.recorder.writeAudio(buffer, size);
            }
            Recorder second = service.secondRecorder;
            if (second != null && second.acceptsAudio()) {
                service.secondRecorder.writeAudio(buffer, size);
            }
            if (service.streamManager.needsAudio()) {
                service.streamManager.writeAudio(buffer, size);
                return;
            }
        } else {
            // With two sources and two recorders, the first recorder gets only the primary audio.
            // Here the second recorder receives nothing from this callback.
            if (service.hasSecondRecorder() && service.recorder.acceptsAudio()) {
                service.recorder.writeAudio(buffer, size);
            }
            if (!service.hasSecondRecorder() && service.recorder.acceptsAudio() || service.streamManager.needsAudio()) {
                Buffer currentMix = service.mixBuffer;
                // The mix buffer only grows, and it is reallocated just when a chunk is larger
                // than its capacity.
                if (currentMix == null || currentMix.capacity() < size) {
                    service.mixBuffer = ByteBuffer.allocateDirect(size);
                }
                // Mix the queued secondary audio into the primary buffer
                synchronized (service.audioBuffer) {
                    // Mixing happens only when at least `size` secondary bytes are queued.
                    // Otherwise the primary buffer is passed on unmixed.
                    if (service.audioBuffer.available >= size) {
                        ((Buffer) service.mixBuffer).position(0);
                        ByteAccumulator accumulator = service.audioBuffer;
                        service.mixBuffer.put(accumulator.data, accumulator.readOffset, size);
                        accumulator.readOffset += size;
                        // Once drained, an accumulator that grew past 8192 bytes is shrunk back
                        // and its offsets and overflow flag are reset.
                        if ((accumulator.available -= size) == 0 && accumulator.data.length > 8192) {
                            accumulator.data = new byte[8192];
                            accumulator.readOffset = 0;
                            accumulator.overflow = false;
                        }
                        // The count is size / 2 because samples are 16-bit. The left gain applies
                        // to the primary track only when there is no secondAudioRecord; otherwise
                        // it is mixed at unity.
                        USBAudio.nativePcmMixTrack(buffer, service.secondAudioRecord == null ? service.audioGainLeft : 1.0F,
                                service.mixBuffer, service.audioGainRight, size / 2);
                    }
                }
                if (service.streamManager.needsAudio()) {
                    service.streamManager.writeAudio(buffer, size);
                }
                if (!service.hasSecondRecorder() && service.recorder.acceptsAudio()) {
                    service.recorder.writeAudio(buffer, size);
                    return;
                }
            }
        }
    }

    public static void sendFpsStatus(USBCameraService service, int cameraIndex, float fps) {
        int format = UVCCamera.DEFAULT_FRAME_FORMAT;
        UVCCamera camera = service.getCamera(cameraIndex);
        if (camera != null) {
            format = camera.frameFormat;
        }
        // Status 21 carries the fps plus a label such as "<format> HW 640x480". HW/SW is appended
        // only for the decoded frame format.
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                21);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx",
                cameraIndex);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps",
                fps);
        StringBuilder builder = new StringBuilder().append(UVCCamera.getFormatName(format))
                .append(format == UVCCamera.DECODED_FRAME_FORMAT ? service.hardwareEnabled ? " HW" : " SW" : "");
        Locale locale = Locale.US;
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps_ex",
                builder.append(" " + service.previewWidth + "x" + service.previewHeight).toString());
        LocalBroadcaster.getInstance(service).sendBroadcast(intent);
    }

    // The service has work while any recorder runs, video is streamed, saves or audio jobs are
    // queued, or motion detection is on.
    public static boolean hasActiveOutputs(USBCameraService service) {
        if (!service.recorder.isRecording()) {
            Recorder second = service.secondRecorder;
            if ((second == null || !second.isRecording()) && !service.streamManager.needsVideo()
                    && service.firstSaveQueue.isEmpty() && service.audioQueue.isEmpty()
                    && !service.motionDetection.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    // In single-recorder mode, recording or pending saves also require encoding. With two
    // recorders, only the extra output counts.
    public static boolean needsVideoEncoding(USBCameraService service) {
        return service.isExtraOutputActive()
                || !service.hasSecondRecorder() && (service.recorder.isRecording() || !service.firstSaveQueue.isEmpty());
    }

    // The preview and motion detection see every frame. Encoding work follows only when some
    // output needs video.
    public static void onVideoFrame(USBCameraService service, ByteBuffer buffer, int width, int height) {
        service.previewSink.process(buffer, width, height);
        MotionDetection detection = service.motionDetection;
        if (detection.isEnabled()) {
            detection.detect(buffer, width, height);
        }
        if (service.streamManager.needsVideo()
                || !service.hasSecondRecorder() && (service.recorder.isRecording() || !service.firstSaveQueue.isEmpty())) {
            ((Buffer) buffer).position(0);
            service.recordSink.process(buffer, width, height);
            // The overlay is drawn after the record sink has processed the frame and before
            // rendering. This way the encoded surface includes it.
            service.drawOverlay(buffer, width, height, service.overlayInfo);
            EGLSurface surface = service.renderFrame(buffer, width, height);
            // With two recorders, the frame is rendered but not encoded here.
            if (!service.hasSecondRecorder()) {
                service.encodeFrame(buffer, surface, width, height);
                return;
            }
        }
    }

    // Masks 12 and 16 are stereo and mono input; any channel count other than 2 is treated as
    // mono. Returns null when the platform rejects the format (ERROR_BAD_VALUE, -2).
    public static AudioRecord createPlaybackCapture(MediaProjection projection, int sampleRate, int channels, int frames) {
        int channelMask;
        if (channels == 2) {
            channelMask = 12;
        } else {
            channelMask = 16;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, 2);
        if (minBufferSize != -2) {
            // Buffer of at least frames * 2 bytes, e.g. 1024 frames gives 2048 bytes.
            int max = Math.max(minBufferSize, frames * 2);
            AudioRecord record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask).setEncoding(2)
                    .build()).setBufferSizeInBytes(max)
                    .setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(projection)
                    .excludeUid(android.os.Process.myUid()).addMatchingUsage(1).addMatchingUsage(14).build()).build();
            record.startRecording();
            return record;
        }
        return null;
    }

    public static void onCameraError(USBCameraService service, int errorCode, String message) {
        // Errors below -255 get the bandwidth hint only while the bandwidth factor is still 1.0
        // and YUYV is enabled. Code -266 gets the out-of-memory message.
        if (errorCode < -255 && service.bandwidthFactor == 1.0F && service.prefs.getBoolean("enable_yuyv", false)) {
            service.reportError(1, service,
                    errorCode + "/" + message + "\n"
                    + service.getString(com.gallalio.android.usbdualcamerapro.R.string.uvc_device_error_bandwidth));
            return;
        }
        service.reportError(1, service,
                new StringBuilder().append(errorCode).append("/").append(message).append("\n")
                .append(service.getString(errorCode == -266 ? com.gallalio.android.usbdualcamerapro.R.string.uvc_no_mem
                : com.gallalio.android.usbdualcamerapro.R.string.uvc_device_error)).toString());
    }

    public static void runOnCamera(USBCameraService service, androidx.activity.i_2 task) {
        service.runOnCameraThread(task);
    }

    public static CameraController getCameraController(USBCameraService service) {
        return service.cameraController;
    }

    public static void sendRecordProgress(USBCameraService service, int status, int cameraIndex, int value, long time) {
        service.sendRecordStatus(status, cameraIndex, value, time, false);
    }

    public static USBAudio getUsbAudio(USBCameraService service) {
        return service.usbAudio;
    }

    public static boolean isDeviceInUse(USBCameraService service, UsbDevice device) {
        UVCCamera first = service.firstCamera;
        UVCCamera second = service.secondCamera;
        USBAudio audio = service.usbAudio;
        USBAudio secondAudio = service.secondaryAudio;
        SuperCamera camera = service.superCamera;
        if (first != null && device.equals(first.getDevice()) || second != null && device.equals(second.getDevice())) {
            return true;
        }
        if (audio != null) {
            return device.equals(audio.getDevice());
        }
        if (secondAudio != null) {
            return device.equals(secondAudio.getDevice());
        }
        if (camera != null) {
            return device.equals(camera.getDevice());
        }
        return false;
    }

    public static void setLastWeakRef(USBCameraService service, WeakReference reference) {
        service.lastWeakRef = reference;
    }

    public static UVCCamera getFirstCamera(USBCameraService service) {
        return service.firstCamera;
    }

    public static UVCCamera getSecondCamera(USBCameraService service) {
        return service.secondCamera;
    }

    public static SuperCamera getSuperCamera(USBCameraService service) {
        return service.superCamera;
    }

    public static void clearDeviceList(USBCameraService service) {
        service.deviceList = null;
    }

    public static void sendStatusMessage(USBCameraService service, String message, String extraInfo) {
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                31);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_msg",
                message);
        intent.putExtra("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_extra_info",
                extraInfo);
        LocalBroadcaster.getInstance(service).sendBroadcast(intent);
    }

    public static boolean isSpecialDevice(UsbDevice device) {
        return device.getVendorId() == 11491 && device.getProductId() == 14376;
    }

    public static int getPreviewWidth(USBCameraService service) {
        return service.previewWidth;
    }

    // True for devices with an audio-class interface that has an IN endpoint
    public static boolean isAudioInputDevice(UsbDevice device) {
        if (isExcludedAudioDevice(device)) {
            return false;
        }
        int interfaceCount = device.getInterfaceCount();
        for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
            UsbInterface usbInterface = device.getInterface(interfaceIndex);
            if (usbInterface.getInterfaceClass() == 1) {
                int endpointCount = usbInterface.getEndpointCount();
                for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                    if (usbInterface.getEndpoint(endpointIndex).getDirection() == 128) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean hasSecondRecorder() {
        return secondRecorder != null;
    }

    // A null url stops every RTMP and SRT publisher. Otherwise only the first publisher whose url
    // matches exactly is removed.
    public final void stopPublishing(String url) {
        StreamManager manager = streamManager;
        if (manager == null) {
            return;
        }
        Muxer muxer = manager.muxer;
        Encoder encoder = manager.audioEncoder;
        CopyOnWriteArrayList srtList = manager.srtPublishers;
        CopyOnWriteArrayList rtmpList = manager.rtmpPublishers;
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
                        // No match leaves the lists untouched, but the encoder cleanup below still
                        // runs.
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
        // Once no publishers remain, shared encoders and the muxer are released only if another
        // output is not using them. Unshared ones are always released.
        if (rtmpList.isEmpty() && srtList.isEmpty()) {
            if (manager.encodersShared) {
                if (!manager.isAudioEncoderInUse()) {
                    encoder.release();
                }
                if (!manager.isVideoEncoderInUse()) {
                    manager.releaseVideoEncoder();
                }
                if (!manager.isSecondVideoEncoderInUse()) {
                    manager.releaseSecondVideoEncoder();
                }
                if (!manager.isMuxerInUse() && muxer.isStarted()) {
                    muxer.stop();
                }
            } else {
                encoder.release();
                manager.releaseVideoEncoder();
                manager.releaseSecondVideoEncoder();
                if (muxer.isStarted()) {
                    muxer.stop();
                }
            }
        }
        // Status 7 while other streams are still live; status 9 after the last one stops.
        if (isStreaming()) {
            sendStatus(7, -1);
            return;
        }
        updateNotification();
        sendStatus(9, -1);
    }

    // Passing true forces all three bypass flags off regardless of preferences.
    public final void updateBypass(boolean disabled) {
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

    public final boolean isLocalServerActive() {
        StreamManager manager = streamManager;
        return manager.encodersShared && manager.localServer.isRunning();
    }

    // Cancels the status timer and task and resets the elapsed time whether or not recording was
    // active. Then it always sends status 1.
    public final void stopRecording(boolean keep) {
        Timer timer = this.statusTimer;
        if (timer != null) {
            timer.cancel();
            this.statusTimer.purge();
            this.statusTimer = null;
        }
        elapsedSeconds = 0;
        Handler handler = mainHandler;
        if (handler != null) {
            handler.removeCallbacks(statusTask);
        }
        if (isRecording()) {
            stopRecorders(keep);
        }
        updateNotification();
        sendStatus(1, -1);
    }

    public final void releaseAll() {
        runOnCameraThread(new CameraServiceTask(this, 8));
        releaseCameras();
        releaseAudio();
    }

    // Caps the music stream volume at 30% while USB audio is monitored
    public final void limitVolume() {
        if (monitorEnabled && monitorActive && (usbAudio != null || secondaryAudio != null)
                && prefs.getBoolean("audio_volume_limit", true)) {
            AudioManager manager = audioManager;
            if (manager != null) {
                int streamMaxVolume = manager.getStreamMaxVolume(3);
                // Integer math on the music stream (3): with max 15 and current 6, 40% exceeds 30,
                // so the volume is set to 15 * 30 / 100 = 4.
                if (audioManager.getStreamVolume(3) * 100 / streamMaxVolume > 30) {
                    int limitedVolume = streamMaxVolume * 30 / 100;
                    audioManager.setStreamVolume(3, limitedVolume, 0);
                }
            }
        }
    }

    public final void stopScreenCapture() {
        VirtualDisplay display = virtualDisplay;
        if (display != null) {
            // The surface is detached before the display is released.
            display.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        MediaProjection projection = this.mediaProjection;
        // The projection is kept while playback capture still depends on it.
        if (projection != null && playbackRecord == null) {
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
        if (imageReader != null) {
            // Closed under the listener's lock so an image callback cannot use the reader
            // mid-close.
            synchronized (secondImageListener) {
                imageReader.close();
                imageReader = null;
            }
        }
        recordSink.reset();
        releaseMirror();
        View view = (TextureView) AppUtils.deref(textureViewRef);
        if (view != null) {
            // Hides the preview (GONE, 8) once mirroring ends.
            view.setVisibility(8);
        }
    }
}
