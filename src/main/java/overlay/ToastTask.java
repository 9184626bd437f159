package overlay;

import android.content.Context;

import com.gallalio.android.usbdualcamera.USBCameraService;

import util.ToastHelper;

/**
 * Shows a toast when run. The service posts it to the main thread from other threads.
 */
public final class ToastTask implements Runnable {
    public final Context context;
    public final String message;
    public final int length;

    public ToastTask(USBCameraService service, Context context, String message, int length) {
        this.context = context;
        this.message = message;
        this.length = length;
    }

    @Override
    public final void run() {
        ToastHelper.show(length, context, message);
    }
}
