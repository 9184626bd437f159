/*
 * Opens one USB video device and wires it into the USBCameraService reached through a
 * CameraHolder, reading and changing that service's shared fields throughout. run() first refuses
 * a fixed set of vendor/product pairs. It then takes one of two paths: a UVCCamera that fills the
 * primary or secondary slot, or a SuperCamera when the device is special or a SuperCamera already
 * exists. The UVC path picks a preview size, shares bandwidth when a second camera joins, looks
 * for an audio source, starts the preview and, in dual-camera mode, agrees on a common size before
 * starting a combined preview. Failures are reported through broadcastMessage, and through a toast
 * when the service is not active.
 */
package app.ui.handlers;

import android.hardware.usb.UsbDevice;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import holders.CameraHolder;
import usb.StreamProfile;
import app.ui.ViewStateHolder;

/**
 * Carries the fixed inputs of one open attempt; run() keeps no state of its own beyond these
 * fields and the service they point to.
 */
public final class CameraOpenTask implements Runnable {
    /**
     * The holder's service is cast to USBCameraService on every use, so it must hold one; every
     * camera slot, size and audio field run() touches lives on that service.
     */
    public final CameraHolder holder;
    /**
     * Used for the blocked-ID check, as the key of the per-device value passed to open, as the
     * stored usbDeviceRefMix, and as the reference for finding matching audio devices.
     */
    public final UsbDevice device;
    /**
     * Passed to camera open, to the device-name lookup, to applyProfile, openAudio and startAudio;
     * its deviceName also decides bandwidth sharing when a second camera joins.
     */
    public final StreamProfile profile;
    /**
     * When false, no USB audio device is searched for, though startAudio still runs at the end of
     * the UVC path.
     */
    public final boolean withAudio;
    /**
     * In the UVC path it gates the first search of the saved and matching devices; in the
     * SuperCamera path it gates only the scan of matching devices, while the saved device is tried
     * regardless.
     */
    public final boolean useSavedDevices;
    /**
     * Only when true are permission requests sent to other attached devices after a single camera
     * opens.
     */
    public final boolean allowOthers;

    /**
     * Stores the inputs without checks; null handling is left to run(), which dereferences holder
     * and device straight away.
     */
    public CameraOpenTask(CameraHolder holder, UsbDevice device, StreamProfile profile, boolean withAudio, boolean useSavedDevices, boolean allowOthers) {
        this.holder = holder;
        this.device = device;
        this.profile = profile;
        this.withAudio = withAudio;
        this.useSavedDevices = useSavedDevices;
        this.allowOthers = allowOthers;
    }

