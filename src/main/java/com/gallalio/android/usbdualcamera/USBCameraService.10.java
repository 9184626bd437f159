package com.gallalio.android.usbdualcamera;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.core.graphics.drawable.IconCompat;

import c0.a0_2;
import c0.k_2;
import c0.l_2;
import c0.m_2;
import c0.n_2;
import c0.o_2;
import c0.p_2;
import c0.q_2;
import c0.r_2;
import c0.s_2;
import c0.t_2;
import c0.v_2;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import app.codec.AVWriter;
import app.codec.VideoEncoder;

import control.CameraController;
import app.ui.handlers.AppUtils;
import app.ui.handlers.AudioCaptureThread;
import handlers.BatteryReceiver;
import app.ui.handlers.CameraDeviceCallback;
import app.ui.handlers.CameraFrameBitSet;
import app.ui.handlers.CameraServiceTask;
import app.ui.handlers.ImageAvailableListener;
import app.ui.handlers.MjpegServer;
import app.ui.handlers.ServiceHolder;
import recording.RecordingListener;
import settings.CameraSettings;

/**
 * Notification building, screen overlay setup, camera and audio teardown,
 * and stream/recording state queries.
 */
@SuppressLint({"ApplySharedPref", "WakelockTimeout"})
public final class USBCameraService extends Service implements ServiceHolder, IStatusCallback, RecordingListener {

    // Math.max keeps the id at 1359 or above, so it is never zero or negative whatever hashCode
    // returns. startForeground rejects an id of zero.
    public final int notificationId = Math.max(hashCode(), 1359);
    public final CameraSettings audioQueue2;
    public final ExecutorService executor;
    public final CameraServiceTask motionRunnable;
    public final CameraDeviceCallback cameraStateCallback;
    public final ImageAvailableListener encoderCallback;
    public final ImageAvailableListener rightOutput;
    public boolean initialized = false;
    public SharedPreferences prefs;
    public PowerManager.WakeLock wakeLock;

    public boolean audioEnabled3;
    public int audioSampleRate;
    public int channelCount;
    public VirtualDisplay virtualDisplay;
    public RendererHolder rendererHolder;
    public WeakReference contextRef;
    public WeakReference viewRef;
    public int audioChannels;
    public int overlayWidth;

    public boolean hardwareEnabled = true;
    public AudioCaptureThread micReadThread;
    public int videoHeight;
    public int bitrate;
    public boolean hasSession;

    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public SuperCamera superCamera;
    public int cameraMode = UVCCamera.DEFAULT_CAMERA_MODE;
    public CaptureRequest.Builder captureRequestBuilder;
    public CameraCaptureSession captureSession;
    public ByteBuffer frameBuffer2;
    public Surface previewSurface;
    public volatile boolean cameraReady;
    public AVWriter firstStatus;
    public AVWriter dualCamera;
    public String infoText = "";


    public int elapsedSeconds;

    public AudioRecord audioRecord;
    public VideoEncoder eglEncoder;
    public CameraFrameBitSet fileWriter;
    public int margin;
    public int backgroundColor;
    public boolean isCameraTwo;
    public boolean flipping;
    public MjpegServer recorder;
    public boolean rtmpStarted;
    public int mixFrameCount;
    public ImageReader imageReader;
    public boolean motionActive;
    public AudioRecord audioRecord2;
    public Handler cameraHandler;
    public ImageReader imageReader2;
    public MediaProjection mediaProjection;
    public CameraFrameBitSet secondaryWriter;
    public volatile boolean pendingStop;
    public CameraController cameraManager2;
    public WeakReference previewViewRef2;
    public WeakReference previewViewRef;
    public boolean audioReady;
    public final Object audioLock;
    public CameraDevice cameraDevice;
    public AudioRecord audioRecordMix;
    public AudioManager audioManager;
    public BatteryReceiver batteryReceiver;

