package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the host (a phone with USB devices plugged in) does for the tests: devices, the service, waiting. */
public final class Host {
    private static final String STATUS_EXTRA = "com.gallalio.android.usbdualcamerapro_com.gallalio.android.usbdualcamera_USBCameraService_brd_status";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A USB device with one interface of each given USB class (14 video, 1 audio, 8 mass storage). */
    public static UsbDevice device(String path, int vendorId, int productId, String product, int... interfaceClasses) {
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaceClasses.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, product, interfaceClasses[i], i % 2 + 1, 0);
            // One IN endpoint each (address bit 7 set)
            interfaces[i].setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81 + i, 1, 512, 1)});
        }
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(path, vendorId, productId, 239, 2, 1, "Maker", product, "1.0",
                new UsbConfiguration[]{config}, "SN" + productId, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + productId;
                    }
                });
    }

    public static UsbDevice camera(int n) {
        return device("/dev/bus/usb/00" + n + "/002", 0x1234, 0x5670 + n, "Test Cam", 14, 14, 1, 1);
    }

    /** Plugs the device in; permitted says whether the user has allowed the app to use it. */
    public static void attach(UsbDevice device, boolean permitted) {
        UsbManager manager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void detach(UsbDevice device) {
        UsbManager manager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Starts the service as the system does (onCreate, onStartCommand) on a phone with USB host. */
    public static ServiceController<USBCameraService> startService() {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        return Robolectric.buildService(USBCameraService.class).create().startCommand(0, 1);
    }

    /** The app's binds reach this run of the service, as the system binds them. */
    public static void bind(USBCameraService service) {
        Application app = (Application) context();
        Intent bind = new Intent(app, USBCameraService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, USBCameraService.class), service.onBind(bind));
    }

    /** Starts the app from the launcher, the running service bound to it as the system binds it. */
    public static ActivityController<MainActivity> launch(USBCameraService service) {
        Application app = (Application) context();
        bind(service);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Collects the status codes the service broadcasts to the activity. */
    public static List<Integer> statuses() {
        List<Integer> list = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.hasExtra(STATUS_EXTRA)) {
                    list.add(intent.getIntExtra(STATUS_EXTRA, -1));
                }
            }
        }, new IntentFilter(context().getPackageName()));
        return list;
    }

    /** Collects the status codes the service broadcasts for one camera (0 first, 1 second). */
    public static List<Integer> statuses(int cameraIndex) {
        List<Integer> list = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra(STATUS_EXTRA.replace("_status", "_camera_idx"), -1) == cameraIndex) {
                    list.add(intent.getIntExtra(STATUS_EXTRA, -1));
                }
            }
        }, new IntentFilter(context().getPackageName()));
        return list;
    }

    /**
     * Like waitFor, but runs only what is due on the main looper without moving its clock on: the
     * licence check refuses at 1.5 s of that clock, so MainActivity stays open while this waits.
     */
    public static boolean waitIdle(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }
}
