// Stand-in for the USBVideo library's decoded-frame callback (I420 frames of a UVC camera).
package com.gallalio.android.USBVideo;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame, int width, int height);

    boolean onFramePreprocess(ByteBuffer frame, int width, int height, int format);

    void onFrameRateUpdated(float fps);

    void onFrameSizeChanged(int width, int height);

    void onStillFrame(ByteBuffer frame, int width, int height);
}
