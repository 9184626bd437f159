package app.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void buildsAndChecksPushUrls() {
        LivePushUrl url = new LivePushUrl();
        url.rtmpServer = "rtmp://live.example.com/app";
        url.rtmpStreamKey = "key1";
        assertEquals("rtmp://live.example.com/app/key1", AppUtils.buildUrl(url));
        assertTrue(AppUtils.isValidUrl(AppUtils.buildUrl(url)));
        url.rtmpServer = "srt://127.0.0.1:9000";
        url.srtMode = "listener";
        url.srtLatency = 120;
        url.srtKeyLength = -1;
        url.srtPassphrase = "a b";
        assertEquals("srt://127.0.0.1:9000?streamid=key1&mode=listener&latency=120&passphrase=a%20b", AppUtils.buildUrl(url));
        assertTrue(AppUtils.isSrtUrl(AppUtils.buildUrl(url)));
        assertFalse(AppUtils.isValidUrl("http://example.com/x"));
        assertEquals(-1, AppUtils.parseIntOrDefault(-1, "x"));
        assertEquals(7, AppUtils.parseIntOrDefault(0, " 7"));
        assertEquals("cam_1", AppUtils.sanitize("cam/1"));
    }

    @Test
    public void loopRecordingDeletesOldestOverLimit() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        for (int i = 0; i < 3; i++) {
            File file = new File(dir, "f" + i + ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[100]);
            }
            file.setLastModified(1000000L * (i + 1));
        }
        AppUtils.prepareFile(DocumentFile.fromFile(dir), 150, 0);
        assertFalse(new File(dir, "f0.mp4").exists());
        assertFalse(new File(dir, "f1.mp4").exists());
        assertTrue(new File(dir, "f2.mp4").exists());
    }
}
