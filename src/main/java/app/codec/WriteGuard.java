/*
 * Counts users of an AVWriter's output and finishes the recording when the count drops to zero.
 * Each release that reaches zero or below closes the descriptor. For apps targeting API 29 or
 * later it also clears the document's is_pending column. It then logs and runs the writer's finish
 * callback once before clearing it.
 */
package app.codec;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.IOException;

import app.ui.handlers.AppUtils;
import app.ui.handlers.CameraRequest;
import androidx.documentfile.provider.DocumentFile;

public final class WriteGuard {
    /**
     * Changed only inside synchronized blocks; volatile makes plain reads see the latest value.
     */
    public volatile int refCount;
    public final AVWriter writer;

    public WriteGuard(AVWriter writer) {
        this.refCount = 0;
        this.writer = writer;
    }

    public final void acquire() {
        synchronized (this) {
            this.refCount++;
        }
    }

    public final void release() {
        synchronized (this) {
            this.refCount--;
            // The count check runs under the lock, while the cleanup below runs outside it.
            if (this.refCount > 0) {
                return;
            }
        }
        // The last encoder has stopped: close the output and publish it
        ParcelFileDescriptor descriptor = this.writer.descriptor;
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            // Cleared so that a later release reaching zero finds nothing to close again.
            this.writer.descriptor = null;
        }
        try {
            Context context = (Context) this.writer.contextRef.get();
            // Targets of API 29 (Android 10) or later get the document's is_pending column set to
            // 0. Any failure in this update is only logged.
            if (context != null && context.getApplicationInfo().targetSdkVersion >= 29) {
                ContentValues values = new ContentValues();
                values.put("is_pending", 0);
                context.getContentResolver().update(this.writer.config.getUri(), values, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("AVWriter", "all encoder stopped");
        CameraRequest finishCallback = this.writer.finishCallback;
        if (finishCallback != null) {
            // Both branches do the same steps. The file goes to handleRecordedFile when the
            // request is enabled, passed as its third argument, or when the service uploads manual
            // recordings. A media-scanner broadcast follows when a document is named.
            switch (finishCallback.type) {
                case 0:
                    DocumentFile config = finishCallback.config;
                    USBCameraService service = finishCallback.service;
                    boolean motion = finishCallback.enabled;
                    if (motion || service.uploadManualRecordings) {
                        AppUtils.handleRecordedFile(service, config, motion);
                    }
                    SparseArray sparseArray = AppUtils.sparseArray;
                    if (config == null) {
                        break;
                    }
                    service.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", config.getUri()));
                    break;
                default:
                    DocumentFile config2 = finishCallback.config;
                    USBCameraService service2 = finishCallback.service;
                    boolean enabled = finishCallback.enabled;
                    if (enabled || service2.uploadManualRecordings) {
                        AppUtils.handleRecordedFile(service2, config2, enabled);
                    }
                    SparseArray sparseArray2 = AppUtils.sparseArray;
                    if (config2 == null) {
                        break;
                    }
                    service2.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", config2.getUri()));
                    break;
            }
            // Cleared so the callback runs only once for each stop.
            this.writer.finishCallback = null;
        }
    }
}
