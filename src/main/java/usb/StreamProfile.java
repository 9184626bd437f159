package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Locale;

/**
 * A USB device opened by CameraController: its device and connection. The controller owns the
 * connection and closes it when the device goes away; cameras and audio inputs only use it.
 */
public final class StreamProfile {
    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    public final String deviceName;
    public final DeviceInfo deviceInfo;

    public StreamProfile(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
        // "bus.address" of /dev/bus/usb/BBB/AAA: devices on one bus share the part before the dot.
        String[] parts = device.getDeviceName().split("/");
        this.deviceName = parts.length > 2 ? parts[parts.length - 2] + "." + parts[parts.length - 1] : device.getDeviceName();
        this.deviceInfo = new DeviceInfo(connection.getRawDescriptors(), device.getProductName());
    }

    public final void close() {
        connection.close();
    }

    /** What the device descriptor tells. */
    public static final class DeviceInfo {
        // bcdUSB as "major.minor", e.g. "2.10"; null when the descriptor can't be read.
        public final String usbVersion;
        public final String productName;

        public DeviceInfo(byte[] descriptors, String productName) {
            this.usbVersion = descriptors != null && descriptors.length > 3 ? String.format(Locale.US, "%x.%02x", descriptors[3] & 0xff, descriptors[2] & 0xff) : null;
            this.productName = productName;
        }
    }
}
