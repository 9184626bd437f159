package app.ui.handlers;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;
import camera.CameraController;
import app.codec.AVWriter;

/**
 * Runs one service operation chosen by the action code. Codes 6 and 7 behave the same, and any
 * code not listed falls to the default branch.
 */
public final class CameraServiceTask implements Runnable {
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
                svc.showNotice(1, svc, svc.getString(R.string.safely_eject_prompt, label));
                break;
            }
            case 1:
                svc.applyParams(svc.primaryParams, svc.secondaryParams);
                svc.restartAudio();
                svc.refreshState();
                break;
            case 2:
                // The audio device is reopened as a camera only when isRtmpStarted is false and
                // motion detection is neither active nor pending.
                if (svc.usbAudio != null && !svc.isRtmpStarted() && !svc.motionDetection.isActive() && !svc.motionPending) {
                    UsbDevice info = svc.usbAudio.getDevice();
                    if (info != null) {
                        USBAudio toClose = svc.usbAudio;
                        // The field is cleared before close, so the service never holds the closed
                        // audio object.
                        svc.usbAudio = null;
                        toClose.close();
                        svc.openCamera(svc.cameraController.open(info), svc.previewWidth, svc.previewHeight, svc.previewFormat, true);
                        // Audio is restarted by a separately posted task (code 3), so it runs
                        // after this task has returned.
                        svc.postTask(new CameraServiceTask(svc, 3));
                    }
                }
                break;
            case 3:
                svc.restartAudio();
                break;
            case 4:
                if (svc.isMotionDetectionEnabled()) {
                    svc.postTask(new androidx.activity.i_2(28, this));
                }
                break;
            case 5:
                if (!svc.motionDetection.isActive() && !svc.motionPending) {
                    svc.updateMotionDetection(false);
                }
                break;
            case 6:
                svc.stopCapture();
                svc.stopRecording(false);
                break;
            case 7:
                svc.stopCapture();
                svc.stopRecording(false);
                break;
            case 8:
                svc.resetCameras();
                break;
            case 9:
                MotionDetection md = svc.motionDetection;
                // motionPending is cleared in both branches. Status 16 is sent before stopping,
                // and status 15 is sent after starting.
                if (!svc.isMotionDetectionEnabled()) {
                    svc.motionPending = false;
                    svc.sendStatus(16, -1);
                    md.stop();
                } else {
                    md.start();
                    svc.motionPending = false;
                    svc.sendStatus(15, -1);
                }
                break;
            case 10:
                svc.closePrimaryCamera();
                svc.closeSecondaryCamera();
                try {
                    CameraController ctrl = svc.cameraController;
                    if (ctrl != null) {
                        // A release failure is only logged; both cameras are already closed by
                        // then.
                        ctrl.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                // Cycle through the video outputs 0..2
                int outputIdx = NetworkUtils.parseIntOrDefault(0, svc.prefs.getString("video_output", "0")) + 1;
                if (outputIdx > 2) {
                    outputIdx = 0;
                }
                SharedPreferences.Editor prefs = svc.prefs.edit();
                prefs.putString("video_output", Integer.toString(outputIdx));
                // commit() writes synchronously, so the new value is stored before
                // applyVideoOutput runs.
                prefs.commit();
                svc.applyVideoOutput();
                svc.sendStatus(14, -1);
                break;
            case 12:
                svc.setDisplay(null);
                StreamServer srv = svc.streamServer;
                if (srv != null && srv.running) {
                    srv.stop();
                    break;
                }
                break;
            case 13:
                // This check reschedules itself every 4.8 s. The loop ends when isRtmpStarted is
                // false, when space runs low, or when there is no handler.
                if (svc.isRtmpStarted()) {
                    boolean forSecondary = svc.recordSecondary;
                    if (forSecondary ? svc.secondaryPeriodicUpdate : svc.primaryPeriodicUpdate) {
                        svc.runPeriodicUpdate(forSecondary);
                    }
                    // Size of the file being written: from the descriptor if there is one, else from the file
                    AVWriter primaryWriter = svc.primaryWriter;
                    long primarySize = 0L;
                    // The size stays 0 when there is no output file. If getStatSize throws, the
                    // file length is used instead.
                    if (primaryWriter.outputFile != null) {
                        boolean sized = false;
                        try {
                            ParcelFileDescriptor pfd = primaryWriter.fileDescriptor;
                            if (pfd != null) {
                                primarySize = pfd.getStatSize();
                                sized = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!sized) {
                            primarySize = primaryWriter.outputFile.length();
                        }
                    }
                    svc.recordedBytes = primarySize;
                    AVWriter htmpWriter = svc.secondaryWriter;
                    if (htmpWriter != null) {
                        long secondarySize = 0L;
                        if (htmpWriter.outputFile != null) {
                            boolean sized = false;
                            try {
                                ParcelFileDescriptor pfd = htmpWriter.fileDescriptor;
                                if (pfd != null) {
                                    secondarySize = pfd.getStatSize();
                                    sized = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!sized) {
                                secondarySize = htmpWriter.outputFile.length();
                            }
                        }
                        // recordedBytes sums both writers, so the size limit applies to their
                        // combined size.
                        svc.recordedBytes += secondarySize;
                    }
                    svc.freeSpace = svc.getFreeSpace();
                    Log.w("SpaceChecker", "C: " + svc.recordedBytes + " S: " + svc.freeSpace);
                    // Stop below 80 MB of free space; otherwise restart the recording before the 4 GB file limit
                    if (svc.freeSpace >= 0 && svc.freeSpace < 83886080) {
                        svc.stopRecording(svc.recordSecondary);
                        svc.sendStatus(24, -1);
                        svc.showNotice(1, svc, svc.getString(R.string.not_enough_space_warning));
                    } else {
                        if (svc.limitFileSize && svc.recordedBytes >= 3900000000L) {
                            boolean forSec = svc.recordSecondary;
                            if (svc.isRtmpStarted()) {
                                svc.finishRecording(forSec);
                                svc.startRecording(forSec);
                            }
                        }
                        Handler h = svc.handler;
                        if (h != null) {
                            // Rescheduling happens only on this branch, so a low-space stop ends
                            // the loop.
                            h.postDelayed(this, 4800L);
                        }
                    }
                    break;
                }
                break;
            default:
                // Closes the current file and starts a new one for the same target, but only when
                // not paused and isRtmpStarted is true.
                if (!svc.isPaused()) {
                    boolean forSec = svc.recordSecondary;
                    if (svc.isRtmpStarted()) {
                        svc.finishRecording(forSec);
                        svc.startRecording(forSec);
                    }
                    break;
                }
                break;
        }
    }
}
