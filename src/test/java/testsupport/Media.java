/*
 * Fakes for recording under Robolectric. install() registers an AVC and an AAC encoder in
 * ShadowMediaCodecList and ShadowMediaCodec, sets the free space that ShadowStatFs reports, and
 * sets up the MediaStore provider under the "media" authority. Each encoder copies as much of its
 * input as fits into its output and updates the public counters that tests read. Volume is a
 * documents provider whose document ids map to files under a temp root. MediaStore keeps rows in
 * memory with one temp file per row, and supports finding, writing, opening and deleting entries
 * by id, collection or relative path. Both providers are set up through
 * Robolectric.setupContentProvider, so onCreate runs before any call.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** What a phone has for recording that the host lacks: an AVC and an AAC encoder, the MediaStore and a removable volume. */
public final class Media {
    /** Frames the video encoder took, and the PCM bytes the audio encoder took. */
    public static final AtomicInteger videoFrames = new AtomicInteger();
    /**
     * Totals over the encoders' lifetime, reset by install() so that each test starts from zero.
     */
    public static final AtomicLong audioBytes = new AtomicLong();
    /** The size of the last frame the video encoder took. */
    public static volatile int videoInputSize;

    /** Adds the encoders (each passes its input through as its output) and registers the MediaStore. */
    public static MediaStore install() {
        // Resets the counters first, because they are static and would otherwise carry over from
        // an earlier test.
        videoFrames.set(0);
        videoInputSize = 0;
        audioBytes.set(0);
        // Width 1088 rather than 1080 in the height. The advertised format and colour formats are
        // what the app sees when it queries the codec list.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // The AAC encoder is advertised for 48000 Hz stereo, with no colour formats since it is
        // audio.
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // The input buffer holds one 1920x1088 YUV 4:2:0 frame: 1920*1088*3/2 = 3,133,440 bytes.
        // The output buffer is 4096 bytes, so copy() passes on at most 4096 bytes of a frame.
        // videoInputSize is taken before the copy, so it records the full frame size.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1088 * 3 / 2, 4096, (in, out) -> {
            // Empty input, such as an end-of-stream buffer, is not counted as a frame.
            if (in.remaining() > 0) {
                videoInputSize = in.remaining();
                videoFrames.incrementAndGet();
            }
            copy(in, out);
        }));
        // The audio input buffer holds 65536 bytes, and every byte offered is counted, including
        // any that do not fit the 4096-byte output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 4096, (in, out) -> {
            audioBytes.addAndGet(in.remaining());
            copy(in, out);
        }));
        // Starts each install with 1 GiB free; tests can call freeSpace again to simulate a full
        // disk.
        freeSpace(1L << 30);
        return Robolectric.setupContentProvider(MediaStore.class, "media");
    }

    /** The free space of the storage the recordings go to (the service measures it on the app's external files folder). */
    public static void freeSpace(long bytes) {
        // Counts are in 4096-byte blocks, with the total set to four times the free amount. For 1
        // GiB (1L << 30), free and available are 262,144 blocks and the total is 1,048,576 blocks.
        ShadowStatFs.registerStats(Host.context().getExternalFilesDir(null), (int) (4 * bytes / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /**
     * A removable volume (1234-ABCD) with a DCIM folder, as the phone's storage documents show it: documents of a
     * picked folder are found, made (call "android:createDocument") and opened; their files are in root.
     */
    public static final class Volume extends ContentProvider {
        /**
         * Temp directory holding the volume's files; a document id maps to a path under it.
         */
        public File root;
        /** False once the volume is gone: its documents are no longer found. */
        public volatile boolean mounted = true;

        public static Volume install() {
            // Registered under the authority the platform uses for storage documents, so document
            // URIs built for that authority reach this provider.
            return Robolectric.setupContentProvider(Volume.class, "com.android.externalstorage.documents");
        }

        @Override
        public boolean onCreate() {
            try {
                // Each provider instance gets a fresh temp directory, so volumes from separate
                // tests do not share files.
                root = Files.createTempDirectory("volume").toFile();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The result of mkdir is returned, so onCreate reports success only when a new, empty
            // DCIM folder is made.
            return new File(root, "DCIM").mkdir();
        }

        private File file(String id) {
            // Drops everything up to and including the first ':'. For example, "vol:DCIM/a.mp4"
            // maps to root/DCIM/a.mp4. An id with no ':' gives indexOf -1 and keeps the whole id.
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            List<String> ids = new ArrayList<>();
            String[] names = file(id).list();
            // A URI ending in "/children" lists the folder's entries as id + "/" + name. Any other
            // URI describes only the document itself. A missing folder lists nothing.
            if (!uri.getPath().endsWith("/children")) ids.add(id);
            else if (names != null) for (String name : names) ids.add(id + "/" + name);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String each : ids) {
                File file = file(each);
                // Rows appear only while mounted and the file exists, so after unmounting, every
                // query returns an empty cursor. Every file is typed video/mp4. Folders allow
                // creating children, and files allow writing and deleting. MatrixCursor skips
                // columns that are not in the projection.
                if (mounted && file.exists()) cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, each).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "video/mp4").add(Document.COLUMN_SIZE, file.length())
                        .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The new document's id is the parent's id plus "/" plus the display name. For
            // example, parent "vol:DCIM" and name "clip.mp4" give "vol:DCIM/clip.mp4".
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            boolean made;
            try {
                // Only "android:createDocument" on a mounted volume makes anything. A directory
                // MIME type makes a folder and anything else makes an empty file. An existing name
                // gives false, since mkdir and createNewFile do not replace it.
                made = mounted && "android:createDocument".equals(method) && (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file(id).mkdir() : file(id).createNewFile());
            } catch (java.io.IOException e) {
                made = false;
            }
            Bundle out = new Bundle();
            // The returned Bundle carries EXTRA_URI, a tree-based URI for the new id, only when
            // something was made; otherwise it is empty.
            if (made) out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "w" or "rw", is converted to ParcelFileDescriptor flags,
            // and the file is opened directly under root.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static void copy(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
        // Limits the input to what fits in the output, so put() cannot overflow. Both buffers
        // advance by the copied count, and any input past the new limit is dropped.
        in.limit(in.position() + Math.min(in.remaining(), out.remaining()));
        out.put(in);
    }

    /** The MediaStore as far as the app uses it: entries with a file each, found by relative path. */
    public static final class MediaStore extends ContentProvider {
        /**
         * TreeMap ordered by id. Ids only grow, so iteration, and with it entries(), runs oldest
         * first.
         */
        private final Map<Long, ContentValues> rows = new TreeMap<>();
        /** The size each deleted entry had. */
        public final Map<Long, Long> deletedSizes = new java.util.concurrent.ConcurrentHashMap<>();
        private File dir;
        private long nextId;

        @Override
        public boolean onCreate() {
            try {
                dir = Files.createTempDirectory("mediastore").toFile();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        public File file(long id) {
            return new File(dir, String.valueOf(id));
        }

        /** A copy of the entry, or null once it is deleted. */
        public synchronized ContentValues row(long id) {
            ContentValues row = rows.get(id);
            // Returns a copy, so callers cannot change the stored row.
            return row == null ? null : new ContentValues(row);
        }

        /** The entries of a collection ("video", "images") under a relative path ("DCIM/USBDualCamera/"), oldest first. */
        public synchronized List<Long> entries(String collection, String relativePath) {
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                // Both fields are compared exactly. The path must include the trailing '/' that
                // insert() adds.
                if (collection.equals(row.getValue().getAsString("collection"))
                        && relativePath.equals(row.getValue().getAsString("relative_path"))) ids.add(row.getKey());
            }
            return ids;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and are never reused, even after a delete.
            long id = ++nextId;
            ContentValues row = new ContentValues(values);
            String path = row.getAsString("relative_path");
            // Normalises the path to end in '/'. For example, "DCIM/USBDualCamera" is stored as
            // "DCIM/USBDualCamera/".
            if (path != null && !path.endsWith("/")) row.put("relative_path", path + "/");
            row.put("collection", uri.getPathSegments().get(1));
            row.put("_id", id);
            // date_added is set to the id, so sorting by it follows insertion order.
            row.put("date_added", id);
            rows.put(id, row);
            try {
                // Each row gets an empty backing file named by its id, which openFile() later
                // writes to.
                file(id).createNewFile();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                // An item URI (last segment all digits) matches its one id. Otherwise the
                // collection must match, plus an optional single "column=?" selection. For
                // example, "relative_path=?" compares the relative_path column with args[0].
                boolean match = isItem(uri) ? row.getKey() == ContentUris.parseId(uri)
                        : uri.getPathSegments().get(1).equals(row.getValue().getAsString("collection"))
                        && (selection == null || args[0].equals(row.getValue().getAsString(selection.replace("=?", ""))));
                if (!match) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // _size is read live from the backing file's length rather than stored, so it
                    // reflects what has been written. Columns that are not stored come back as
                    // null.
                    values[i] = "_size".equals(projection[i]) ? file(row.getKey()).length() : row.getValue().get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only item URIs name a row. Values are merged into the stored row, and 0 is returned
            // for an id that does not exist or has been deleted.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            long id = ContentUris.parseId(uri);
            if (!rows.containsKey(id)) return 0;
            // The size is recorded before the file is removed, so tests can see how large a
            // deleted recording was.
            deletedSizes.put(id, file(id).length());
            file(id).delete();
            rows.remove(id);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            synchronized (this) {
                // The existence check runs under the lock, and the open runs outside it.
                // Collection URIs and deleted ids raise FileNotFoundException.
                if (!isItem(uri) || !rows.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private static boolean isItem(Uri uri) {
            // True only when the last segment is all digits. For example, ".../video/media/7" is
            // an item, while ".../video/media" is not.
            return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
        }
    }
}
