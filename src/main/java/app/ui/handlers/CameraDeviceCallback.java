/*
 * Glues Camera2 device state changes to the service. The service object's fields are the only
 * shared state, and every callback both writes them and notifies `cameraLock`. When the device
 * opens, it builds a YUV `ImageReader` and a preview capture request. That request targets the
 * TextureView surface, when one exists, and the reader surface. It then asks for a capture
 * session, whose `CaptureSessionCallback` starts the repeating request. Disconnect, error and
 * close each drop the session, the builder and the device reference, then wake any waiter.
 */
package app.ui.handlers;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.ArrayList;
import java.util.Locale;

public final class CameraDeviceCallback extends CameraDevice.StateCallback {
    public final USBCameraService service;

    public CameraDeviceCallback(USBCameraService service) {
        this.service = service;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        USBCameraService s = service;
        s.cameraDevice = camera;
        // The waiter is woken as soon as `cameraDevice` is set, before any session exists, so a
        // woken thread can see a non-null device while `captureRequestBuilder` is still null.
        synchronized (s.cameraLock) { s.cameraLock.notify(); }
        if (s.cameraDevice != null) {
            // The builder and the reader left from an earlier open are discarded first, so their
            // surfaces are not reused. The old reader is closed before it is replaced.
            s.captureRequestBuilder = null;
            if (s.imageReader != null) { s.imageReader.close(); s.imageReader = null; }

            if (!TextUtils.isEmpty(s.cameraId) && s.handlerThread != null) {
                // The reader matches `camera2Width` by `camera2Height` in YUV_420_888 and holds at
                // most 2 images at once. The listener runs on `cameraHandler` and must close each
                // image, or the reader stops delivering frames.
                s.imageReader = ImageReader.newInstance(s.camera2Width, s.camera2Height, ImageFormat.YUV_420_888, 2);
                s.imageReader.setOnImageAvailableListener(s.imageListener, s.cameraHandler);
                Surface encoderSurface = s.imageReader.getSurface();

                // The entry gives two ids. FPS ranges come from `cameraId` and lens facing from
                // `primaryId`. A null entry throws inside the try, which skips session creation.
                CameraEntry cameraEntry = s.findDeviceByName(s.cameraId);
                try {
                    CameraCharacteristics characteristics = s.cameraManager.getCameraCharacteristics(cameraEntry.cameraId);
                    CameraCharacteristics primaryCharacteristics = s.cameraManager.getCameraCharacteristics(cameraEntry.primaryId);
                    Integer lensFacing = primaryCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // mirrored is true only for a front-facing primary; a missing LENS_FACING
                    // counts as not front.
                    s.mirrored = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;

                    s.captureRequestBuilder = s.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    ArrayList<Surface> surfaces = new ArrayList<>();

                    TextureView previewView = (TextureView) AppUtils.deref(s.previewViewRef);
                    if (previewView != null) {
                        SurfaceTexture texture = previewView.getSurfaceTexture();
                        if (texture != null) {
                            // The preview buffer gets the same size as the reader, so both outputs
                            // carry frames of equal dimensions.
                            texture.setDefaultBufferSize(s.camera2Width, s.camera2Height);
                            s.previewSurface = new Surface(texture);
                            s.captureRequestBuilder.addTarget(s.previewSurface);
                            surfaces.add(s.previewSurface);
                        }
                    }

                    // The reader surface is always an output, even with no preview view, so the
                    // session never has an empty surface list.
                    surfaces.add(encoderSurface);
                    s.captureRequestBuilder.addTarget(encoderSurface);

                    // The last advertised range is chosen as the device lists it. For example,
                    // with [15,15], [7,30] and [30,30], the request gets [30,30]. If no ranges are
                    // listed, the template default stays.
                    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    if (fpsRanges != null && fpsRanges.length > 0) {
                        s.captureRequestBuilder.set(
                                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                fpsRanges[fpsRanges.length - 1]
                        );
                    }

                    // A null handler makes the session callbacks run on the calling thread's
                    // looper.
                    s.cameraDevice.createCaptureSession(
                            surfaces,
                            new CaptureSessionCallback(s),
                            null
                    );
                } catch (Exception e) {
                    // On failure the device stays open with no session, and the status broadcast
                    // below is still sent.
                    e.printStackTrace();
                }
            }
        }
        // Sent on every open, whether or not session setup succeeded.
        s.sendStatusBroadcast(27, -1);
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        USBCameraService s = service;
        // The session is closed before the device so no repeating request targets a closing
        // device.
        if (s.captureSession != null) { s.captureSession.close(); s.captureSession = null; }
        camera.close();
        s.captureRequestBuilder = null;
        s.cameraDevice = null;
        synchronized (s.cameraLock) { s.cameraLock.notify(); }
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        USBCameraService s = service;
        if (s.captureSession != null) { s.captureSession.close(); s.captureSession = null; }
        camera.close();
        s.captureRequestBuilder = null;
        s.cameraDevice = null;
        synchronized (s.cameraLock) { s.cameraLock.notify(); }
        // A disabled camera is not reported to the user
        if (error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED) return;
        // `Locale.US` keeps the error number in ASCII digits on any device locale.
        s.showToast(Toast.LENGTH_LONG, s, String.format(Locale.US, "Camera Error #%d", error));
    }

    @Override
    public void onClosed(CameraDevice camera) {
        USBCameraService s = service;
        // `camera.close()` is not called here, because this callback reports a device that has
        // already closed.
        if (s.captureSession != null) { s.captureSession.close(); s.captureSession = null; }
        s.captureRequestBuilder = null;
        s.cameraDevice = null;
        synchronized (s.cameraLock) { s.cameraLock.notify(); }
    }
}
