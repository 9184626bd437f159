// Stand-in for the USBVideo library's raw (compressed) frame callback.
package com.gallalio.android.USBVideo;

import java.nio.ByteBuffer;

public interface IRawCallback {
    void onRaw(ByteBuffer frame, long ptsUs);
}
