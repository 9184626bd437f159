package storage;

import android.content.Context;
import android.net.Uri;

/**
 * A saved snapshot waiting for its media scan.
 */
public final class MediaScanEntry {
    public final Context context;
    public final Uri uri;
    public final String mimeType;

    public MediaScanEntry(Context context, Uri uri, String mimeType) {
        this.context = context;
        this.uri = uri;
        this.mimeType = mimeType;
    }
}
