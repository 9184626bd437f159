/*
 * A Runnable whose switch has only a default branch, so every kind casts target to
 * USBCameraService and turns active into status broadcasts.
 */
package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Kind 2 tells the activity that the local server started (status 3, then its addresses, 13) or
 * stopped (status 11).
 */
public final class ServerStateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean active;

    public ServerStateTask(int kind, Object target, boolean active) {
        this.kind = kind;
        this.target = target;
        this.active = active;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                USBCameraService service = (USBCameraService) this.target;
                // On start, 13 is sent right after 3, so receivers always see them in that order.
                service.sendStatusBroadcast(this.active ? 3 : 11, -1);
                if (this.active) {
                    service.sendStatusBroadcast(13, -1);
                }
                return;
        }
    }
}
