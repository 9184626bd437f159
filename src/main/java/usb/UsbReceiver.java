package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * CameraController's receiver of the permission answer and of attach/detach, and its device check.
 */
public final class UsbReceiver extends BroadcastReceiver implements Runnable {
    public final CameraController controller;

    public UsbReceiver(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (controller.destroyed) return;
        if (controller.actionUsbPermission.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                controller.connect(device);
            }
        } else {
            // A device that the filters leave out (a USB drive) is not tracked: its detach is
            // passed on as it comes.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) && !controller.attachedDevices.contains(device))
                controller.listener.onDetach(device);
            run();
        }
    }

    // Compares the matching devices with attachedDevices: a new device is reported to the
    // listener, a device that is gone is detached.
    @Override
    public final void run() {
        CameraController controller = this.controller;
        if (controller.destroyed) return;
        ArrayList<UsbDevice> devices = controller.getDeviceList();
        ArrayList<UsbDevice> added = new ArrayList<>();
        ArrayList<UsbDevice> gone = new ArrayList<>();
        synchronized (controller.attachedDevices) {
            for (UsbDevice device : controller.attachedDevices) {
                if (!devices.contains(device)) gone.add(device);
            }
            for (UsbDevice device : devices) {
                if (!controller.attachedDevices.contains(device)) added.add(device);
            }
            controller.attachedDevices.removeAll(gone);
            controller.attachedDevices.addAll(added);
        }
        for (UsbDevice device : gone) controller.detach(device);
        for (UsbDevice device : added) controller.listener.onAttach(controller, device);
    }
}
