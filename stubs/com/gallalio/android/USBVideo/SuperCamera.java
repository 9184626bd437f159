// Stand-in for the USBVideo library's dual-view camera (one USB device whose frames hold both views side by side).
package com.gallalio.android.USBVideo;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import usb.StreamProfile;

public final class SuperCamera {
    public int mode;
    public int state;
    private StreamProfile profile;
    private final FrameSource source = new FrameSource();

    public SuperCamera(Context context) {
    }

    public final synchronized void open(StreamProfile profile) {
        if (profile == null || profile.device == null) {
            throw new IllegalStateException("no USB device");
        }
        this.profile = profile;
        source.width = 2560;
        source.height = 720;
        source.format = UVCCamera.FRAME_FORMAT_MJPEG;
        source.interval = 333333L;
        state = 2;
    }

    public final UsbDevice getDevice() {
        return profile != null ? profile.device : null;
    }

    public final int getWidth() {
        return source.width;
    }

    public final int getHeight() {
        return source.height;
    }

    public final void setFrameCallback(IFrameCallback callback) {
        source.frameCallback = callback;
    }

    public final void setPreviewDisplay(Surface surface) {
        source.surface = surface;
    }

    public final void setFlip(boolean horizontal, boolean vertical) {
        source.flipH = horizontal;
        source.flipV = vertical;
    }

    public final void setRotation(int rotation) {
        mode = rotation;
    }

    public final synchronized void startPreview() {
        if (profile == null) {
            throw new IllegalStateException("camera is not open");
        }
        source.start();
        state = 1;
    }

    public final void stopPreview() {
        source.stop();
        if (state == 1) {
            state = 2;
        }
    }

    public final synchronized void close() {
        stopPreview();
        profile = null;
        state = 0;
    }
}
