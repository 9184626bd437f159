/*
 * Pairs an input stream with the document it reads from, so the caller can close the stream and
 * optionally delete the document in one call. Deletion happens only when the caller asks for it
 * and the handle was built as deletable.
 */
package app.ui.handlers;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;

public final class StreamHandle {
    public final InputStream input;
    public final boolean deletable;
    public final DocumentFile document;
    public final Context context;

    public StreamHandle(InputStream input, boolean deletable, DocumentFile document, Context context) {
        this.input = input;
        this.deletable = deletable;
        this.document = document;
        this.context = context;
    }

    /**
     * The stream is closed before deletion, and every failure is swallowed, so close never throws.
     */
    public final void close(boolean deleteFile) {
        DocumentFile documentFile = this.document;
        InputStream inputStream = this.input;
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        if (deleteFile && this.deletable) {
            try {
                // Deletion is also requested through the content resolver by URI, and each attempt
                // runs even if the other one fails.
                documentFile.delete();
            } catch (Exception ignored) {
            }
            try {
                context.getContentResolver().delete(documentFile.getUri(), null, null);
            } catch (Exception ignored) {
            }
        }
    }
}
