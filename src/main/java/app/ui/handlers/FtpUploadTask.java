/*
 * Does blocking network I/O, so it is meant to run off the main thread. It parses the URL,
 * connects on its port or 21 by default, and logs in. It then creates and enters the URL path,
 * then a `USBCamera` or `USBCamera/MD` folder beneath it, and stores the stream as `fileName` in
 * binary passive mode.
 */
package app.ui.handlers;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Uploads one stream over FTP. callback.close(true) is called after a successful store, and
 * close(false) after a disabled task, an empty or non-FTP URL, a refused login or store, or an exception.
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
            FTPClient ftpClient = new FTPClient();
            try {
                URL ftpUrl = new URL(url);
                String protocol = ftpUrl.getProtocol();
                // The scheme is matched case-insensitively. Any other scheme skips the upload and
                // reaches the `close(false)` at the end after the finally block runs.
                if (protocol.equalsIgnoreCase("ftp")) {
                    String host = ftpUrl.getHost();
                    // `URL.getPort()` is -1 when the URL names no port.
                    int port = ftpUrl.getPort() == -1 ? 21 : ftpUrl.getPort();
                    ftpClient.connect(host, port);
                    ftpClient.login(user, password);
                    // Login success is judged from the last reply code rather than from the value
                    // `login` returns.
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        String path = ftpUrl.getPath();
                        if (TextUtils.isEmpty(path)) {
                            path = "/";
                        }
                        // MKD replies are not checked, so an existing directory does not stop the
                        // upload, and CWD is sent regardless.
                        ftpClient.sendCommand("MKD", path);
                        ftpClient.sendCommand("CWD", path);

                        // The folder is relative to the URL path. For example, path `/cam` with
                        // `useMdFolder` set targets `/cam/USBCamera/MD`.
                        String dir = useMdFolder ? "USBCamera/MD" : "USBCamera";
                        ftpClient.sendCommand("MKD", dir);
                        ftpClient.sendCommand("CWD", dir);
                        ftpClient.setBufferSize(1024);
                        ftpClient.setControlEncoding("UTF-8");

                        // In passive mode the client opens the data connection. Binary type sends
                        // the bytes without line-ending conversion.
                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        if (!ftpClient.storeFile(fileName, stream)) {
                            // A refused transfer keeps the local file.
                            callback.close(false);
                            return;
                        }
                        callback.close(true);
                        Log.d("FTP", "upload successed");
                    } else {
                        callback.close(false);
                    }
                    ftpClient.logout();
                    ftpClient.disconnect();
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try { ftpClient.logout(); } catch (Exception ignored) {}
                try { ftpClient.disconnect(); } catch (Exception ignored) {}
            }
        }
        callback.close(false);
    }
}
