/*
 * Static helpers shared by the app's screens and service. They check and build RTMP and SRT push
 * URLs, read the active network and local interface addresses, prune old recordings, start an FTP
 * upload thread for a finished recording, turn storage URIs into display paths and open microphone
 * AudioRecords. Many of them catch their own exceptions and fall back to null, false, a default or
 * a printed stack trace instead of throwing. openStorage and prepareFile apply one deletion rule,
 * the first to MediaStore rows and the second to a document folder. createAudioRecord and
 * findAudioRecord both go through openAudioRecord, which reports the buffer size it chose through
 * a one-element array.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.documentfile.provider.DocumentFile;


import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.audio.AudioInterface;
import usbaudio.UsbAudioFormat;

public final class AppUtils {
    public static SparseArray sparseArray;

    /**
     * Returns null both when there is no reference and when its referent has already been cleared.
     */
    public static Object deref(Reference reference) {
        return reference == null ? null : reference.get();
    }

    /**
     * Surrounding spaces are trimmed before parsing, so " 42 " gives 42; null text, an empty
     * string, a non-number or a value outside int range throws inside the try and yields
     * defaultValue.
     */
    public static int parseIntOrDefault(int defaultValue, String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isRtmpUrl(String url) {
        return url != null && (url.toLowerCase(Locale.US).startsWith("rtmp://") || url.toLowerCase(Locale.US).startsWith("rtmps://"));
    }

    public static boolean isSrtUrl(String url) {
        return url != null && url.toLowerCase(Locale.US).startsWith("srt://");
    }

    public static boolean isValidUrl(String url) {
        return (isRtmpUrl(url) || isSrtUrl(url)) && !TextUtils.isEmpty(Uri.parse(url).getHost());
    }

    // RTMP: server/key. SRT: server?streamid=key&... with libsrt option names; unset options are left out.
    public static String buildUrl(LivePushUrl url) {
        String server = url.rtmpServer == null ? "" : url.rtmpServer.trim();
        if (!isSrtUrl(server)) {
            if (TextUtils.isEmpty(url.rtmpStreamKey)) {
                return server;
            }
            return server + (server.endsWith("/") ? "" : "/") + url.rtmpStreamKey.trim();
        }
        // Each option is written with a leading "&"; the code below keeps or cuts the first one,
        // depending on whether the server already has a query.
        StringBuilder query = new StringBuilder();
        // streamid and passphrase go through Uri.encode, so an "&" or "=" inside them cannot split
        // the query; mode and the numbers are appended as they are.
        if (!TextUtils.isEmpty(url.rtmpStreamKey)) query.append("&streamid=").append(Uri.encode(url.rtmpStreamKey.trim()));
        // An empty mode and "caller" are both left out; any other value, such as "listener", is
        // written.
        if (!TextUtils.isEmpty(url.srtMode) && !"caller".equals(url.srtMode)) query.append("&mode=").append(url.srtMode);
        // Numeric options of zero or below count as unset and are skipped.
        if (url.srtLatency > 0) query.append("&latency=").append(url.srtLatency);
        if (url.srtLossMaxTtl > 0) query.append("&lossmaxttl=").append(url.srtLossMaxTtl);
        if (url.srtMaxBw > 0) query.append("&maxbw=").append(url.srtMaxBw);
        if (url.srtOverheadBw > 0) query.append("&oheadbw=").append(url.srtOverheadBw);
        if (url.srtKeyLength > 0) query.append("&pbkeylen=").append(url.srtKeyLength);
        if (!TextUtils.isEmpty(url.srtPassphrase)) query.append("&passphrase=").append(Uri.encode(url.srtPassphrase));
        if (query.length() == 0 || server.contains("?")) {
            return server + query;
        }
        return server + "?" + query.substring(1);
    }

    // The entry as it stood in the older "live_push_urls" string set: its URL.
    public static String toPreferenceString(LivePushUrl url) {
        // Only the built URL is kept, so the title and the separate SRT fields do not appear in
        // this string.
        return buildUrl(url);
    }

    /**
     * Reads the default active network only; the result is null when no network is active or when
     * any step throws.
     */
    public static NetworkCapabilities getActiveCapabilities(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getNetworkCapabilities(manager.getActiveNetwork());
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities capabilities = getActiveCapabilities(context);
        // Only the active network's transports are checked, so Wi-Fi that is connected but not the
        // default network reads as false.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkCapabilities capabilities = getActiveCapabilities(context);
        // The same single-network check, made for the cellular transport.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    // The phone's own Wi-Fi hotspot is on: clients reach it at the hotspot address.
    public static boolean isHotspotEnabled(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // isWifiApEnabled is looked up by reflection on WifiManager. Any failure, such as the
            // method being absent or the hidden call being refused, reads as false.
            Method method = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            // A null result would fail to unbox; that throw is caught as well and gives false.
            return (Boolean) method.invoke(manager);
        } catch (Throwable e) {
            return false;
        }
    }

    // Key 4: IPv4 addresses, key 6: IPv6 addresses (no scope) of the interfaces that are up; both always present.
    public static SparseArray<List<String>> getInterfaceAddresses(Context context) {
        // Both lists are put in the map before the scan. Callers therefore get empty lists rather
        // than missing keys, and a failure partway through keeps the addresses already found.
        SparseArray<List<String>> addresses = new SparseArray<>();
        ArrayList<String> ipv4 = new ArrayList<>();
        ArrayList<String> ipv6 = new ArrayList<>();
        addresses.put(4, ipv4);
        addresses.put(6, ipv6);
        try {
            // getNetworkInterfaces may return null when no interfaces are found; Collections.list
            // then throws, and the catch leaves both lists empty.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Link-local addresses such as 169.254.x.x and fe80:: are skipped together
                    // with loopback.
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
                    String host = address.getHostAddress();
                    if (address instanceof Inet4Address) {
                        ipv4.add(host);
                    } else if (address instanceof Inet6Address) {
                        // A scope suffix is cut at the first '%': "2001:db8::1%wlan0" becomes
                        // "2001:db8::1".
                        ipv6.add(host.indexOf('%') < 0 ? host : host.substring(0, host.indexOf('%')));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addresses;
    }

    // Recordings go through MediaStore (DCIM/USBDualCamera) where scoped storage applies.
    public static boolean isStorageUriSupported(Context context) {
        // Both the device and the app's target must be API 29 or newer; an app targeting 28 on an
        // Android 10 device gets false.
        return Build.VERSION.SDK_INT >= 29 && context.getApplicationInfo().targetSdkVersion >= 29;
    }

    public static boolean canWriteStorage(Context context) {
        // Writing is possible either through MediaStore under the rule above, or on API 30+ when
        // all-files access has been granted.
        return isStorageUriSupported(context) || (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager());
    }

    // Loop recording in MediaStore: deletes the oldest recordings while their total is over limit
    // (0 = none) or until need bytes are freed. The newest one, being written, stays.
    public static void openStorage(Context context, long limit, long need, boolean motion) {
        ContentResolver resolver = context.getContentResolver();
        // Only the primary external volume is queried and deleted from.
        Uri collection = MediaStore.Video.Media.getContentUri("external_primary");
        ArrayList<long[]> items = new ArrayList<>();
        long total = 0;
        // relative_path is matched exactly, so the parent-folder query does not include the MD
        // files. Rows come oldest-added first, so deletion starts at the front.
        try (Cursor cursor = resolver.query(collection, new String[]{"_id", "_size"}, "relative_path=?",
                new String[]{motion ? "DCIM/USBDualCamera/MD/" : "DCIM/USBDualCamera/"}, "date_added ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                items.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
                total += cursor.getLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query returns at once and nothing is deleted.
            return;
        }
        long freed = 0;
        // The bound i < size - 1 keeps the last, newest row. Deletion stops once the total is
        // within limit and freed has reached need. With sizes 3, 3 and 3 GB, limit 5 GB and need
        // 0, the total falls to 6 and then to 3 GB, and the loop stops.
        for (int i = 0; i < items.size() - 1 && ((limit > 0 && total > limit) || freed < need); i++) {
            try {
                // Only a delete that reports a row counts toward total and freed; a row that fails
                // or throws is skipped, and the loop moves on to the next one.
                if (resolver.delete(ContentUris.withAppendedId(collection, items.get(i)[0]), null, null) > 0) {
                    total -= items.get(i)[1];
                    freed += items.get(i)[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The same for the files of a folder, oldest first.
    public static void prepareFile(DocumentFile folder, long limit, long need) {
        // A null folder leaves everything as it is.
        if (folder == null) {
            return;
        }
        ArrayList<DocumentFile> files = new ArrayList<>();
        long total = 0;
        // Only plain files are summed and deleted; subfolders and their contents are ignored.
        for (DocumentFile file : folder.listFiles()) {
            if (file.isFile()) {
                files.add(file);
                total += file.length();
            }
        }
        long freed = 0;
        // Each round finds the oldest file by lastModified with a linear scan; on a tie, the file
        // listed first is kept as oldest. At least one file always stays.
        while (files.size() > 1 && ((limit > 0 && total > limit) || freed < need)) {
            DocumentFile oldest = files.get(0);
            for (DocumentFile file : files) {
                if (file.lastModified() < oldest.lastModified()) oldest = file;
            }
            // The file leaves the list even when its delete fails, so the loop still moves on and
            // ends once one file is left.
            files.remove(oldest);
            // The size is read before deleting, because DocumentFile.length() reports 0 for a file
            // that no longer exists.
            long size = oldest.length();
            if (oldest.delete()) {
                total -= size;
                freed += size;
            }
        }
    }

    // A finished recording goes to the FTP server when its kind is set to upload there.
    public static void handleRecordedFile(Context service, DocumentFile document, boolean motion) {
        if (document == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // The flag is chosen by recording kind and passed to the task as it is; the thread is
        // started whether the flag is true or false.
        boolean enabled = prefs.getBoolean(motion ? "upload_motion_recording_to_ftp_server" : "upload_manual_recording_to_ftp_server", false);
        try {
            // The stream is opened here on the calling thread and is given to both the task and
            // the handle. If opening throws, only a stack trace is printed and no thread starts.
            InputStream input = service.getContentResolver().openInputStream(document.getUri());
            StreamHandle handle = new StreamHandle(input, prefs.getBoolean("delete_after_ftp_upload", false), document, service);
            // The FTP server, user name and password default to empty strings when they are unset.
            new Thread(new FtpUploadTask(enabled, prefs.getString("ftp_server_url", ""), prefs.getString("ftp_username", ""),
                    prefs.getString("ftp_password", ""), motion, document.getName(), input, handle), "FtpUpload").start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A file path for display, from a tree or document URI ("primary:DCIM/X" -> /storage/emulated/0/DCIM/X).
    public static String getPathFromUri(Context context, Uri uri) {
        try {
            // A document URI uses its own document id, and any other URI is read as a tree URI; a
            // URI of neither kind throws and falls back to uri.getPath().
            String id = DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
            int colon = id.indexOf(':');
            // The id is split at its first colon: "1234-ABCD:Movies" gives
            // "/storage/1234-ABCD/Movies", and an id without a colon gives the volume root alone.
            String volume = colon < 0 ? id : id.substring(0, colon);
            String path = colon < 0 ? "" : id.substring(colon + 1);
            // "primary" is matched without regard to case and maps to the external storage
            // directory.
            String root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
            return path.isEmpty() ? root : root + "/" + path;
        } catch (Exception e) {
            return uri.getPath();
        }
    }

    public static String sanitize(String name) {
        // After trimming, each of \ / : * ? " < > | and every control character becomes "_": "
        // a/b:c " gives "a_b_c", and null gives "".
        return name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * bufferSize is an out parameter whose index 0 is written only when a record is returned.
     */
    public static AudioRecord openAudioRecord(int sampleRate, int channels, int[] bufferSize) {
        // Any channel count other than 2 opens in mono.
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int size = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the rate and channel combination is
        // unsupported, which ends the attempt here.
        if (size <= 0) {
            return null;
        }
        // at least 100 ms, as the reader takes 20 ms at a time
        size = Math.max(size, sampleRate * channels * 2 / 10);
        try {
            // The CAMCORDER source is used. A record that fails to initialize is released before
            // null is returned, so its native resources are freed.
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                bufferSize[0] = size;
                return record;
            }
            record.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // The built-in microphone: 48 or 44.1 kHz, stereo if it can, 16-bit. bufferSize[0] gets the buffer size.
    public static AudioRecord createAudioRecord(int[] bufferSize) {
        // The combinations are tried in the order stereo 48 kHz, stereo 44.1 kHz, mono 48 kHz,
        // mono 44.1 kHz, and the first to initialize wins; the result is null when all four fail.
        for (int channels = 2; channels >= 1; channels--) {
            for (int sampleRate : new int[]{48000, 44100}) {
                AudioRecord record = openAudioRecord(sampleRate, channels, bufferSize);
                if (record != null) {
                    return record;
                }
            }
        }
        return null;
    }

    // A microphone AudioRecord at a rate and channel count the USB input also offers, to mix the two;
    // channels 0 takes any count. Null when none fits.
    public static AudioRecord findAudioRecord(AudioInterface[] interfaces, int channels) {
        for (AudioInterface audioInterface : interfaces) {
            if (audioInterface == null || audioInterface.formats == null) continue;
            for (UsbAudioFormat format : audioInterface.formats) {
                // Formats with more than two channels are skipped, because openAudioRecord opens
                // only mono or stereo; a nonzero channels value also requires an exact match.
                if (format == null || format.sampleRates == null || format.channelCount > 2 || (channels != 0 && format.channelCount != channels)) continue;
                for (int sampleRate : format.sampleRates) {
                    // A throwaway array is passed, so the chosen buffer size does not reach the
                    // caller. The first interface, format and rate, in array order, that opens is
                    // returned.
                    AudioRecord record = openAudioRecord(sampleRate, format.channelCount, new int[1]);
                    if (record != null) {
                        return record;
                    }
                }
            }
        }
        return null;
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves both as the clip's label and as its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    // false keeps the dialog on screen when one of its buttons is pressed; true lets it close again.
    public static void setDialogClosable(DialogInterface dialog, boolean closable) {
        try {
            // Writes Dialog's private mShowing field by reflection; if that fails, only a stack
            // trace is printed.
            Field showing = Dialog.class.getDeclaredField("mShowing");
            showing.setAccessible(true);
            showing.setBoolean(dialog, closable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The service drives USB cameras and audio: without USB host support it keeps only its notification.
    public static boolean isAvailable(Context context) {
        // Only the declared system feature is read, not whether any USB device is attached.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }
}
