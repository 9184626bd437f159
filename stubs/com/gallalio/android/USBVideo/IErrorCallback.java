// Stand-in for the USBVideo library's camera error callback.
package com.gallalio.android.USBVideo;

public interface IErrorCallback {
    void onError(int code, String message);
}