    // Needs audioEnabled3 and a camera. An existing renderer is only reattached. A full build
    // needs a MediaProjection and a prior uninitialized state; otherwise status 30 is broadcast.
    public final void startScreenOverlay() {
        if (!audioEnabled3 || !hasCamera()) {
            return;
        }
        if (rendererHolder != null) {
            attachPreviewSurface();
            return;
        }
        if (mediaProjection != null && !initialized) {
            TextureView textureView = (TextureView) AppUtils.getReferent(previewViewRef2);
            if (textureView == null) {
                return;
            }
            textureView.setVisibility(View.VISIBLE);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            // The unscaled screen size is stored in audioChannels and audioSampleRate before the
            // overlay size is derived below.
            this.audioChannels = widthPixels;
            this.audioSampleRate = heightPixels;
            // Limit the overlay width, keeping the screen's aspect ratio
            int videoHeight = getVideoHeight() >> 1;
            if (widthPixels > videoHeight) {
                float aspect = (float) widthPixels / heightPixels;
                widthPixels = videoHeight;
                heightPixels = (int) (videoHeight / aspect);
            }
            overlayWidth = widthPixels;
            channelCount = heightPixels;
            rendererHolder = new RendererHolder(widthPixels, heightPixels, null);
            attachPreviewSurface();
            startCameraThread();
            // The reader matches the overlay size exactly and holds at most two RGBA images. It is
            // registered with the renderer before the display exists, so no frame is produced
            // without a consumer.
            imageReader2 = ImageReader.newInstance(overlayWidth, channelCount, PixelFormat.RGBA_8888, 2);
            imageReader2.setOnImageAvailableListener(rightOutput, cameraHandler);
            rendererHolder.addSurface(imageReader2.hashCode(), imageReader2.getSurface(), false);
            // This is set before the virtual display is created, so a later call does not build a
            // second renderer or display. Once rendererHolder exists, calls take the reattach
            // branch above.
            initialized = true;
            // The virtual display renders into the renderer's input surface. The renderer then
            // copies each frame to the ImageReader added above and to the attached preview.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCaptureOverlay", overlayWidth, channelCount,
                    displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    rendererHolder.getSurface(), null, null);
            sendStatusBroadcast(28, -1);
        } else {
            sendStatusBroadcast(30, -1);
        }
    }

    // This does nothing unless bitrate equals expectedMode. Resetting bitrate to 0 makes a
    // repeated call with the same mode a no-op.
    public final void clearCameraState(int expectedMode, boolean clearSession) {
        if (bitrate != expectedMode) {
            return;
        }
        bitrate = 0;
        // The preference defaults to true, so pendingStop is cleared only when the user has
        // explicitly turned background audio playback off.
        if (!prefs.getBoolean("background_audio_playback", true)) {
            pendingStop = false;
        }
        UVCCamera primary = primaryCamera;
        UVCCamera secondary = secondaryCamera;
        SuperCamera superCam = superCamera;
        // Frame callbacks are detached first so no camera delivers frames while the views and
        // references below are being dropped.
        if (primary != null) primary.setFrameCallback(null);
        if (secondary != null) secondary.setFrameCallback(null);
        if (superCam != null) superCam.setFrameCallback(null);

        if (viewRef != null) viewRef.clear();
        viewRef = null;
        if (contextRef != null) contextRef.clear();
        contextRef = null;

        if (clearSession) {
            TextureView textureView = (TextureView) AppUtils.getReferent(previewViewRef);
            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            if (previewViewRef != null) previewViewRef.clear();
            previewViewRef = null;
            textureView = (TextureView) AppUtils.getReferent(previewViewRef2);
            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            if (previewViewRef2 != null) previewViewRef2.clear();
            previewViewRef2 = null;

            // Releasing and then reattaching the preview surface rebinds the renderer after the
            // preview references above were cleared.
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
                    // The reader is closed and nulled under the encoderCallback lock, so this is
                    // serialized with any code holding that lock while using imageReader.
                    synchronized (encoderCallback) {
                        imageReader.close();
                        imageReader = null;
                    }
                }
                captureRequestBuilder = null;
                if (previewSurface != null) {
                    previewSurface.release();
                    previewSurface = null;
                }
                // The camera2 device is reopened only if one was open before this teardown.
                openCamera();
            }
        }
        // This is reached on every path past the mode check, whether or not the session was
        // cleared.
        cameraReady = false;
    }

    public final boolean isAnyRecordReady() {
        return isPrimaryRecordReady() || isSecondaryRecordReady();
    }

    public final Notification buildNotification(String title, String text) {
        Intent launchIntent = new Intent("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        launchIntent.setClass(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // From Android 12, a PendingIntent must declare its mutability. Below that level no flags
        // are passed.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationManager notificationManager = new a0_2(this).b;
        // The channel is created only once. Its importance is then lowered from DEFAULT to LOW
        // before registration, with lights and vibration off.
        if (v_2.i(notificationManager, "usb_dual_camera_default_id") == null) {
            NotificationChannel notificationChannel = new NotificationChannel("usb_dual_camera_default_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            v_2.a(notificationManager, notificationChannel);
        }

        l_2 notificationBuilder = new l_2();
        ArrayList actions = new ArrayList<>();
        notificationBuilder.b = actions;
        notificationBuilder.c = new ArrayList<>();
        notificationBuilder.d = new ArrayList<>();
        notificationBuilder.h = true;
        notificationBuilder.l = 0;
        Notification notification = new Notification();
        notificationBuilder.n = notification;
        notificationBuilder.a = this;
        notificationBuilder.k = "usb_dual_camera_default_id";
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        notificationBuilder.o = new ArrayList<>();
        notificationBuilder.m = true;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationBuilder.e = l_2.a(title);
        notificationBuilder.f = l_2.a(text);
        notificationBuilder.g = launchPendingIntent;
        notification.icon = isRecording() ? R.drawable.ic_notify_app_rec : R.drawable.ic_notify_app;
        notification.when = System.currentTimeMillis();

        notificationBuilder.l = 1;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        if (hasCamera()) {
            Intent recordIntent = new Intent("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record");
            recordIntent.setClass(this, USBCameraService.class);
            // All three service intents use request code 0. They stay distinct PendingIntents
            // because their actions differ, and intent matching compares actions.
            PendingIntent recordPendingIntent = PendingIntent.getService(this, 0, recordIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

            Intent serverIntent = new Intent("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server");
            serverIntent.setClass(this, USBCameraService.class);
            PendingIntent serverPendingIntent = PendingIntent.getService(this, 0, serverIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

            Intent snapIntent = new Intent("com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_action_control_snapshot");
            snapIntent.setClass(this, USBCameraService.class);
            PendingIntent snapPendingIntent = PendingIntent.getService(this, 0, snapIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

            if (recorder != null) {
                StringBuilder bodyBuilder = new StringBuilder(256);
                if (recorder.serverEnabled) {
                    bodyBuilder.append(getString(R.string.server_start));
                }
                if (recorder.isRtmpActive()) {
                    // The CRLF separator is added only when the server line is already present, so
                    // a single active item has no leading break.
                    if (bodyBuilder.length() > 0) {
                        bodyBuilder.append("\r\n");
                    }
                    bodyBuilder.append(getString(R.string.rtmp_pushing));
                }
                a1.a_2 notificationStyle = new a1.a_2(12, false);
                notificationStyle.c = l_2.a(bodyBuilder.toString().trim());
                notificationBuilder.b(notificationStyle);
            }

            int recordIconResId = isRecording() ? R.drawable.ic_notify_record_stop : R.drawable.ic_notify_record;
            String recordActionText = getString(isRecording() ? R.string.stop : R.string.record);
            actions.add(new k_2(recordIconResId, recordActionText, recordPendingIntent));

            int serverIconResId = recorder.serverEnabled ? R.drawable.ic_notify_server_off : R.drawable.ic_notify_server;
            String serverActionText = getString(R.string.server);
            actions.add(new k_2(serverIconResId, serverActionText, serverPendingIntent));

            String snapActionText = getString(R.string.snapshot);
            actions.add(new k_2(R.drawable.ic_notify_snapshot, snapActionText, snapPendingIntent));
        }


        new ArrayList<>();

        Bundle extensionBundle = new Bundle();

        Context context = notificationBuilder.a;
        ArrayList invisibleActions = notificationBuilder.d;
        String requestedChannelId = notificationBuilder.k;

        Notification.Builder builder = q_2.a(context, requestedChannelId);

        Notification notification1 = notificationBuilder.n;
        Notification.Builder builder2 = builder.setWhen(notification1.when).setSmallIcon(notification1.icon, notification1.iconLevel).setContent(notification1.contentView).setTicker(notification1.tickerText, null).setVibrate(notification1.vibrate).setLights(notification1.ledARGB, notification1.ledOnMS, notification1.ledOffMS).setOngoing((notification1.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification1.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification1.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification1.defaults).setContentTitle(notificationBuilder.e).setContentText(notificationBuilder.f).setContentInfo(null).setContentIntent(notificationBuilder.g).setDeleteIntent(notification1.deleteIntent).setFullScreenIntent(null, (notification1.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);

        o_2.b(builder2, null);

        builder2.setSubText(null).setUsesChronometer(false).setPriority(0);

        Iterator actionIterator = notificationBuilder.b.iterator();
        while (actionIterator.hasNext()) {
            k_2 action = (k_2) actionIterator.next();
            // An action without an IconCompat gets one lazily from its resource id. An id of 0
            // leaves it iconless.
            if (action.b == null) {
                int iconResId = action.e_2;
                if (iconResId != 0) {
                    action.b = IconCompat.a(iconResId);
                }
            }
            IconCompat icon = action.b;
            boolean allowGeneratedReplies = action.c;
            Bundle extras = action.a;

            Icon iconHelperIcon = null;
            if (icon != null) {
                iconHelperIcon = h0.c_2.c(icon, null);
            }
            Notification.Action.Builder builderAction = o_2.a(iconHelperIcon, action.f, action.g);

            Bundle actionExtras;
            if (extras != null) {
                // The extras are copied so the keys added below do not modify the action's own
                // bundle.
                actionExtras = new Bundle(extras);
            } else {
                actionExtras = new Bundle();
            }

            actionExtras.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);

            int sdkInt = Build.VERSION.SDK_INT;

            p_2.a(builderAction, allowGeneratedReplies);

            actionExtras.putInt("android.support.action.semanticAction", 0);

            r_2.b(builderAction, 0);

            s_2.c(builderAction, false);

            if (sdkInt >= Build.VERSION_CODES.S) {
                t_2.a(builderAction, false);
            }

            actionExtras.putBoolean("android.support.action.showsUserInterface", action.d);
            m_2.b(builderAction, actionExtras);
            m_2.a(builder2, m_2.d(builderAction));
        }

        Bundle builderExtras = notificationBuilder.j;
        if (builderExtras != null) {
            extensionBundle.putAll(builderExtras);
        }

        builder2.setShowWhen(notificationBuilder.h);
        m_2.i(builder2, false);
        m_2.g(builder2, null);
        m_2.j(builder2, null);
        m_2.h(builder2, false);
        n_2.b(builder2, null);
        n_2.c(builder2, 0);
        n_2.f(builder2, 0);
        n_2.d(builder2, null);
        n_2.e(builder2, notification1.sound, notification1.audioAttributes);

        ArrayList list2 = notificationBuilder.o;
        if (list2 != null && !list2.isEmpty()) {
            Iterator personsIter = list2.iterator();
            while (personsIter.hasNext()) {
                n_2.a(builder2, (String) personsIter.next());
            }
        }

        // Invisible actions are written into the "android.car.EXTENSIONS" bundle under keys "0",
        // "1" and so on, both in the builder extras and in the separate extensionBundle copy.
        if (invisibleActions.size() > 0) {
            if (notificationBuilder.j == null) notificationBuilder.j = new Bundle();
            Bundle extensionBundle_incall = notificationBuilder.j.getBundle("android.car.EXTENSIONS");
            if (extensionBundle_incall == null) extensionBundle_incall = new Bundle();

            Bundle incallBundle_insert = new Bundle(extensionBundle_incall);

            Bundle invisibleActionsBundle = new Bundle();

            int i = 0;

            while (i < invisibleActions.size()) {
                String invisibleKey = Integer.toString(i);
                k_2 action = (k_2) invisibleActions.get(i);
                Bundle actionBundle = new Bundle();

                if (action.b == null) {
                    int iconResId = action.e_2;
                    if (iconResId != 0) {
                        action.b = IconCompat.a(iconResId);
                    }
                }
                IconCompat icon = action.b;

                Bundle extras = action.a;


                actionBundle.putInt("icon", icon != null ? icon.b() : 0);

                actionBundle.putCharSequence("title", action.f);
                actionBundle.putParcelable("actionIntent", action.g);

                Bundle actionExtras;
                if (extras != null) {
                    actionExtras = new Bundle(extras);
                } else {
                    actionExtras = new Bundle();
                }

                actionExtras.putBoolean("android.support.allowGeneratedReplies", action.c);

                actionBundle.putBundle("extras", actionExtras);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", action.d);
                actionBundle.putInt("semanticAction", 0);

                invisibleActionsBundle.putBundle(invisibleKey, actionBundle);

                i++;
            }

            extensionBundle_incall.putBundle("invisible_actions", invisibleActionsBundle);
            incallBundle_insert.putBundle("invisible_actions", invisibleActionsBundle);


            if (notificationBuilder.j == null) {
                notificationBuilder.j = new Bundle();
            }
            notificationBuilder.j.putBundle("android.car.EXTENSIONS", extensionBundle_incall);
            extensionBundle.putBundle("android.car.EXTENSIONS", incallBundle_insert);
        }

        int i = Build.VERSION.SDK_INT;

        builder2.setExtras(notificationBuilder.j);

        p_2.e(builder2, null);
        q_2.b(builder2, 0);
        q_2.e(builder2, null);
        q_2.f(builder2, null);
        q_2.g(builder2, 0L);
        q_2.d(builder2, 0);

        // When a channel id is set, the channel governs alerting, so per-notification sound,
        // defaults, lights and vibration are cleared. The id here is always the constant channel,
        // so this branch always runs.
        if (!TextUtils.isEmpty(requestedChannelId)) {
            builder2.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }

        Iterator personIterator = notificationBuilder.c.iterator();
        if (personIterator.hasNext()) {
            personIterator.next().getClass();
            throw new ClassCastException();
        }

        s_2.a(builder2, notificationBuilder.m);
        s_2.b(builder2, null);

        if (i >= Build.VERSION_CODES.S) {
            // The value stored in l is applied only on Android 12 and later, and only when it is
            // nonzero.
            int foregroundBehavior = notificationBuilder.l;
            if (foregroundBehavior != 0) {
                t_2.b(builder2, foregroundBehavior);
            }
        }

        a1.a_2 style = notificationBuilder.i;
        if (style != null) {
            new Notification.BigTextStyle(builder2).setBigContentTitle(null).bigText((CharSequence) style.c);
        }

        Notification finalNotification = builder2.build();

        if (style != null) {
            notificationBuilder.i.getClass();
        }

        // Tags the built notification with the compat style name. This happens only when a style
        // was set, which here depends on a recorder existing.
        if (style != null) {
            Bundle notificationExtras = finalNotification.extras;
            if (notificationExtras != null) {
                notificationExtras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", "androidx.core.app.NotificationCompat$BigTextStyle");
            }
        }

        // This overwrites every flag set earlier, so the notification is always ongoing,
        // non-clearable and marked as a foreground-service notification. The FLAG_AUTO_CANCEL set
        // on the template never reaches the result.
        finalNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        return finalNotification;
    }

    // With no recorder, nothing counts as streaming.
    public final boolean hasActiveStreams() {
        if (recorder == null) {
            return false;
        }
        return recorder.isServerRunning() || recorder.isRtmpActive() || recorder.isStreaming();
    }

    // A camera counts as active only in state 1 or 3. Any other state, or a null camera, does not
    // count.
    public final boolean hasActiveCameraMode() {
        UVCCamera primary = primaryCamera;
        UVCCamera secondary = secondaryCamera;
        SuperCamera superCam = superCamera;
        return (primary != null && (primary.state == 1 || primary.state == 3)) || ((secondary != null && (secondary.state == 1 || secondary.state == 3)) || (superCam != null && (superCam.state == 1 || superCam.state == 3)));
    }

    // The reader thread is stopped by flag only, and the reference is dropped right away. stop()
    // may throw if recording never started, so release() runs in finally either way.
    public final void stopAudio() {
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
        // The mix recorder is only stopped, never released, so it stays assigned. The check and
        // stop share audioLock with any other user of that recorder.
        synchronized (audioLock) {
            if (audioRecordMix != null && audioRecordMix.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                audioRecordMix.stop();
                Log.d("AudioMix", "stop capture Audio Output");
            }
        }
        // Both level meters are reset to zero so they do not freeze at the last level read.
        VUMeterView meterView = (VUMeterView) AppUtils.getReferent(viewRef);
        if (meterView != null) {
            meterView.setLevels(0, 0);
        }
        meterView = (VUMeterView) AppUtils.getReferent(contextRef);
        if (meterView != null) {
            meterView.setLevels(0, 0);
        }
    }

    // Audio is stopped only when no writer is capturing audio, the recorder has no outputs or
    // clients, and RTMP is not active.
    public final void stopAudioWhenIdle() {
        if (!firstStatus.isAudioActive() && (dualCamera == null || !dualCamera.isAudioActive()) && !recorder.hasOutputs() && recorder.clients.isEmpty() && !recorder.isRtmpActive()) {
            stopAudio();
            Log.d("Audio", "stopAudioWhenNoNeed !");
        }
    }

    // True while either writer has started, so a null secondary writer still counts as not
    // recording.
    public final boolean isRecording() {
        return (firstStatus != null && firstStatus.started) || (dualCamera != null && dualCamera.started);
    }

    // Tears down the camera2 device, reader and surface like the session branch of
    // clearCameraState. Unlike that path, it also resets audioQueue2 and does not reopen the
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
            synchronized (encoderCallback) {
                imageReader.close();
                imageReader = null;
            }
        }
        captureRequestBuilder = null;
        audioQueue2.reset();
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        TextureView textureView = (TextureView) AppUtils.getReferent(previewViewRef);
        if (textureView != null) {
            textureView.setVisibility(View.GONE);
        }
    }
}