    @Override
    public final void run() {
        boolean useSavedDevices = this.useSavedDevices;
        boolean withAudio = this.withAudio;
        StreamProfile profile = this.profile;
        UsbDevice device = this.device;
        CameraHolder.prepare(holder);
        // Work happens only when the service is not yet in dual-camera mode and isServiceDevice
        // does not report this device; otherwise run() ends after prepare with nothing opened.
        if (!((USBCameraService) holder.service).isDualCamera() && !USBCameraService.isServiceDevice((USBCameraService) holder.service, device)) {
            // Any of these vendor/product pairs is refused: status 38 is broadcast and the method
            // returns before any service state is reset.
            if ((device.getVendorId() == 7025 && device.getProductId() == 12290) ||
                (device.getVendorId() == 1505 && device.getProductId() == 1032) ||
                (device.getVendorId() == 60186 && device.getProductId() == 10337) ||
                (device.getVendorId() == 7304 && (device.getProductId() == 60 ||
                        device.getProductId() == 61 || device.getProductId() == 62 ||
                        device.getProductId() == 63 || device.getProductId() == 4097)) ||
                    (device.getVendorId() == 7304 && device.getProductId() == 7)) {
                ((USBCameraService) holder.service).sendStatusBroadcast(38, -1);
                return;
            }
            ((USBCameraService) holder.service).sampleRate = 0;
            ((USBCameraService) holder.service).channelCount2 = 0;
            USBCameraService.clearSupportedSizes((USBCameraService) holder.service);
            // Registers a RefreshTask built with code 27 and this same task, after sizes were
            // cleared and before any camera is opened.
            USBCameraService.addBackCallback((USBCameraService) holder.service, new RefreshTask(27, this));

            // Takes the UVC path for ordinary devices when no SuperCamera exists; a special
            // device, or an existing SuperCamera, falls to the branch at the else-if further down.
            if (!USBCameraService.isSpecialDevice(device) && USBCameraService.getSuperCamera((USBCameraService) holder.service) == null) {
                // Computed before open so that the format-error message at the error branch can
                // prefix it.
                String deviceName = USBCameraService.getDeviceName(device, profile);
                UVCCamera camera = new UVCCamera((USBCameraService) holder.service);
                try {
                    // n counts cameras the service held before this one: 0 marks the first camera,
                    // 1 triggers bandwidth sharing below; n is reused later to hold the frame
                    // format.
                    int n = ((USBCameraService) holder.service).getCameraCount();
                    // The first camera resets zoomLevel to 1.0, and open receives zoomLevel as its
                    // last argument, so a lone camera is opened with the full value.
                    if (n == 0) {
                        ((USBCameraService) holder.service).zoomLevel = 1.0f;
                    }
                    // The middle argument is a per-device int read from sparseIntArrayDefault
                    // under getDeviceKey(device), with 0 when no entry exists.
                    camera.open(profile, USBCameraService.sparseIntArrayDefault.get(USBCameraService.getDeviceKey(device), 0), ((USBCameraService) holder.service).zoomLevel);
                    // Only the first camera sets the service preview size; a second camera keeps
                    // the size set by the first, and the dual-camera step reconciles the two
                    // later.
                    if (n == 0) {
                        // Order of choice: saved resolution for this camera, then the camera's
                        // default size, then a fixed fallback.
                        Size savedResolution = ((USBCameraService) holder.service).getSavedResolutionFor(camera);
                        if (savedResolution != null) {
                            USBCameraService.setPreviewWidth((USBCameraService) holder.service, savedResolution.width);
                            USBCameraService.setPreviewHeight((USBCameraService) holder.service, savedResolution.height);
                            ((USBCameraService) holder.service).cameraMode = savedResolution.type;
                            ((USBCameraService) holder.service).frameInterval = savedResolution.frameInterval;
                        } else {
                            Size size = camera.getDefaultSize();
                            if (size != null) {
                                USBCameraService.setPreviewWidth((USBCameraService) holder.service, size.width);
                                USBCameraService.setPreviewHeight((USBCameraService) holder.service, size.height);
                                ((USBCameraService) holder.service).cameraMode = size.type;
                                ((USBCameraService) holder.service).frameInterval = size.frameInterval;
                            } else {
                                // Fallback when the camera reports no default size: 640x480 in
                                // FORMAT_DEFAULT with frameInterval 0.
                                USBCameraService.setPreviewWidth((USBCameraService) holder.service, 640);
                                USBCameraService.setPreviewHeight((USBCameraService) holder.service, 480);
                                ((USBCameraService) holder.service).cameraMode = UVCCamera.FORMAT_DEFAULT;
                                ((USBCameraService) holder.service).frameInterval = 0L;
                            }
                        }
                    }
                    // With one camera already open, share the USB bandwidth between both cameras
                    bandwidth: {
                        // Runs only for the second camera; it sets zoomLevel, the value passed to
                        // open, and re-applies the mode of the camera already open.
                        if (n == 1) {
                            boolean enableYuyv = ((USBCameraService) holder.service).prefs.getBoolean("enable_yuyv", false);
                            // With enable_yuyv on, match stays false and the non-matching branch
                            // runs; with it off, match depends only on whether both profiles'
                            // device names match.
                            boolean match = !enableYuyv;
                            if (!enableYuyv) {
                                // Whichever slot is filled belongs to the camera already open;
                                // this relies on one slot being filled when n is 1.
                                StreamProfile otherProfile = (USBCameraService.getPrimaryCamera((USBCameraService) holder.service) != null
                                        ? USBCameraService.getPrimaryCamera((USBCameraService) holder.service)
                                        : USBCameraService.getSecondaryCamera((USBCameraService) holder.service)).profile;
                                String otherName = otherProfile != null ? otherProfile.deviceName : null;
                                match = USBCameraService.matchesDeviceName(profile.deviceName, otherName);
                            }
                            if (match) {
                                // A zoomLevel already below or above 1.0 means sharing was applied
                                // earlier; only a frame update is scheduled and the open camera's
                                // mode is left alone.
                                if (((USBCameraService) holder.service).zoomLevel != 1.0f) {
                                    ((USBCameraService) holder.service).scheduleFrameUpdate();
                                    break bandwidth;
                                }
                                ((USBCameraService) holder.service).zoomLevel = ((USBCameraService) holder.service).prefs.getInt("maximum_bandwidth", 50) / 100.0f;
                            } else {
                                // For non-matching devices, a zoomLevel of 1.0 or more is left as
                                // is; a reduced value is restored to 1.0 and the open camera's
                                // mode is re-applied.
                                if (!(((USBCameraService) holder.service).zoomLevel < 1.0f)) {
                                    ((USBCameraService) holder.service).scheduleFrameUpdate();
                                    break bandwidth;
                                }
                                ((USBCameraService) holder.service).zoomLevel = 1.0f;
                            }
                            // The new camera sits in the empty slot only while applyCameraMode
                            // runs on the open camera and is then removed; the slot is filled for
                            // real after configureCamera succeeds.
                            if (USBCameraService.getPrimaryCamera((USBCameraService) holder.service) != null) {
                                ((USBCameraService) holder.service).secondaryCamera = camera;
                                USBCameraService.applyCameraMode(USBCameraService.getPrimaryCamera((USBCameraService) holder.service), (USBCameraService) holder.service);
                                ((USBCameraService) holder.service).secondaryCamera = null;
                            } else if (USBCameraService.getSecondaryCamera((USBCameraService) holder.service) != null) {
                                ((USBCameraService) holder.service).primaryCamera = camera;
                                USBCameraService.applyCameraMode(USBCameraService.getSecondaryCamera((USBCameraService) holder.service), (USBCameraService) holder.service);
                                ((USBCameraService) holder.service).primaryCamera = null;
                            }
                        }
                    }
                    // A false result skips every step below and goes to the error branch that
                    // closes the camera.
                    if (USBCameraService.configureCamera(camera, (USBCameraService) holder.service)) {
                        // When the current USB audio source is the primary camera's own device,
                        // the profile is applied and volume limits and mix volumes are reloaded.
                        if (USBCameraService.getPrimaryCamera((USBCameraService) holder.service) != null && USBCameraService.getUsbAudio((USBCameraService) holder.service) != null) {
                            UsbDevice audioDevice = USBCameraService.getUsbAudio((USBCameraService) holder.service).getDevice();
                            if (audioDevice != null && audioDevice.equals(USBCameraService.getPrimaryCamera((USBCameraService) holder.service).getDevice())) {
                                USBCameraService.applyProfile((USBCameraService) holder.service, profile);
                                ((USBCameraService) holder.service).limitAudioVolume();
                                ((USBCameraService) holder.service).loadMixVolumes();
                            }
                        }
                        // Audio search order: saved device, matching devices, the profile's own
                        // audio, saved device again, then matching devices again.
                        if (withAudio && USBCameraService.getUsbAudio((USBCameraService) holder.service) == null) {
                            ArrayList candidates;
                            if (useSavedDevices) {
                                // deref yields null when no device was remembered or the weak
                                // reference was cleared.
                                UsbDevice savedDevice = (UsbDevice) AppUtils.deref(((USBCameraService) holder.service).lastWeakRef);
                                if (savedDevice != null) {
                                    USBCameraService.openAudio((USBCameraService) holder.service, USBCameraService.getStateListener((USBCameraService) holder.service).openDevice(savedDevice), true);
                                }
                                if (USBCameraService.getUsbAudio((USBCameraService) holder.service) == null) {
                                    // The scan stops at the first candidate without permission,
                                    // after requesting it, and also stops as soon as an audio
                                    // source opens or the list runs out.
                                    candidates = USBCameraService.findMatchingDevices((USBCameraService) holder.service, device);
                                    int count = candidates.size();
                                    int index = 0;
                                    do {
                                        if (index >= count) {
                                            break;
                                        }
                                        UsbDevice candidate = (UsbDevice) candidates.get(index);
                                        index++;
                                        if (!USBCameraService.getStateListener((USBCameraService) holder.service).hasPermission(candidate)) {
                                            USBCameraService.getStateListener((USBCameraService) holder.service).requestPermission(candidate);
                                            break;
                                        }
                                        USBCameraService.openAudio((USBCameraService) holder.service, USBCameraService.getStateListener((USBCameraService) holder.service).openDevice(candidate), true);
                                    } while (USBCameraService.getUsbAudio((USBCameraService) holder.service) == null);
                                } else {
                                    // A null list marks that no scan was made yet, so the later
                                    // search builds it only when needed.
                                    candidates = null;
                                }
                            } else {
                                candidates = null;
                            }
                            search: {
                                if (USBCameraService.getUsbAudio((USBCameraService) holder.service) == null) {
                                    // Tries the profile's own audio, passing false where the
                                    // device attempts pass true.
                                    USBCameraService.openAudio((USBCameraService) holder.service, this.profile, false);
                                    if (USBCameraService.getUsbAudio((USBCameraService) holder.service) == null) {
                                        UsbDevice savedDevice = (UsbDevice) AppUtils.deref(((USBCameraService) holder.service).lastWeakRef);
                                        if (savedDevice != null) {
                                            USBCameraService.openAudio((USBCameraService) holder.service, USBCameraService.getStateListener((USBCameraService) holder.service).openDevice(savedDevice), true);
                                        }
                                        if (USBCameraService.getUsbAudio((USBCameraService) holder.service) == null) {
                                            if (candidates == null) {
                                                candidates = USBCameraService.findMatchingDevices((USBCameraService) holder.service, device);
                                            }
                                            // Because && binds tighter than ||, the loop runs when
                                            // candidates exist or no camera slot is filled; an
                                            // empty list with no open camera exits at once, so
                                            // status 32 is sent only when the list is empty and a
                                            // camera is already open.
                                            if (!candidates.isEmpty() || USBCameraService.getPrimaryCamera((USBCameraService) holder.service) == null
                                                    && USBCameraService.getSecondaryCamera((USBCameraService) holder.service) == null) {
                                                int count = candidates.size();
                                                int index = 0;
                                                UsbDevice candidate;
                                                do {
                                                    if (index >= count) {
                                                        // Leaving through break search skips
                                                        // rememberAudioDevice, so a device is remembered
                                                        // only after it opened.
                                                        break search;
                                                    }
                                                    candidate = (UsbDevice) candidates.get(index);
                                                    index++;
                                                    if (!USBCameraService.getStateListener((USBCameraService) holder.service).hasPermission(candidate)) {
                                                        USBCameraService.getStateListener((USBCameraService) holder.service).requestPermission(candidate);
                                                        break search;
                                                    }
                                                    USBCameraService.openAudio((USBCameraService) holder.service, USBCameraService.getStateListener((USBCameraService) holder.service).openDevice(candidate), true);
                                                } while (USBCameraService.getUsbAudio((USBCameraService) holder.service) == null);
                                                // Reached only when the loop ends because an audio
                                                // source opened; candidate is then the device that
                                                // opened, and it is stored weakly for later
                                                // attempts.
                                                USBCameraService.rememberAudioDevice((USBCameraService) holder.service, new WeakReference<>(candidate));
                                            } else {
                                                ((USBCameraService) holder.service).sendStatusBroadcast(32, -1);
                                            }
                                        }
                                    }
                                }
                            }
                            // Volume limits and mix volumes are reloaded only when a USB audio
                            // source ended up open.
                            if (USBCameraService.getUsbAudio((USBCameraService) holder.service) != null) {
                                ((USBCameraService) holder.service).limitAudioVolume();
                                ((USBCameraService) holder.service).loadMixVolumes();
                            }
                        }
                        // The primary slot is filled first, then the secondary. A primary camera
                        // records its frames to primaryFrameCallback; a secondary one to the secondary frame
                        // sink.
                        if (USBCameraService.getPrimaryCamera((USBCameraService) holder.service) == null) {
                            ((USBCameraService) holder.service).usbDeviceRefMix = new WeakReference<>(device);
                            ((USBCameraService) holder.service).primaryCamera = camera;
                            // n no longer counts cameras from here; it holds the frame format that
                            // chooses the holder type.
                            n = camera.frameFormat;
                            // H264 streams get a MultiTypeHolder and HEVC streams a
                            // ViewStateHolder; other formats get neither.
                            if (n == UVCCamera.FRAME_FORMAT_H264) {
                                USBCameraService.setPrimaryH264Holder((USBCameraService) holder.service, new MultiTypeHolder(camera, (USBCameraService) holder.service));
                            } else if (UVCCamera.isHevcFormat(n)) {
                                USBCameraService.setPrimaryHevcHolder((USBCameraService) holder.service, new ViewStateHolder(camera, (USBCameraService) holder.service));
                            }
                            camera.setStatusCallback(USBCameraService.getPrimaryListener((USBCameraService) holder.service));
                            camera.setFrameCallback(((USBCameraService) holder.service).primaryFrameCallback);
                            USBCameraService.setPrimaryName((USBCameraService) holder.service, deviceName);
                        } else if (USBCameraService.getSecondaryCamera((USBCameraService) holder.service) == null) {
                            ((USBCameraService) holder.service).secondaryCamera = camera;
                            n = camera.frameFormat;
                            if (n == UVCCamera.FRAME_FORMAT_H264) {
                                USBCameraService.setSecondaryH264Holder((USBCameraService) holder.service, new MultiTypeHolder(camera, (USBCameraService) holder.service));
                            } else if (UVCCamera.isHevcFormat(n)) {
                                USBCameraService.setSecondaryHevcHolder((USBCameraService) holder.service, new ViewStateHolder(camera, (USBCameraService) holder.service));
                            }
                            camera.setStatusCallback(USBCameraService.getSecondaryListener((USBCameraService) holder.service));
                            camera.setFrameCallback(USBCameraService.getSecondaryFrameCallback((USBCameraService) holder.service));
                            USBCameraService.setSecondaryName((USBCameraService) holder.service, deviceName);
                        }
                        // Only a camera whose frame format equals FORMAT_DEFAULT receives the
                        // service's MJPEG callback.
                        if (camera.frameFormat == UVCCamera.FORMAT_DEFAULT) {
                            camera.setMjpegCallback(USBCameraService.getDeviceCallback((USBCameraService) holder.service));
                        }
                        Size previewSize = camera.getPreviewSize();
                        if (previewSize != null) {
                            // The jpeg flag of the chosen preview size is copied to the service;
                            // with no preview size the flag is left unchanged.
                            USBCameraService.setJpegEnabled((USBCameraService) holder.service, previewSize.jpeg);
                        }
                        // Order: attach the camera to the service, load frame settings, start the
                        // preview, and only then start audio for the profile.
                        USBCameraService.attachCamera(camera, (USBCameraService) holder.service);
                        ((USBCameraService) holder.service).loadFrameSettings();
                        camera.startPreview();
                        USBCameraService.startAudio((USBCameraService) holder.service, profile);
                        // Example: with hasUsbAudio true the toast reads the external USB audio
                        // string, a newline, then the names from getAudioDeviceNames2; otherwise
                        // the built-in UVC audio string is used.
                        if (USBCameraService.getUsbAudio((USBCameraService) holder.service) != null || USBCameraService.getAudioInputDevice((USBCameraService) holder.service) != null) {
                            ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, ((USBCameraService) holder.service).getString(((USBCameraService) holder.service).hasUsbAudio() ? R.string.external_usb_audio_input : R.string.uvc_built_in_audio_input) + "\n" + ((USBCameraService) holder.service).getAudioDeviceNames2());
                        }
                    } else {
                        // The camera's error text is read before close; the broadcast carries both
                        // the prefixed message and that text.
                        String errorMessage = camera.getErrorMessage();
                        String message = deviceName + ":" + ((USBCameraService) holder.service).getString(R.string.uvc_error_apply_format_and_resolution2);
                        camera.close();
                        USBCameraService.broadcastMessage((USBCameraService) holder.service, message, errorMessage);
                        // The toast is shown only when isActive reports false; the broadcast is
                        // sent either way.
                        if (!USBCameraService.isActive((USBCameraService) holder.service)) {
                            ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, message);
                        }
                    }
                } catch (Exception e2) {
                    // Whether close succeeds, throws an Exception or throws another Throwable, the
                    // same "message, newline, replug hint" text is broadcast and toasted; a
                    // Throwable is rethrown after reporting.
                    try {
                        camera.close();
                    } catch (Exception e3) {
                        deviceName = e2.getMessage() + "\n" + ((USBCameraService) holder.service).getString(R.string.please_replug_the_device);
                        USBCameraService.broadcastMessage((USBCameraService) holder.service, deviceName, null);
                        if (!USBCameraService.isActive((USBCameraService) holder.service)) {
                            ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, deviceName);
                        }
                        return;
                    } catch (Throwable th) {
                        deviceName = e2.getMessage() + "\n" + ((USBCameraService) holder.service).getString(R.string.please_replug_the_device);
                        USBCameraService.broadcastMessage((USBCameraService) holder.service, deviceName, null);
                        if (!USBCameraService.isActive((USBCameraService) holder.service)) {
                            ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, deviceName);
                        }
                        throw th;
                    }
                    deviceName = e2.getMessage() + "\n" + ((USBCameraService) holder.service).getString(R.string.please_replug_the_device);
                    USBCameraService.broadcastMessage((USBCameraService) holder.service, deviceName, null);
                    if (!USBCameraService.isActive((USBCameraService) holder.service)) {
                        ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, deviceName);
                    }
                    return;
                }
                // Dual-camera mode here dereferences both slots, so it relies on both being
                // filled.
                if (((USBCameraService) holder.service).isDualCamera()) {
                    Size primarySize = USBCameraService.getPrimaryCamera((USBCameraService) holder.service).getPreviewSize();
                    Size secondarySize = USBCameraService.getSecondaryCamera((USBCameraService) holder.service).getPreviewSize();
                    // If either camera reports no preview size, the code falls through to stopping
                    // and releasing both cameras.
                    if (primarySize != null) {
                        int primaryHeight = primarySize.height;
                        int primaryWidth = primarySize.width;
                        if (secondarySize != null) {
                            int secondaryHeight = secondarySize.height;
                            int secondaryWidth = secondarySize.width;
                            // computeCommonSizes fills frameList with sizes both cameras support;
                            // an empty list means none are shared.
                            USBCameraService.computeCommonSizes((USBCameraService) holder.service);
                            // With no common size, the camera already at the current preview size
                            // keeps it; the other camera is closed and the user is told no common size
                            // exists.
                            if (((USBCameraService) holder.service).frameList.isEmpty()) {
                                // The camera already matching the service preview size stays and
                                // the other is stopped; if neither matches, none is stopped, but
                                // the toast is still shown and run() returns.
                                if (primaryWidth == USBCameraService.getPreviewWidth((USBCameraService) holder.service)
                                        && primaryHeight == USBCameraService.getPreviewHeight((USBCameraService) holder.service)) {
                                    USBCameraService.stopCameraTwoOf((USBCameraService) holder.service);
                                } else if (secondaryWidth == USBCameraService.getPreviewWidth((USBCameraService) holder.service)
                                        && secondaryHeight == USBCameraService.getPreviewHeight((USBCameraService) holder.service)) {
                                    USBCameraService.stopCameraOneOf((USBCameraService) holder.service);
                                }
                                ((USBCameraService) holder.service).scheduleFrameUpdate();
                                ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, ((USBCameraService) holder.service).getString(R.string.common_size_no_found));
                                return;
                            }
                            // In split mode the last entry of frameList sets the preview width,
                            // height and frame interval.
                            if (((USBCameraService) holder.service).canUseSplitMode()) {
                                Size largestSize = (Size) ((USBCameraService) holder.service).frameList.get(((USBCameraService) holder.service).frameList.size() - 1);
                                USBCameraService.setPreviewWidth((USBCameraService) holder.service, largestSize.width);
                                USBCameraService.setPreviewHeight((USBCameraService) holder.service, largestSize.height);
                                ((USBCameraService) holder.service).frameInterval = largestSize.frameInterval;
                            }
                            // A saved resolution then overrides width and height only; the frame
                            // interval from split mode stays.
                            Size savedSize = ((USBCameraService) holder.service).getSavedResolution();
                            if (savedSize != null) {
                                USBCameraService.setPreviewWidth((USBCameraService) holder.service, savedSize.width);
                                USBCameraService.setPreviewHeight((USBCameraService) holder.service, savedSize.height);
                            }
                            boolean audioChanged;
                            if (((USBCameraService) holder.service).hasAudioInput()) {
                                ((USBCameraService) holder.service).loadAudioSettings();
                                // Values still zero after loadAudioSettings, as reset near the
                                // start of the UVC path, are replaced by the first common audio
                                // format when one exists.
                                if (((USBCameraService) holder.service).sampleRate == 0 || ((USBCameraService) holder.service).channelCount2 == 0) {
                                    ArrayList configs = ((USBCameraService) holder.service).getCommonAudioFormats();
                                    if (!configs.isEmpty()) {
                                        ((USBCameraService) holder.service).sampleRate = ((AudioConfig) configs.get(0)).sampleRate;
                                        ((USBCameraService) holder.service).channelCount2 = ((AudioConfig) configs.get(0)).channelCount;
                                    }
                                }
                                USBCameraService.applyAudioConfig((USBCameraService) holder.service);
                                // Example: sampleRate 48000 against a getSampleRate of 44100 gives
                                // audioChanged true, forcing the restart branch even when both
                                // sizes already match.
                                audioChanged = ((USBCameraService) holder.service).sampleRate != USBCameraService.getSampleRate((USBCameraService) holder.service)
                                        || ((USBCameraService) holder.service).channelCount2 != USBCameraService.getChannelCount((USBCameraService) holder.service);
                            } else {
                                audioChanged = false;
                            }
                            // Only when both cameras already run at the preview size and audio is
                            // unchanged is the combined preview started directly.
                            if (primaryWidth == USBCameraService.getPreviewWidth((USBCameraService) holder.service)
                                    && primaryHeight == USBCameraService.getPreviewHeight((USBCameraService) holder.service)
                                    && secondaryWidth == USBCameraService.getPreviewWidth((USBCameraService) holder.service)
                                    && secondaryHeight == USBCameraService.getPreviewHeight((USBCameraService) holder.service) && !audioChanged) {
                                // A failed combined start is reported as an MJPEG requirement, yet
                                // run() still sets the combined name, shares the context and
                                // queues task 4.
                                if (!USBCameraService.startCombinedPreview(camera, (USBCameraService) holder.service)) {
                                    String message = new StringBuilder().append(deviceName).append(":")
                                            .append(((USBCameraService) holder.service).getString(R.string.mjpeg_required))
                                            .toString();
                                    USBCameraService.reportError((USBCameraService) holder.service, message);
                                    ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, message);
                                }
                            } else {
                                // Restarts both cameras at the chosen size, mode and selected
                                // frame rate; if a slot is empty afterwards, both cameras are
                                // stopped and released.
                                int width = USBCameraService.getPreviewWidth((USBCameraService) holder.service);
                                int height = USBCameraService.getPreviewHeight((USBCameraService) holder.service);
                                USBCameraService.restartWithSize((USBCameraService) holder.service, width, height, ((USBCameraService) holder.service).cameraMode, USBCameraService.getSelectedFrameRate((USBCameraService) holder.service));
                                if (USBCameraService.getPrimaryCamera((USBCameraService) holder.service) == null
                                        || USBCameraService.getSecondaryCamera((USBCameraService) holder.service) == null) {
                                    ((USBCameraService) holder.service).stopCameras();
                                    ((USBCameraService) holder.service).releaseCameras();
                                    return;
                                }
                            }
                            // Example: primary name "A" and secondary name "B" give the combined
                            // name "A & B".
                            USBCameraService.setCombinedName((USBCameraService) holder.service,
                                    USBCameraService.getPrimaryName((USBCameraService) holder.service) + " & "
                                    + USBCameraService.getSecondaryName((USBCameraService) holder.service));
                            // The secondary camera takes the primary camera's sharedContext before
                            // the service task 4 runs.
                            USBCameraService.getSecondaryCamera((USBCameraService) holder.service)
                                    .setSharedContext(USBCameraService.getPrimaryCamera((USBCameraService) holder.service).sharedContext);
                            ((USBCameraService) holder.service).executeTask(new CameraServiceTask((USBCameraService) holder.service, 4));
                            ((USBCameraService) holder.service).sendStatusBroadcast(35, -1);
                            return;
                        }
                    }
                    ((USBCameraService) holder.service).stopCameras();
                    ((USBCameraService) holder.service).releaseCameras();
                    return;
                }
                // Single-camera outcome: permission is requested for each other attached device
                // that is supported, not special, not already open, and only when allowOthers is
                // true.
                boolean requested = false;
                ArrayList arrayList = USBCameraService.getStateListener((USBCameraService) holder.service).getDeviceList();
                int count = arrayList.size();
                for (int i = 0; i < count; i++) {
                    UsbDevice other = (UsbDevice) arrayList.get(i);
                    // Each slot check passes when that slot is empty or holds a different device,
                    // so an open camera is never asked for again.
                    if ((USBCameraService.getPrimaryCamera((USBCameraService) holder.service) == null || !other.equals(USBCameraService.getPrimaryCamera((USBCameraService) holder.service).getDevice())) && (USBCameraService.getSecondaryCamera((USBCameraService) holder.service) == null || !other.equals(USBCameraService.getSecondaryCamera((USBCameraService) holder.service).getDevice())) && USBCameraService.isSupportedDevice(other) && !USBCameraService.isSpecialDevice(other) && allowOthers) {
                        USBCameraService.getStateListener((USBCameraService) holder.service).requestPermission(other);
                        requested = true;
                    }
                }
                // With no request sent, service task 4 is queued and status 35 broadcast; when a
                // request was sent, run() ends without either.
                if (!requested) {
                    ((USBCameraService) holder.service).executeTask(new CameraServiceTask((USBCameraService) holder.service, 4));
                    ((USBCameraService) holder.service).sendStatusBroadcast(35, -1);
                    return;
                }
            } else if (!((USBCameraService) holder.service).hasCamera()) {
                ((USBCameraService) holder.service).usbDeviceRefMix = new WeakReference<>(device);
                try {
                    ((USBCameraService) holder.service).superCamera = new SuperCamera((USBCameraService) holder.service);
                    USBCameraService.getSuperCamera((USBCameraService) holder.service).open(profile);
                } catch (Exception e5) {
                    // Failure handling mirrors the UVC path, with superCamera cleared in each
                    // outcome of close before reporting.
                    String deviceName;
                    try {
                        USBCameraService.getSuperCamera((USBCameraService) holder.service).close();
                    } catch (Exception e6) {
                        ((USBCameraService) holder.service).superCamera = null;
                        deviceName = e5.getMessage() + "\n" + ((USBCameraService) holder.service).getString(R.string.please_replug_the_device);
                        USBCameraService.broadcastMessage((USBCameraService) holder.service, deviceName, null);
                        if (!USBCameraService.isActive((USBCameraService) holder.service)) {
                            ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, deviceName);
                        }
                        return;
                    } catch (Throwable th2) {
                        ((USBCameraService) holder.service).superCamera = null;
                        deviceName = e5.getMessage() + "\n" + ((USBCameraService) holder.service).getString(R.string.please_replug_the_device);
                        USBCameraService.broadcastMessage((USBCameraService) holder.service, deviceName, null);
                        if (!USBCameraService.isActive((USBCameraService) holder.service)) {
                            ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, deviceName);
                        }
                        throw th2;
                    }
                    ((USBCameraService) holder.service).superCamera = null;
                    deviceName = e5.getMessage() + "\n" + ((USBCameraService) holder.service).getString(R.string.please_replug_the_device);
                    USBCameraService.broadcastMessage((USBCameraService) holder.service, deviceName, null);
                    if (!USBCameraService.isActive((USBCameraService) holder.service)) {
                        ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, deviceName);
                    }
                    return;
                }
                // Preview size comes from the SuperCamera itself and the mode is set to
                // FORMAT_DEFAULT, skipping saved resolutions.
                USBCameraService.setPreviewWidth((USBCameraService) holder.service, USBCameraService.getSuperCamera((USBCameraService) holder.service).getWidth());
                USBCameraService.setPreviewHeight((USBCameraService) holder.service, USBCameraService.getSuperCamera((USBCameraService) holder.service).getHeight());
                ((USBCameraService) holder.service).cameraMode = UVCCamera.FORMAT_DEFAULT;
                USBCameraService.getSuperCamera((USBCameraService) holder.service).setFrameCallback(((USBCameraService) holder.service).primaryFrameCallback);
                USBCameraService.getSuperCamera((USBCameraService) holder.service).startPreview();
                ((USBCameraService) holder.service).loadFrameSettings();
                ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, UVCCamera.getFormatName(((USBCameraService) holder.service).cameraMode) + " " + USBCameraService.getPreviewWidth((USBCameraService) holder.service) + "x" + USBCameraService.getPreviewHeight((USBCameraService) holder.service));
                if (withAudio) {
                    UsbDevice savedDevice = (UsbDevice) AppUtils.deref(((USBCameraService) holder.service).lastWeakRef);
                    // Here the saved device is opened only when permission is already held.
                    if (savedDevice != null && USBCameraService.getStateListener((USBCameraService) holder.service).hasPermission(savedDevice)) {
                        USBCameraService.openAudio((USBCameraService) holder.service, USBCameraService.getStateListener((USBCameraService) holder.service).openDevice(savedDevice), true);
                    }
                    if (useSavedDevices && USBCameraService.getUsbAudio((USBCameraService) holder.service) == null) {
                        // Each matching device is tried in turn; the loop stops after requesting a
                        // missing permission or once an audio source opens.
                        ArrayList arrayList = USBCameraService.findMatchingDevices((USBCameraService) holder.service, device);
                        int count = arrayList.size();
                        for (int i = 0; i < count; i++) {
                            UsbDevice mixDevice = (UsbDevice) arrayList.get(i);
                            if (!USBCameraService.getStateListener((USBCameraService) holder.service).hasPermission(mixDevice)) {
                                USBCameraService.getStateListener((USBCameraService) holder.service).requestPermission(mixDevice);
                                break;
                            }
                            USBCameraService.openAudio((USBCameraService) holder.service, USBCameraService.getStateListener((USBCameraService) holder.service).openDevice(mixDevice), true);
                            if (USBCameraService.getUsbAudio((USBCameraService) holder.service) != null) {
                                break;
                            }
                        }
                    }
                    if (USBCameraService.getUsbAudio((USBCameraService) holder.service) != null) {
                        ((USBCameraService) holder.service).showToast(1, (USBCameraService) holder.service, ((USBCameraService) holder.service).getString(R.string.external_usb_audio_input) + "\n" + ((USBCameraService) holder.service).getAudioDeviceNames2());
                    }
                }
                ((USBCameraService) holder.service).executeTask(new CameraServiceTask((USBCameraService) holder.service, 4));
                return;
            }
        }
    }
}
