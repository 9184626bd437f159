package com.gallalio.android.usbdualcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Target of the service's media-button PendingIntent. The key is passed on, with the intent's
 * extras, as the local broadcast that the service's kind-2 ServiceReceiver listens for.
 */
public final class RemoteMediaButtonReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent event = new Intent("_com.gallalio.android.usbdualcamera_ACTION_MEDIA_BUTTON_EVENT");
        event.putExtras(intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
    }
}
