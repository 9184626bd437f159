/*
 * Receives the Camera2 session state for the service. When the session is configured, it stores
 * the session on the service and starts a repeating request built from `captureRequestBuilder`. If
 * the builder was cleared in the meantime, for example by a disconnect, nothing starts. A failed
 * configuration is ignored.
 */
package app.ui.handlers;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.gallalio.android.usbdualcamera.USBCameraService;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final USBCameraService service;

    public CaptureSessionCallback(USBCameraService service) {
        this.service = service;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        USBCameraService s = service;
        try {
            CaptureRequest.Builder builder = s.captureRequestBuilder;
            if (builder != null) {
                CaptureRequest request = builder.build();
                // The session is recorded only when a request is actually started, so the teardown
                // paths close only sessions that were put to use.
                s.captureSession = session;
                session.setRepeatingRequest(request, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) { }
}
