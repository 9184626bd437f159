package com.gallalio.android.usbdualcamera;

import app.ui.MultiKeyComparator;
import app.ui.ViewStateHolder;

import app.ui.handlers.AppUtils;
import app.ui.handlers.ByteAccumulator;
import app.ui.handlers.CameraDeviceCallback;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.CaptureCallback;
import app.ui.handlers.DelayedTask;
import app.ui.handlers.FrameBuffer;
import app.ui.handlers.GpsLocationListener;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.ProjectionCallback;
import app.ui.handlers.ServiceHolder;
import app.ui.handlers.SnapshotWriter;
import app.ui.handlers.StreamServer;

import app.codec.AVWriter;

import app.service.ServiceCallback;

import app.settings.CameraSettings;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.serenegiant.glutils.AbstractRendererHolder;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, ServiceCallback {
    public static final MultiKeyComparator SIZE_COMPARATOR = new MultiKeyComparator(7);
    public Uri outputUri;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public AudioTrack audioTrack;
    public ArrayList frameList;
    public AudioDeviceInfo audioDevice;
    public CameraCaptureSession captureSession;
    public Surface previewSurface;
    public USBAudio secondAudioInput;
    public AudioTrack audioTrackMix;
    public AudioDeviceInfo audioDeviceInfo;
    public ByteBuffer frameBuffer;
    public ByteBuffer mixFrameBuffer;
    public PowerManager.WakeLock wakeLock;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public StreamServer recorder;
    public SuperCamera superCamera;
    public AudioRecord audioRecord2;
    public AudioRecord audioRecordMix;
    public MediaProjection mediaProjection;
    public RendererHolder renderer;
    public WeakReference viewRef;
    public WeakReference contextRef;
    public PrefFragment.MultiTypeHolder leftSettings;
    public PrefFragment.MultiTypeHolder prefFragmentMix;
    public ViewStateHolder leftRenderer;
    public LocationManager locationManager;
    public ViewStateHolder recorderMix;
    // Never below 1359, even when hashCode() is negative or small.
    public final int serviceId = Math.max(hashCode(), 1359);
    // 640x480 until the preview size is set.
    public int previewWidth = 640;
    public int previewHeight = 480;
    public final LinkedList firstSaveQueue = new LinkedList<>();
    public final LinkedList audioQueue = new LinkedList<>();
    public final ArrayList listeners = new ArrayList<>();
    public final ArrayList sizeListMix = new ArrayList<>();
    public final Object lock = new Object();
    public boolean previewActive = false;
    public boolean recordActive = false;
    public boolean streamActive = false;
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    // volatile so writes from one thread are seen by other threads without locking.
    public volatile boolean audioRecordRunning = false;
    public volatile boolean cameraPaused = false;
    public WeakReference lastWeakRef = null;
    public WeakReference usbDeviceRefMix = null;
    public final ByteAccumulator byteAccumulator;
    public int frameRate;
    public int bitRate;
    public int videoWidth;
    public int videoHeight;
    public volatile float audioGain;
    public int rotation;
    public final MotionDetection motionDetection;
    public boolean motionDetectionPaused;
    public final ExecutorService executor;
    public final FrameBuffer encoder1;
    public final FrameBuffer encoder2;
    public final FrameBuffer encoder3;
    public boolean mirrored;
    public boolean flipped;
    public boolean captureActive;
    public boolean previewPaused;
    public int overlayX;
    public int overlayY;
    public int overlayWidth;
    public int overlayHeight;
    public final CameraSettings firstCameraSettings;
    public final CameraSettings secondCameraSettings;
    public final ArrayList sizeList;
    public long bytesWritten;
    public long lastFrameTime;
    public boolean recordingStarted;
    public int elapsedSeconds;
    public boolean audioReady;
    public final SnapshotWriter snapshotWriter;
    public final Object audioLock;
    public final boolean[] cameraFlags;
    public final CameraDeviceCallback deviceCallback;
    public final CaptureCallback captureCallback;
    public final ImageAvailableListener imageAvailableListener;
    public final ProjectionCallback projectionCallback;

    // ==================== Stop camera one ====================

    public final void stopCameraOne() {
        this.runOnMainThread(new CameraServiceTask(this, 6));
        // When camera two is already gone, this camera is the last one, so shared USB audio is
        // detached and the wake lock released here as well.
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
            // The field is cleared before stopping and closing, so other code reading
            // primaryCamera no longer sees a camera that is being torn down.
            this.primaryCamera = null;
            UsbDevice device = primary.getDevice();
            this.onUsbDeviceDetached(device);
            primary.stopPreview();
            // Close failures are ignored so the rest of the teardown still runs.
            try {
                primary.close();
            } catch (Exception e) {
                // ignore
            }
        }

        SuperCamera superCamera = this.superCamera;
        // A SuperCamera holds both audio and the wake lock, so stopping it tears those down too,
        // whatever the state of camera two.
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

        PrefFragment.MultiTypeHolder holderA = this.leftSettings;
        if (holderA != null) {
            holderA.releaseDecoders();
        }
        this.leftSettings = null;
        ViewStateHolder viewHolderA = this.leftRenderer;
        if (viewHolderA != null) {
            viewHolderA.releaseDecoder();
        }
        this.leftRenderer = null;

        Object lock = this.lock;
        // Nulled while holding lock, so any block synchronized on lock sees the change once it
        // enters.
        synchronized (lock) {
            this.frameBuffer = null;
        }

        this.frameList = null;

        FrameBuffer encoder1 = this.encoder1;
        encoder1.releaseBuffers();

        FrameBuffer encoder2 = this.encoder2;
        encoder2.releaseBuffers();

        // Status code 19 with argument 0. stopCameraTwo sends the same code with argument 1.
        this.sendStatusBroadcast(19, 0);

        LinkedList queue1 = this.firstSaveQueue;
        queue1.clear();

        LinkedList queue2 = this.audioQueue;
        queue2.clear();

        ArrayList listeners = this.listeners;
        listeners.clear();

        ArrayList sizes = this.sizeListMix;
        sizes.clear();
    }

    // ==================== Stop camera two ====================

    public final void stopCameraTwo() {
        this.runOnMainThread(new CameraServiceTask(this, 7));
        // Mirror of stopCameraOne for the second camera: shared audio and the wake lock are
        // released only when the primary camera is already gone.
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

        PrefFragment.MultiTypeHolder holderB = this.prefFragmentMix;
        if (holderB != null) {
            holderB.releaseDecoders();
        }
        this.prefFragmentMix = null;
        ViewStateHolder viewHolderB = this.recorderMix;
        if (viewHolderB != null) {
            viewHolderB.releaseDecoder();
        }
        this.recorderMix = null;

        Object lock = this.lock;
        synchronized (lock) {
            this.frameBuffer = null;
        }

        this.frameList = null;

        FrameBuffer encoder1 = this.encoder1;
        encoder1.releaseBuffers();

        FrameBuffer encoder3 = this.encoder3;
        encoder3.releaseBuffers();

        // Same status code as stopCameraOne, with argument 1 for the second camera.
        this.sendStatusBroadcast(19, 1);

        LinkedList queue1 = this.firstSaveQueue;
        queue1.clear();

        LinkedList queue2 = this.audioQueue;
        queue2.clear();

        ArrayList listeners = this.listeners;
        listeners.clear();

        ArrayList sizes = this.sizeListMix;
        sizes.clear();
    }

    // ==================== Stop capture ====================

    public final void stopCapture() {
        MediaProjection projection = this.mediaProjection;
        if (projection != null) {
            // Unregistering before stop() keeps the projection's stop callback from calling back
            // into this service during teardown.
            projection.unregisterCallback(this.projectionCallback);
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        this.startForegroundWithProjection(0, null);
        // Flags are reset before the stop calls below, so those calls run with capture already
        // marked inactive.
        this.audioRecordRunning = false;
        this.cameraPaused = false;
        this.captureActive = false;
        LocationManager manager = this.locationManager;
        if (manager != null) {
            manager.removeUpdates(this.locationListener);
        }
        this.stopMicrophone();
        this.stopAudioRecord();
        this.stopStreaming();
        this.stopScreenCapture();
    }

    // ==================== Stop audio record ====================


    public final void stopAudioRecord() {
        if (this.audioRecordMix != null) {
            Object lock = this.audioLock;
            // Stop and release happen under audioLock, so code synchronized on the same lock never
            // sees a released recorder. stop() may throw if recording never started, and release
            // still runs in finally.
            synchronized (lock) {
                try {
                    AudioRecord recorder = this.audioRecordMix;
                    recorder.stop();
                } catch (Exception e) {
                    // ignore
                } finally {
                    this.audioRecordMix.release();
                    this.audioRecordMix = null;
                }
            }
            // cameraPaused is reset only when a mix recorder actually existed.
            this.cameraPaused = false;
        }
    }

    // ==================== Stop audio track ====================

    public final void stopAudioTrack() {
        if (this.audioTrack != null) {
            // The routed output device is remembered before release so a later track can be sent
            // to the same output. It is null if no preferred device was set.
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
            // Same as stopAudioTrack, for the mix track and its own remembered device.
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
        // Precedence is primary, then secondary, then super camera. The result is 0 when none is
        // open.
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
        if (this.motionDetectionPaused || !this.isMotionDetectionEnabled() || !this.isMotionDetectionAvailable()) {
            return -1;
        }
        return this.motionDetection.hasMotion() ? 1 : 0;
    }

    // ==================== Output dimensions ====================

    public final int getOutputHeight() {
        // Rotation swaps the axes: a 640x480 preview rotated gives 480 wide and 640 tall.
        if (this.isRotated()) {
            return this.previewWidth;
        }
        return this.previewHeight;
    }

    public final int getOutputWidth() {
        if (this.isRotated()) {
            return this.previewHeight;
        }
        return this.previewWidth;
    }

    // ==================== Format recording status ====================

    public final String getRecordingStatus() {
        // Format the elapsed time in HH:mm:ss format
        int totalSeconds = this.elapsedSeconds;
        StringBuilder elapsedStringBuilder = new StringBuilder(64);

        int seconds = totalSeconds % 3600;
        int hours = 0;
        int minutes;

        // Worked example: 3725 s gives seconds = 3725 % 3600 = 125, hours = 1, then minutes = 2
        // and seconds = 5, so "01:02:05". Below an hour, 125 s takes the else branch and gives
        // "00:02:05". Hours are not capped, so 100 hours widen the first field past two digits.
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
        if (this.isStreaming()) {
            // audioReady is flipped on every call while streaming, so " PAUSE" appears on every
            // other call. The blink rate follows how often this method is called, not elapsed
            // time.
            boolean paused = this.audioReady;
            this.audioReady = !paused;

            statusBuilder.append(!paused ? " PAUSE" : "");
        } else {
            // " REC" shows only on even seconds, so it blinks once per second while recording.
            statusBuilder.append(this.elapsedSeconds % 2 == 0 ? " REC" : "");
        }

        // Display written bytes if available
        if (this.bytesWritten > 0L && this.lastFrameTime > 0L && this.lastFrameTime < Long.MAX_VALUE) {
            String newline = System.lineSeparator();
            statusBuilder.append(newline);

            String writtenBytes = Formatter.formatShortFileSize(this, this.bytesWritten);
            statusBuilder.append(writtenBytes);
            statusBuilder.append(" / ");

            String otherSize = Formatter.formatShortFileSize(this, this.lastFrameTime);
            statusBuilder.append(otherSize);
        }

        return statusBuilder.toString();
    }

    // ==================== Available storage bytes ====================

    public final long getAvailableStorageBytes() {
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
                // Free bytes equal block size times available blocks; for example 4096 * 1,000,000
                // = 4,096,000,000.
                return vfsBytes.f_bsize * vfsBytes.f_bavail;
            }

            // In MediaStore mode, free space is measured on the app's external files dir rather
            // than on the media collection itself.
            boolean useMediaStore = AppUtils.useMediaStore(this);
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
        Surface surface = this.previewSurface;
        if (surface != null) {
            AbstractRendererHolder holder = this.renderer;
            if (holder != null) {
                // The surface is removed from the renderer by its hashCode before release, so the
                // renderer does not draw into a released surface.
                holder.removeSurface(surface.hashCode());
            }
            this.previewSurface.release();
            this.previewSurface = null;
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
                // Ratio test: (width * thirdHeight) / (height * thirdWidth) * 100 is 100 when the
                // size has the preview's shape. With a 1920x1080 preview the third is 640x360:
                // 1280x720 gives 460800 / 460800 = 100 and is accepted, while 640x480 gives 75 and
                // is rejected.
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

        return null; // Nothing suitable matched constraints
    }

    // ==================== USB device detached handling ====================

    public final void onUsbDeviceDetached(UsbDevice device) {
        // A null device is ignored.
        if (device != null) {
            boolean audioFlag = false;
            USBAudio audio1 = this.usbAudio;
            if (audio1 != null && device.equals(audio1.getDevice())) {
                audioFlag = true;
                // Each field is cleared before stop/release, so other code reading it never gets
                // an input that is stopping.
                USBAudio audio2 = this.usbAudio;
                this.usbAudio = null;
                audio2.stop();
                audio2.release();
                this.stopAudioTrack();
            }
            USBAudio audio3 = this.secondAudioInput;
            if (audio3 != null && device.equals(audio3.getDevice())) {
                audioFlag = true;
                USBAudio audio4 = this.secondAudioInput;
                this.secondAudioInput = null;
                audio4.stop();
                audio4.release();
                this.stopAudioTrackMix();
            }
            // The extra recorder is torn down only when one of the USB audio inputs matched this
            // device.
            if (audioFlag && this.audioRecord2 != null) {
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
            // A match on the remembered device clears both device references together.
            UsbDevice weakDevice = (UsbDevice) AppUtils.dereference(this.lastWeakRef);
            if (weakDevice != null && weakDevice.equals(device)) {
                this.lastWeakRef = null;
                this.usbDeviceRefMix = null;
            }
            // VU meters are zeroed on every non-null detach, even when no audio input matched.
            VUMeterView lastWeakView = (VUMeterView) AppUtils.dereference(this.viewRef);
            if (lastWeakView != null) {
                lastWeakView.setLevels(0, 0);
            }
            VUMeterView usbDeviceRefMixView = (VUMeterView) AppUtils.dereference(this.contextRef);
            if (usbDeviceRefMixView != null) {
                usbDeviceRefMixView.setLevels(0, 0);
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
        UVCCamera device1 = this.primaryCamera;
        UVCCamera device2 = this.secondaryCamera;
        // Returns an empty list when either camera is missing. The result is sorted by
        // SIZE_COMPARATOR.
        if (device1 == null || device2 == null) {
            return new ArrayList<Size>();
        }

        int[] preferredFormats = new int[]{
            UVCCamera.FORMAT_FIRST, UVCCamera.FORMAT_SECOND, UVCCamera.FORMAT_THIRD,
            UVCCamera.FORMAT_FOURTH, UVCCamera.FORMAT_LAST
        };

        SparseArray primarySizes = device1.getSupportedSizes();
        SparseArray secondarySizes = device2.getSupportedSizes();

        // First pass: checks every pair of preferred formats
        for (int primaryFormat : preferredFormats) {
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
        USBAudio primaryAudio = this.usbAudio;
        USBAudio secondaryAudio = this.secondAudioInput;
        // With both inputs present, the result has two bulleted lines, such as "* A\n* B". With
        // neither, it is empty.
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
        StreamServer recorderRef = this.recorder;
        if (recorderRef == null) {
            return;
        }

        // Streaming is resumed only if the recorder is already streaming or camera two is active.
        if (!recorderRef.streaming && !this.isCameraTwoActive()) {
            return;
        }

        this.startMicrophone();
        this.updateStreamLayout();

        int previewWidth = this.videoWidth;
        int previewHeight = this.videoHeight;
        this.recorder.setVideoSize(previewWidth, previewHeight);

        StreamServer currentRecorder = this.recorder;
        // Both flags are cleared on every RTMP publisher before encoding restarts.
        for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) currentRecorder.rtmpPublishers) {
            publisher.headerSent = false;
            publisher.keyFrameSent = false;
        }

        currentRecorder.localServer.reset();

        // Only active SRT publishers with a URL are closed and reopened, using the recorder's
        // current size, fps, bitrate and sample rate.
        for (SRTPublisher publisher1 : (CopyOnWriteArrayList<SRTPublisher>) currentRecorder.srtPublishers) {
            boolean valid = publisher1.isActive();

            if (valid) {
                String url = publisher1.url;
                if (url == null) {
                    continue;
                }

                publisher1.close();
                publisher1.reconnecting = true;
                publisher1.open(url, currentRecorder.width, currentRecorder.height, currentRecorder.fps, currentRecorder.bitrate, currentRecorder.audioSampleRate);
            }
        }

        this.releaseEncoders();

        StreamServer finalRecorder = this.recorder;
        // The status broadcast goes out only while the recorder is streaming.
        if (finalRecorder.streaming) {
            if (finalRecorder.encoder.isRunning()) {
                this.recorder.requestKeyFrame();
                StreamServer nextRecorder = this.recorder;
                nextRecorder.requestKeyFrame();
            }

            this.sendStatusBroadcast(12, -1);
        }
    }

    // ==================== Start recording ====================

    public final void startRecording(AVWriter codecWriterData, String isoTimeFormat1, boolean motionDetected,
                                     int scaledWidth, int scaledHeight, int targetBitrate, int cameraTwoNum, EGLContext channelCount2) {
        // Retrieve latest stored GPS coordinates
        GpsLocationListener gpsListener = this.locationListener;
        codecWriterData.location = gpsListener.lastLocation;

        // Handle storage based on whether SAF tree is active or not
        if (this.hasSafOutput()) {
            // Storage follows the same three modes as getAvailableStorageBytes: SAF tree, then
            // MediaStore, then a plain filesystem path.
            String fileNameSaf = android.support.v4.media.a_2.r("IPS_", isoTimeFormat1);
            // Resolve directory tree document core
            v0.c_2 mainFolder = v0.a_2.f(this, this.outputUri);
            v0.a_2 videoDir = mainFolder;
            Uri uri = mainFolder.d;
            Context folderContext = mainFolder.c;

            // Create or retrieve video directory if motion scan triggered
            if (motionDetected) {
                videoDir = videoDir.e("MD");

                if (videoDir == null) {
                    Uri createDocUri = null;
                    try {
                        createDocUri = DocumentsContract.createDocument(folderContext.getContentResolver(), uri, "vnd.android.document/directory", "MD");
                    } catch (Exception e) {
                        // Directory insert failed
                    }
                    if (createDocUri != null) {
                        videoDir = new v0.c_2(mainFolder, folderContext, createDocUri);
                    } else {
                        videoDir = null;
                    }
                }
                if (videoDir == null) {
                    return;
                }

                boolean dirExists = videoDir.i();
                if (!dirExists) {
                    videoDir.c();
                    Uri createDocUri = null;
                    try {
                        createDocUri = DocumentsContract.createDocument(folderContext.getContentResolver(), uri, "vnd.android.document/directory", "MD");
                    } catch (Exception e) {
                        // failed to create inner folder
                    }

                    if (createDocUri != null) {
                        videoDir = new v0.c_2(mainFolder, folderContext, createDocUri);
                    } else {
                        videoDir = null;
                    }
                }
                if (videoDir == null) {
                    return;
                }
            }

            // Allocate new file document entry for the recorded media
            v0.a_2 constructor = videoDir.b("video/mp4", fileNameSaf);
            if (constructor != null) {
                codecWriterData.prepare(constructor, scaledWidth, scaledHeight, targetBitrate, cameraTwoNum, channelCount2);
                // Clean up partial document if recording failed to start
                if (!codecWriterData.started) {
                    constructor.c();
                }
            }
        } else {
            String fileNameConstr = android.support.v4.media.a_2.j("IPS_", isoTimeFormat1, ".mp4");
            // Handle MediaStore vs direct local storage
            if (AppUtils.useMediaStore(this)) {
                Uri insertedUri = null;
                // Example relative paths: "DCIM/USBDualCamera", or "DCIM/USBDualCamera/MD" for
                // motion-triggered recordings.
                String relativePath = "DCIM/USBDualCamera".concat(!motionDetected ? "" : "/MD");
                try {
                    ContentResolver resolver = this.getApplicationContext().getContentResolver();
                    Uri externalUri = MediaStore.Video.Media.getContentUri("external_primary");
                    ContentValues cv = new ContentValues();
                    cv.put("relative_path", relativePath);
                    cv.put("_display_name", fileNameConstr);
                    // is_pending = 1 keeps the entry hidden from other apps until it is cleared;
                    // deleting it below on failure leaves no empty entry in the gallery.
                    cv.put("is_pending", Integer.valueOf(1));
                    insertedUri = resolver.insert(externalUri, cv);
                } catch (Exception e) {
                    // MediaStore operation failed
                }

                if (insertedUri != null) {
                    v0.c_2 videoDocConst = new v0.c_2(null);
                    videoDocConst.c = this;
                    videoDocConst.d = insertedUri;
                    codecWriterData.prepare(videoDocConst, scaledWidth, scaledHeight, targetBitrate, cameraTwoNum, channelCount2);
                    codecWriterData.outputPath = relativePath + "/" + fileNameConstr;
                    // Remove the pending entry if recording failed to start
                    if (!codecWriterData.started) {
                        ContentResolver resolver2 = this.getApplicationContext().getContentResolver();
                        resolver2.delete(insertedUri, null, null);
                    }
                }
            } else {
                // Direct filesystem path handle
                String directory = SettingsActivity.getOutputPath();
                if (motionDetected) {
                    directory = android.support.v4.media.a_2.i(directory, "/MD");
                }

                File filePath = new File(directory);
                if (!filePath.exists()) {
                    filePath.mkdirs();
                }

                directory = android.support.v4.media.a_2.i(android.support.v4.media.a_2.i(directory, "/"), fileNameConstr);
                codecWriterData.outputPath = directory;
                v0.b_2 videoWrapper = new v0.b_2(null, new File(directory));
                codecWriterData.output = videoWrapper;
                codecWriterData.prepareFile(scaledWidth, scaledHeight, targetBitrate, cameraTwoNum, channelCount2);
            }
        }
    }

    // ==================== Get audio device name ====================

    public final String getAudioDeviceName(USBAudio usbAudio) {
        // Returns an empty string for a null input.
        return usbAudio == null ? "" : getDeviceName(usbAudio.getDevice());
    }
}
