package holders;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;

import app.ui.handlers.CameraOpenTask;
import app.ui.handlers.CameraStepTask;
import usb.CameraController;
import usb.StreamProfile;

/**
 * The USB monitor's listener; holds the service. A camera that attaches is asked for permission,
 * a connected camera is opened by CameraOpenTask, a connected audio input that an open camera
 * asked for starts, and a camera that goes away is closed and reported (run()).
 */
public final class CameraHolder implements Runnable {
    public final Object service;

    public CameraHolder(USBCameraService service) {
        this.service = service;
    }

    // Tells the activity that the detected or opened devices changed (status 34).
    public static void prepare(CameraHolder holder) {
        ((USBCameraService) holder.service).sendStatusBroadcast(34, -1);
    }

    public final void onAttach(CameraController controller, UsbDevice device) {
        prepare(this);
        if (USBCameraService.isSupportedDevice(device)) {
            controller.requestPermission(device);
        }
    }

    public final void onConnect(UsbDevice device, StreamProfile profile) {
        USBCameraService svc = (USBCameraService) service;
        if (USBCameraService.isSupportedDevice(device)) {
            svc.executeTask(new CameraOpenTask(this, device, profile, svc.prefs.getBoolean("preferred_usb_audio_input", true), true, true));
        } else if (svc.hasCamera() && svc.usbAudio == null) {
            svc.startAudioCapture(profile, 0, 0, 0, true);
            if (svc.usbAudio != null) {
                svc.lastWeakRef = new WeakReference<>(device);
                svc.loadMixVolumes();
            }
        }
    }

    // A camera is closed on the service's executor, then run() reports it; any other device is
    // let go at once (USB audio), and a USB drive's going lets go of the recordings folder on it.
    public final void onDetach(UsbDevice device) {
        USBCameraService svc = (USBCameraService) service;
        UVCCamera primary = svc.primaryCamera;
        UVCCamera secondary = svc.secondaryCamera;
        SuperCamera superCamera = svc.superCamera;
        if ((primary != null && device.equals(primary.getDevice())) || (superCamera != null && device.equals(superCamera.getDevice()))) {
            svc.executeTask(new CameraStepTask(this, 0));
            svc.executeTask(this);
        } else if (secondary != null && device.equals(secondary.getDevice())) {
            svc.executeTask(new CameraStepTask(this, 1));
            svc.executeTask(this);
        } else {
            svc.onUsbDeviceDetached(device);
            prepare(this);
            // A USB drive went away while the recordings go to a picked folder it held.
            boolean storage = false;
            for (int i = 0; i < device.getInterfaceCount(); i++)
                storage |= device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE;
            if (storage && svc.hasSafOutput() && !svc.isStorageTreeAccessible())
                svc.executeTask(new CameraStepTask(this, 2));
        }
    }

    // Status 22 lets the activity react to a camera that went away.
    @Override
    public final void run() {
        prepare(this);
        ((USBCameraService) service).sendStatusBroadcast(22, -1);
    }
}
