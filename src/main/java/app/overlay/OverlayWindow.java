package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * A 1x1 invisible overlay window that keeps the app visible, so the phone camera may be opened
 * while no activity shows a preview. shown is set even without the overlay permission.
 */
public final class OverlayWindow implements Runnable {
    public final USBCameraService service;
    public boolean shown;

    public OverlayWindow(USBCameraService service) {
        this.service = service;
    }

    public final void show() {
        shown = true;
        new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public final void run() {
        if (Settings.canDrawOverlays(service)) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(new View(service), params);
        }
    }
}
