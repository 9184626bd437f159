/*
 * Runs one operation on a USBCameraService, chosen by the action number given at construction. The
 * operations cover storage eject, resolution and audio reconfiguration, motion detection,
 * shutdown, output cycling and recording upkeep. Some actions queue more work on the main thread:
 * action 2 queues action 3 and action 4 queues a RefreshTask, while action 13 reposts itself on
 * mainHandler every 4.8 s. All state read or changed lives on the service.
 */
package app.ui.handlers;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;
import usb.CameraController;
import app.codec.AVWriter;

public final class CameraServiceTask implements Runnable {
    /**
     * Selects the branch in run(): 0 to 13 each have a case, and any other value reaches the
     * default branch, which rolls recording over to a new file.
     */
    public final int action;
    public final USBCameraService service;

    public CameraServiceTask(USBCameraService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        USBCameraService svc = service;
        switch (this.action) {
            case 0: {
                String label = svc.getStorageLabel();
                svc.ejectStorage();
                svc.showToast(Toast.LENGTH_LONG, svc, svc.getString(R.string.safely_eject_prompt, label));
                break;
            }
            case 1:
                // Applies the stored screen width and height as the resolution first, then resumes
                // streaming and reloads the watermark.
                svc.applyResolution(svc.screenWidth, svc.screenHeight);
                svc.resumeStreaming();
                svc.reloadWatermark();
                break;
            case 2:
                // The audio device is reopened in the chosen format only while nothing records and
                // motion detection is neither active nor pending.
                if (svc.usbAudio != null && !svc.isRecording() && !svc.motionDetection.isRunning() && !svc.motionActive) {
                    UsbDevice device = svc.usbAudio.getDevice();
                    if (device != null) {
                        USBAudio toClose = svc.usbAudio;
                        // The service field is set to null before the old capture is closed. The
                        // same UsbDevice is then reopened through cameraController for a new
                        // capture with bitResolution, sampleRate and channelCount2.
                        svc.usbAudio = null;
                        toClose.close();
                        svc.startAudioCapture(svc.cameraController.openDevice(device), svc.bitResolution, svc.sampleRate, svc.channelCount2, true);
                        // Streaming is resumed through action 3 on the main thread once the new
                        // capture has been started.
                        svc.runOnMainThread(new CameraServiceTask(svc, 3));
                    }
                }
                break;
            case 3:
                svc.resumeStreaming();
                break;
            case 4:
                if (svc.isMotionDetectionEnabled()) {
                    // Nothing is posted when motion detection is disabled; otherwise a RefreshTask
                    // with code 28 that holds this task runs on the main thread.
                    svc.runOnMainThread(new RefreshTask(28, this));
                }
                break;
            case 5:
                // Calls updateMotionDetection(false) only when detection is neither running nor
                // marked active, the same idle test action 2 uses.
                if (!svc.motionDetection.isRunning() && !svc.motionActive) {
                    svc.updateMotionDetection(false);
                }
                break;
            // Actions 6 and 7 run the same steps: capture stops first, then recording stops with
            // false passed to stopRecording.
            case 6:
                svc.stopCapture();
                svc.stopRecording(false);
                break;
            case 7:
                svc.stopCapture();
                svc.stopRecording(false);
                break;
            case 8:
                svc.closeCameraResources();
                break;
            case 9:
                MotionDetection md = svc.motionDetection;
                // motionActive is cleared in both branches. Status 16 is sent before stopping,
                // and status 15 is sent after starting.
                if (!svc.isMotionDetectionEnabled()) {
                    svc.motionActive = false;
                    svc.sendStatusBroadcast(16, -1);
                    md.stop();
                } else {
                    md.start();
                    svc.motionActive = false;
                    svc.sendStatusBroadcast(15, -1);
                }
                break;
            case 10:
                svc.stopCameraOne();
                svc.stopCameraTwo();
                // Both cameras are stopped before the controller is destroyed. A null controller
                // skips destroy, and an exception from destroy is printed and swallowed.
                try {
                    CameraController ctrl = svc.cameraController;
                    if (ctrl != null) {
                        ctrl.destroy();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                // Cycle through the video outputs 0..2
                int outputIdx = AppUtils.parseIntOrDefault(0, svc.prefs.getString("video_output", "0")) + 1;
                // Example: a stored "1" gives 2 and is kept; a stored "2" gives 3, which wraps to
                // 0, so repeated runs go 0, 1, 2, 0.
                if (outputIdx > 2) {
                    outputIdx = 0;
                }
                SharedPreferences.Editor editor = svc.prefs.edit();
                editor.putString("video_output", Integer.toString(outputIdx));
                // commit() writes synchronously, so the new value is stored before
                // loadOutputSettings runs.
                editor.commit();
                svc.loadOutputSettings();
                // Status 14 is broadcast only after the new output settings are loaded.
                svc.sendStatusBroadcast(14, -1);
                break;
            case 12:
                // The publisher is stopped first with null; the MjpegServer in recorder is then
                // stopped only if it exists and is still running.
                svc.stopPublisher(null);
                MjpegServer srv = svc.recorder;
                if (srv != null && srv.running) {
                    srv.stop();
                    break;
                }
                break;
            case 13:
                // This check reschedules itself every 4.8 s. The loop ends when isRecording() is
                // false, when space runs low, or when there is no handler.
                if (svc.isRecording()) {
                    boolean isMotionRecord = svc.motionTriggered;
                    // motionTriggered picks which loop flag applies: loopRecordingMotion for
                    // motion-started recordings, loopRecording otherwise; storage is prepared only
                    // when that flag is set.
                    if (isMotionRecord ? svc.loopRecordingMotion : svc.loopRecording) {
                        svc.prepareStorage(isMotionRecord);
                    }
                    // Size of the file being written: from the descriptor if there is one, else from the file
                    AVWriter primaryWriter = svc.primaryWriter;
                    long primarySize = 0L;
                    // A writer with no config adds 0 bytes. Otherwise getStatSize on the
                    // descriptor is tried first, and config.length() gives the size when there is
                    // no descriptor or the call throws.
                    if (primaryWriter.config != null) {
                        boolean sized = false;
                        try {
                            ParcelFileDescriptor pfd = primaryWriter.descriptor;
                            if (pfd != null) {
                                primarySize = pfd.getStatSize();
                                sized = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!sized) {
                            primarySize = primaryWriter.config.length();
                        }
                    }
                    svc.bytesWritten = primarySize;
                    AVWriter secondaryWriter = svc.secondaryWriter;
                    if (secondaryWriter != null) {
                        long secondarySize = 0L;
                        if (secondaryWriter.config != null) {
                            boolean sized = false;
                            try {
                                ParcelFileDescriptor pfd = secondaryWriter.descriptor;
                                if (pfd != null) {
                                    secondarySize = pfd.getStatSize();
                                    sized = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!sized) {
                                secondarySize = secondaryWriter.config.length();
                            }
                        }
                        // bytesWritten sums both writers, so the size limit applies to their
                        // combined size.
                        svc.bytesWritten += secondarySize;
                    }
                    svc.availableBytes = svc.getAvailableStorageBytes();
                    Log.w("SpaceChecker", "C: " + svc.bytesWritten + " S: " + svc.availableBytes);
                    // Stop below 80 MB of free space; otherwise restart the recording before the 4 GB file limit
                    if (svc.availableBytes >= 0 && svc.availableBytes < 83886080) {
                        // This branch does not repost the task, so the loop stops here after
                        // status 24 and the warning toast.
                        svc.stopRecording(svc.motionTriggered);
                        svc.sendStatusBroadcast(24, -1);
                        svc.showToast(Toast.LENGTH_LONG, svc, svc.getString(R.string.not_enough_space_warning));
                    } else {
                        // 3900000000 is about 395 MB below 4 GiB (4294967296). Example: 3.0e9 and
                        // 0.9e9 bytes sum to 3.9e9, which triggers a restart although each file
                        // alone is smaller.
                        if (svc.fourGbLimit && svc.bytesWritten >= 3900000000L) {
                            boolean motion = svc.motionTriggered;
                            if (svc.isRecording()) {
                                svc.stopRecorders(motion);
                                svc.startRecording(motion);
                            }
                        }
                        Handler h = svc.mainHandler;
                        if (h != null) {
                            h.postDelayed(this, 4800L);
                        }
                    }
                    break;
                }
                break;
            default:
                // Closes the current file and starts a new one for the same target, but only when
                // not paused and recording.
                if (!svc.isPaused()) {
                    // motionTriggered is read before stopRecorders runs, so startRecording
                    // receives the value the stopped recording had.
                    boolean motion = svc.motionTriggered;
                    if (svc.isRecording()) {
                        svc.stopRecorders(motion);
                        svc.startRecording(motion);
                    }
                    break;
                }
                break;
        }
    }
}
