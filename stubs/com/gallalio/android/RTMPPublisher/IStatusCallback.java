// Stand-in for the live-push library's publisher status callback.
package com.gallalio.android.RTMPPublisher;

import rtmp.LiveStatus;

public interface IStatusCallback {
    void onLiveConnectFailed(LiveStatus status);

    void onLiveConnected(LiveStatus status);

    void onLiveDisconnect(LiveStatus status);

    void onLivePrepareReconnect(LiveStatus status);

    void onLiveWillReconnecting(LiveStatus status);
}
