package app.ui.handlers;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Uploads one stream over FTP. callback.close(true) is called after a successful store, and
 * close(false) after a disabled task, an empty or non-FTP URL, or an exception.
 */
public final class FtpUploadTask implements Runnable {
    public final boolean enabled;
    public final String url;
    public final String user;
    public final String password;
    public final boolean useMdFolder;
    public final String fileName;
    public final InputStream stream;
    public final StreamHandle callback;

    public FtpUploadTask(boolean enabled, String url, String user, String password, boolean useMdFolder, String fileName, InputStream stream, StreamHandle callback) {
        this.enabled = enabled;
        this.url = url;
        this.user = user;
        this.password = password;
        this.useMdFolder = useMdFolder;
        this.fileName = fileName;
        this.stream = stream;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (enabled && !TextUtils.isEmpty(url)) {
            n5.d_2 ftpClient = new n5.d_2();
            try {
                URL ftpUrl = new URL(url);
                String protocol = ftpUrl.getProtocol();
                // Any scheme other than ftp, in any letter case, skips the upload.
                if (protocol.equalsIgnoreCase("ftp")) {
                    String host = ftpUrl.getHost();
                    // With no explicit port, the URL uses 21.
                    int port = ftpUrl.getPort() == -1 ? 21 : ftpUrl.getPort();
                    ftpClient.a(port, host);
                    ftpClient.h(user, password);
                    if (e1.l_2.O(ftpClient.h)) {
                        String path = ftpUrl.getPath();
                        if (TextUtils.isEmpty(path)) {
                            // An empty URL path means the server root.
                            path = "/";
                        }
                        // The MKD result is not checked, so a directory that already exists does
                        // not stop the CWD.
                        ftpClient.e("MKD", path);
                        ftpClient.e("CWD", path);

                        // Uploads go to USBCamera, or to USBCamera/MD when useMdFolder is set.
                        String dir = useMdFolder ? "USBCamera/MD" : "USBCamera";
                        ftpClient.e("MKD", dir);
                        ftpClient.e("CWD", dir);
                        ftpClient.x = 1024;
                        ftpClient.k = "UTF-8";

                        ftpClient.q = 2;
                        ftpClient.t = null;
                        ftpClient.s = -1;
                        if (e1.l_2.O(ftpClient.e("TYPE", "I"))) {
                            ftpClient.u = 2;
                        }
                        ftpClient.j(stream, fileName);
                        callback.close(true);
                        Log.d("FTP", "upload successed");
                    }
                    ftpClient.i();
                    ftpClient.f();
                    // The finally block runs the same two calls again even after this return, and
                    // any exception from them is ignored.
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try { ftpClient.i(); } catch (Exception ignored) {}
                try { ftpClient.f(); } catch (Exception ignored) {}
            }
        }
        // This is reached when the task is disabled, the URL is empty, the scheme is not ftp, or
        // an exception was thrown.
        callback.close(false);
    }
}
