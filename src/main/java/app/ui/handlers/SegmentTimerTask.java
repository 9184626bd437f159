package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.TimerTask;

/**
 * Timer tick for recording segmentation; each run counts as one second, and the status message
 * goes out on every tick.
 */
public final class SegmentTimerTask extends TimerTask {
    public final USBCameraService service;
    public final boolean useSecondary;

    public SegmentTimerTask(USBCameraService service, boolean useSecondary) {
        this.service = service;
        this.useSecondary = useSecondary;
    }

    @Override
    public final void run() {
        USBCameraService svc = service;
        if (!svc.isPaused()) {
            // The counter does not advance while paused, so paused time never counts toward a
            // segment.
            int elapsed = svc.elapsedSeconds + 1;
            svc.elapsedSeconds = elapsed;
            // Start a new segment each time the configured segment length (in minutes) is reached
            if (elapsed > 0 && (useSecondary ? svc.segmentLengthMotion > 0 && elapsed % (svc.segmentLengthMotion * 60) == 0 : svc.segmentLengthVideo > 0 && elapsed % (svc.segmentLengthVideo * 60) == 0)) {
                // With a segment length of 5, the boundary is 300 s, so newSegmentTask runs at 300,
                // 600, 900 and so on. A length of 0 disables splitting.
                svc.runOnMainThread(svc.newSegmentTask);
            }
        }
        svc.sendStatusBroadcast(23, -1);
    }
}
