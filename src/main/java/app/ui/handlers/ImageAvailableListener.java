/*
 * Takes frames from an `ImageReader` and hands them to the service. Type 0 converts each camera
 * frame into the camera source's buffer, and any other type offers the frame to the screen source.
 * A frame is used only while the service has active outputs or motion detection is running. Every
 * acquired frame is closed either way, so the reader's queue keeps draining.
 */
package app.ui.handlers;

import android.media.Image;
import android.media.ImageReader;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.concurrent.locks.ReentrantLock;

import capture.CaptureSource;

public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    public final int type;
    public final USBCameraService service;

    public ImageAvailableListener(USBCameraService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Locking on the listener serializes overlapping callbacks to this instance.
        synchronized (this) {
            switch (type) {
                case 0: {
                    // `acquireLatestImage` drops older queued frames and can return null when none
                    // is ready.
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        if (USBCameraService.hasActiveOutputs(service) || service.motionDetection.isRunning()) {
                            CaptureSource cache = service.cameraSource;
                            ReentrantLock lock = cache.lock;
                            // Skip the frame if the previous one is still being converted
                            if (lock.tryLock()) {
                                try {
                                    int width = image.getWidth();
                                    int height = image.getHeight();
                                    int rotation = cache.rotation;
                                    // Rotation 1 or 3 is passed as portrait to `prepareBuffer`,
                                    // which sizes the destination for that orientation.
                                    boolean portrait = rotation == 1 || rotation == 3;
                                    CaptureSource.convertImage(image, cache.prepareBuffer(width, height, portrait), cache.rotation);
                                } finally {
                                    lock.unlock();
                                }
                            }
                        }
                        // Closing here frees the reader slot whether or not the frame was
                        // converted or skipped.
                        image.close();
                    }
                    break;
                }
                default: {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        if (USBCameraService.hasActiveOutputs(service) || service.motionDetection.isRunning()) {
                            // The image is closed right after `offer` returns, so the screen
                            // source must read any pixel data it needs during this call.
                            service.screenSource.offer(image);
                        }
                        image.close();
                    }
                    break;
                }
            }
        }
    }
}
