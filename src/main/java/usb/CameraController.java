package usb;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import holders.CameraHolder;

/**
 * The app's USB device monitor. The service fills deviceFilters and registers usbReceiver for the
 * permission, attach and detach broadcasts, then posts the first device check. Attached devices
 * that match the filters are reported to the listener; a permitted device is opened into a
 * StreamProfile and reported as connected; a device that goes away is closed and reported.
 */
public final class CameraController {
    public final WeakReference<Context> contextRef;
    public final UsbManager usbManager;
    public final CameraHolder listener;
    public final String actionUsbPermission;
    public final ArrayList<DeviceFilter> deviceFilters = new ArrayList<>();
    public final ArrayList<UsbDevice> attachedDevices = new ArrayList<>();
    public final ArrayList<UsbDevice> openedDevices = new ArrayList<>();
    // Only cleared (by the service's register step); nothing reads it.
    public final ArrayList<UsbDevice> permittedDevices = new ArrayList<>();
    public final ConcurrentHashMap<UsbDevice, StreamProfile> profiles = new ConcurrentHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    // One object receives the broadcasts and runs the device check.
    public final UsbReceiver usbReceiver;
    public final Runnable deviceCheckRunnable;
    public PendingIntent permissionIntent;
    public volatile boolean destroyed;

    public CameraController(Context context, CameraHolder listener) {
        this.contextRef = new WeakReference<>(context);
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
        this.actionUsbPermission = context.getPackageName() + ".USB_PERMISSION." + hashCode();
        this.usbReceiver = new UsbReceiver(this);
        this.deviceCheckRunnable = usbReceiver;
    }

    // The attached devices that some filter matches and no matching exclude filter leaves out.
    public final ArrayList<UsbDevice> getDeviceList() {
        ArrayList<UsbDevice> list = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            boolean match = false;
            for (DeviceFilter filter : deviceFilters) {
                if (filter.matches(device)) {
                    match = !filter.exclude;
                    if (!match) break;
                }
            }
            if (match) list.add(device);
        }
        return list;
    }

    public final boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    // A device already permitted is connected at once; otherwise the user is asked, and the answer
    // comes back to usbReceiver.
    public final void requestPermission(UsbDevice device) {
        if (hasPermission(device)) {
            connect(device);
        } else if (permissionIntent != null) {
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    // Opens the device once: later calls get the same handle until the device goes away.
    public final synchronized StreamProfile openDevice(UsbDevice device) {
        StreamProfile profile = profiles.get(device);
        if (profile == null) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                throw new SecurityException("cannot open " + device.getDeviceName());
            }
            profile = new StreamProfile(device, connection);
            profiles.put(device, profile);
            synchronized (openedDevices) {
                openedDevices.add(device);
            }
        }
        return profile;
    }

    public final void connect(UsbDevice device) {
        StreamProfile profile;
        try {
            profile = openDevice(device);
        } catch (Exception e) {
            Log.w("CameraController", "open " + device.getDeviceName(), e);
            return;
        }
        listener.onConnect(device, profile);
    }

    // The listener closes what uses the device before its connection is closed here.
    public final void detach(UsbDevice device) {
        synchronized (openedDevices) {
            openedDevices.remove(device);
        }
        StreamProfile profile = profiles.remove(device);
        listener.onDetach(device);
        if (profile != null) profile.close();
    }

    // Safe to call twice: the service's onDestroy and its last camera task both call it.
    public final synchronized void destroy() {
        destroyed = true;
        handler.removeCallbacks(deviceCheckRunnable);
        Context context = contextRef.get();
        if (context != null && permissionIntent != null) {
            context.unregisterReceiver(usbReceiver);
        }
        permissionIntent = null;
        for (StreamProfile profile : profiles.values()) profile.close();
        profiles.clear();
        synchronized (attachedDevices) {
            attachedDevices.clear();
        }
        synchronized (openedDevices) {
            openedDevices.clear();
        }
    }

    // A UVC device: video class on the device or on one of its interfaces.
    public static boolean isCamera(UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    // One entry per video control interface, i.e. per camera function of the device; the index
    // of the chosen entry is what UVCCamera.open takes as sub-device.
    public static ArrayList<String> getSubDevices(UsbDevice device) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO && usbInterface.getInterfaceSubclass() == 1) {
                String name = usbInterface.getName();
                list.add(TextUtils.isEmpty(name) ? "Camera " + (list.size() + 1) : name);
            }
        }
        return list;
    }
}
