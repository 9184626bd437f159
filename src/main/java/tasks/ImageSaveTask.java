/*
 * Gathers the Uris of saved snapshots and hands them all to one share chooser. doInBackground
 * keeps Uris that are already content Uris, sends plain files to the media scanner and counts them
 * in pending. Each scan callback adds its Uri and decrements the count, and the last callback
 * calls send. The lists and the count are guarded by this object's monitor because scan callbacks
 * may arrive on another thread.
 */
package tasks;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.ArrayList;

import storage.MediaScanEntry;

/**
 * Run after snapshots when they are to be mailed: saved files are media-scanned first, then all
 * the snapshots are offered to a mail app in one send intent.
 */
public final class ImageSaveTask extends AsyncTask<MediaScanEntry, Void, Void> implements MediaScannerConnection.OnScanCompletedListener {
    public final USBCameraService service;
    public final ArrayList<Uri> uris = new ArrayList<>();
    public int pending;

    public ImageSaveTask(USBCameraService service) {
        this.service = service;
    }

    @Override
    protected final Void doInBackground(MediaScanEntry... entries) {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> mimeTypes = new ArrayList<>();
        synchronized (this) {
            for (MediaScanEntry entry : entries) {
                // A plain file gets its content Uri from the scan; the others have one already.
                if ("file".equals(entry.uri.getScheme())) {
                    paths.add(entry.uri.getPath());
                    mimeTypes.add(entry.mimeType);
                } else {
                    this.uris.add(entry.uri);
                }
            }
            // Three entries with two plain files leave one Uri here and set pending to 2.
            this.pending = paths.size();
        }
        if (paths.isEmpty()) {
            // With no files to scan no callback will come, so the intent is sent right away.
            send();
        } else {
            MediaScannerConnection.scanFile(entries[0].context, paths.toArray(new String[0]), mimeTypes.toArray(new String[0]), this);
        }
        return null;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        synchronized (this) {
            // A failed scan passes a null Uri, but it still counts toward pending, so the other
            // snapshots are still sent.
            if (uri != null) {
                this.uris.add(uri);
            }
            if (--this.pending > 0) {
                return;
            }
        }
        send();
    }

    public final void send() {
        // Nothing is offered when every scan failed and no content Uri was given.
        if (this.uris.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/jpeg");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, this.uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is required because the chooser is started from the service rather than an
        // activity.
        this.service.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
