/*
 * Encodes one I420 frame to JPEG in native code and writes the bytes to one of three places,
 * checked in order. The first is the document tree when the service has SAF output. The second is
 * a MediaStore image row under DCIM/USBDualCamera when the storage URI check passes. Otherwise it
 * is a plain file in the settings output path. uri records where the picture went and is set to
 * null after a failed write.
 */
package app.ui.handlers;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.SettingsActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One queued snapshot: the next I420 frame is written as a JPEG where the service keeps its
 * recordings (the chosen tree, MediaStore, or the output folder).
 */
public final class SnapshotWriter {
    public final USBCameraService service;
    public final String fileName;
    public final boolean skipMediaScan;
    public final String mimeType = "image/jpeg";
    public Uri uri;

    public SnapshotWriter(USBCameraService service, String baseName, boolean skipMediaScan) {
        this.service = service;
        this.fileName = baseName + ".jpg";
        this.skipMediaScan = skipMediaScan;
    }

    public final boolean writeJpeg(ByteBuffer frame, int width, int height) {
        // Output capacity is two bytes per pixel, e.g. 1280x720 gives 1843200 bytes. Only the size
        // the encoder returns is copied out.
        ByteBuffer jpeg = ByteBuffer.allocateDirect(width * height * 2);
        frame.position(0);
        int size = UVCCamera.nativeI420ToJpeg(frame, jpeg, width, height, 90);
        // A size of zero or less is a failed encode. Nothing is written, and uri keeps its earlier
        // value.
        if (size <= 0) {
            return false;
        }
        byte[] bytes = new byte[size];
        jpeg.position(0);
        jpeg.get(bytes);
        OutputStream out = null;
        try {
            if (this.service.hasSafOutput()) {
                // Each branch sets uri before it opens the stream, so the catch below can clear it
                // whatever step fails.
                this.uri = DocumentFile.fromTreeUri(this.service, this.service.outputUri).createFile(this.mimeType, this.fileName).getUri();
                out = this.service.getContentResolver().openOutputStream(this.uri);
            } else if (AppUtils.isStorageUriSupported(this.service)) {
                ContentValues values = new ContentValues();
                // MediaStore columns are given by their string names: relative path, display name
                // and MIME type.
                values.put("relative_path", "DCIM/USBDualCamera");
                values.put("_display_name", this.fileName);
                values.put("mime_type", this.mimeType);
                this.uri = this.service.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                out = this.service.getContentResolver().openOutputStream(this.uri);
            } else {
                File file = new File(SettingsActivity.getOutputPath(), this.fileName);
                // The result of mkdirs is not checked. A folder that can't be made shows up as an
                // exception from FileOutputStream, which is handled below.
                file.getParentFile().mkdirs();
                this.uri = Uri.fromFile(file);
                out = new FileOutputStream(file);
            }
            out.write(bytes);
            return true;
        } catch (Exception e) {
            // On failure uri is cleared and false returned. A document or MediaStore row that was
            // already created is not removed.
            e.printStackTrace();
            this.uri = null;
            return false;
        } finally {
            // The stream is closed on every path. A failed close is ignored, so true can still be
            // returned.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
