/*
 * Holds one device filter, read from a usb-device XML element, and tests a UsbDevice against it.
 * parse turns each attribute into a field: an absent number becomes -1 and an absent string stays
 * null, and matches skips the check for either. matches tests the IDs, then the string fields,
 * then the class triple, first at device level and then on each interface, and returns at the
 * first interface that fits. The exclude flag is only stored here; getDeviceList decides what a
 * matching exclude filter means.
 */
package usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * One USB device filter. -1 and null match anything; the class triple matches the device's own
 * class or that of any of its interfaces. An exclude filter that matches leaves the device out.
 */
public final class DeviceFilter {
    public final int vendorId;
    public final int productId;
    public final int deviceClass;
    public final int deviceSubclass;
    public final int deviceProtocol;
    public final String manufacturerName;
    public final String productName;
    public final String serialNumber;
    public final boolean exclude;

    public DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol, String manufacturerName, String productName, String serialNumber, boolean exclude) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
        this.deviceProtocol = deviceProtocol;
        this.manufacturerName = manufacturerName;
        this.productName = productName;
        this.serialNumber = serialNumber;
        this.exclude = exclude;
    }

    // Reads the <usb-device> tag the parser stands on; numbers are decimal or 0x hex. Any other tag
    // gives null.
    public static DeviceFilter parse(Context context, XmlResourceParser parser) {
        if (!"usb-device".equals(parser.getName())) {
            // Any other element gives null, so a caller must check the result before using it.
            return null;
        }
        return new DeviceFilter(parseInt(parser, "vendor-id"), parseInt(parser, "product-id"),
                parseInt(parser, "class"), parseInt(parser, "subclass"), parseInt(parser, "protocol"),
                parser.getAttributeValue(null, "manufacturer-name"), parser.getAttributeValue(null, "product-name"),
                parser.getAttributeValue(null, "serial-number"), parser.getAttributeBooleanValue(null, "exclude", false));
    }

    public static int parseInt(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Integer.decode reads decimal, 0x or # hex, and a leading 0 as octal, so "010" gives 8. A
        // malformed value throws NumberFormatException out of parse.
        return value == null ? -1 : Integer.decode(value);
    }

    public final boolean matches(UsbDevice device) {
        // Example: vendorId 1234 with productId -1 accepts every product of vendor 1234, and any
        // other vendor is rejected here.
        if ((vendorId != -1 && device.getVendorId() != vendorId) || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        // Strings compare exactly and case-sensitively. A device that reports null for a field the
        // filter sets fails, because equals(null) is false.
        if ((manufacturerName != null && !manufacturerName.equals(device.getManufacturerName()))
                || (productName != null && !productName.equals(device.getProductName()))
                || (serialNumber != null && !serialNumber.equals(device.getSerialNumber()))) {
            return false;
        }
        // A device whose own class triple does not fit can still match through any single
        // interface.
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matchesClass(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(), usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    public final boolean matchesClass(int usbClass, int subclass, int protocol) {
        // Each part is tested on its own. Class 14 with subclass and protocol at -1 matches any
        // class-14 triple, whatever its subclass or protocol.
        return (deviceClass == -1 || usbClass == deviceClass) && (deviceSubclass == -1 || subclass == deviceSubclass)
                && (deviceProtocol == -1 || protocol == deviceProtocol);
    }
}
