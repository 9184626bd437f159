package app.ui.handlers;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaFormat;

import app.codec.HwH264UvcDecoder;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;

/**
 * This holds the service and camera weakly so the decoder callback does not keep them alive.
 * Frames are dropped once the camera is gone.
 */
public final class FrameForwarder {

    public final WeakReference serviceRef;
    public final WeakReference cameraRef;
    public int frameCount = 0;

    public FrameForwarder(UVCCamera base, USBCameraService service) {
        serviceRef = new WeakReference<>(service);
        cameraRef = new WeakReference<>(base);
    }

    /**
     * Turns off the service's hardware flag when the decoder handles H.264.
     */
    public void onFormatChanged(HwH264UvcDecoder dec) {
        // Other MIME types leave the flag unchanged. Nothing happens if the service has already
        // been collected.
        if (dec.mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            final USBCameraService service = (USBCameraService) serviceRef.get();
            if (service != null) {
                service.hardwareEnabled = false;
            }
        }
    }

    /**
     * Calls flush on the camera once every 50 frames.
     *
     * @param base camera to flush
     */
    public void flushPeriodically(final UVCCamera base) {
        // The check sees the count before it is incremented, so it first passes at 49. That means
        // a flush on every 50th call, after which the count restarts at 0.
        if (frameCount++ > 48) {
            frameCount = 0;
            base.flush();
        }
    }

    /**
     * Passes the planes of a decoded frame to the camera.
     *
     * @param img        decoded frame
     * @param w          frame width
     * @param h          frame height
     * @param nTimeStamp presentation timestamp
     */
    public void onImage(Image img, int w, int h, long nTimeStamp) {
        final UVCCamera base = (UVCCamera) cameraRef.get();
        // The frame is dropped, and not counted toward a flush, once the camera has been
        // collected.
        if (base == null) {
            return;
        }

        // Only the crop's top-left is passed; width and height come from the caller, not from the
        // rect.
        final Rect rect = img.getCropRect();
        // Three planes are expected, read in Y, U, V order as for YUV_420_888. Row and pixel
        // strides go separately because chroma planes may be interleaved with a pixel stride of 2.
        Image.Plane[] planes = img.getPlanes();
        int y_stride_size = planes[0].getRowStride();
        int u_stride_size = planes[1].getRowStride();
        int v_stride_size = planes[2].getRowStride();
        int y_pixel_stride = planes[0].getPixelStride();
        int u_pixel_stride = planes[1].getPixelStride();
        int v_pixel_stride = planes[2].getPixelStride();
        base.putImage(
                planes[0].getBuffer(),
                planes[1].getBuffer(),
                planes[2].getBuffer(),
                y_stride_size,
                u_stride_size,
                v_stride_size,
                y_pixel_stride,
                u_pixel_stride,
                v_pixel_stride,
                rect.top,
                rect.left,
                w,
                h,
                nTimeStamp);
        flushPeriodically(base);
    }
}
