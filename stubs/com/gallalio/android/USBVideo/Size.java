// Stand-in for the USBVideo library's frame-size descriptor of a UVC camera.
package com.gallalio.android.USBVideo;

public final class Size {
    public int type;
    public int width;
    public int height;
    public long frameInterval;
    public long[] frameIntervals;
    public long defaultFrameInterval;
    public boolean supported;
    public boolean jpeg;

    public Size(long frameInterval, int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.frameInterval = frameInterval;
        this.frameIntervals = new long[]{frameInterval};
        this.defaultFrameInterval = frameInterval;
        this.supported = true;
        this.jpeg = type == UVCCamera.FRAME_FORMAT_MJPEG;
    }

    public Size(Size other) {
        this.type = other.type;
        this.width = other.width;
        this.height = other.height;
        this.frameInterval = other.frameInterval;
        this.frameIntervals = other.frameIntervals != null ? other.frameIntervals.clone() : null;
        this.defaultFrameInterval = other.defaultFrameInterval;
        this.supported = other.supported;
        this.jpeg = other.jpeg;
    }
}
