/*
 * Checks recording end to end under Robolectric: a simulated USB camera with its own audio, the
 * fake media store from Media.install and, in the upload tests, an in-process fake FTP server.
 * Recordings are "video" rows under FOLDER, with is_pending 1 while written and 0 once finished.
 * startWithCamera starts the service and waits for the camera and audio. recordOnce toggles
 * recording on, waits for more encoded frames, toggles it off and waits for the row to finish. The
 * upload tests call startFtpServer, which also commits the upload settings, before starting the
 * service. tearDown destroys the service, waits for its executor and devices, and stops the
 * server.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.usbdualcamerapro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.QuitCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import testsupport.Host;
import testsupport.Media;

/** Recording to MP4, snapshots, loop recording's segments and pruning, the FTP upload of finished recordings. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String FOLDER = "DCIM/USBDualCamera/";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.context());
    private Media.MediaStore store;
    private List<Integer> statuses;
    private ServiceController<USBCameraService> controller;
    private USBCameraService service;
    private FakeFtpServer ftp;
    /**
     * Atomic, because the server's QUIT handler increments it while the test thread polls it.
     */
    private final AtomicInteger ftpSessionsEnded = new AtomicInteger();

    @Before
    public void setUp() {
        store = Media.install();
        // The app's own setting for encoders fed through their input buffers, as the host has no GL.
        prefs.edit().putBoolean("hw_use_legacy_api", true).commit();
        // The list the service's status reports are added to; tests check it for status numbers.
        statuses = Host.statuses();
    }

    // The system stops the service, so no camera, audio or recording of this test runs on into the next.
    @After
    public void tearDown() {
        // Null when a test ended before startWithCamera ran.
        if (controller != null) {
            controller.destroy();
            try {
                // Gives work queued on the service's executor up to 5 s to finish after destroy;
                // an interruption is ignored.
                service.executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            Host.waitFor(() -> service.primaryCamera == null && service.usbAudio == null, 5000);
        }
        if (ftp != null) ftp.stop();
    }

    // The service as the system starts it, with a camera that has its own USB audio plugged in and opened.
    private void startWithCamera() {
        controller = Host.startService();
        service = controller.get();
        Host.attach(Host.camera(1), true);
        // Waits up to 10 s, as recording tests allow for slower start-up.
        assertTrue(Host.waitFor(() -> service.primaryCamera != null && service.usbAudio != null, 10000));
    }

    /**
     * Ids of the video rows under FOLDER; index order is used as creation order.
     */
    private List<Long> recordings() {
        return store.entries("video", FOLDER);
    }

    /**
     * A deleted row (null) counts as not finished.
     */
    private boolean finished(long id) {
        ContentValues row = store.row(id);
        return row != null && row.getAsInteger("is_pending") == 0;
    }

    // A recording made with the record button: started, some frames long, stopped and finished.
    private long recordOnce() {
        int before = recordings().size();
        int frames = Media.videoFrames.get();
        service.toggleMotionRecording();
        // The row is expected to exist right after the toggle, before any frame is encoded.
        assertEquals(before + 1, recordings().size());
        long id = recordings().get(before);
        // At least three more encoded frames, so the recording has content before it stops.
        assertTrue(Host.waitFor(() -> Media.videoFrames.get() > frames + 2, 10000));
        service.toggleMotionRecording();
        assertTrue(Host.waitFor(() -> finished(id), 10000));
        return id;
    }

    private void startFtpServer() throws Exception {
        ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port, read back after start() for the URL.
        ftp.setServerControlPort(0);
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // Only the root exists at first; the paths read back later are under /videos/USBCamera.
        files.add(new DirectoryEntry("/"));
        ftp.setFileSystem(files);
        ftp.addUserAccount(new UserAccount("cam", "secret", "/"));
        // The client logs out after it has told the recording's handle the result.
        ftp.setCommandHandler(CommandNames.QUIT, new QuitCommandHandler() {
            @Override
            protected void handle(Command command, Session session) {
                // Counted before the normal QUIT handling, so a test can wait until the client has
                // logged out.
                ftpSessionsEnded.incrementAndGet();
                super.handle(command, session);
            }
        });
        ftp.start();
        // Uploads manual recordings to the server's chosen port under /videos, with the account
        // created above.
        prefs.edit().putBoolean("upload_manual_recording_to_ftp_server", true)
                .putString("ftp_server_url", "ftp://127.0.0.1:" + ftp.getServerControlPort() + "/videos")
                .putString("ftp_username", "cam").putString("ftp_password", "secret").commit();
    }

    private FileEntry uploaded(long id) {
        // Looks the recording up by its display name; null when the server has no such file.
        return (FileEntry) ftp.getFileSystem().getEntry("/videos/USBCamera/" + store.row(id).getAsString("_display_name"));
    }

    @Test
    public void recordButtonWritesTheCameraAndItsUsbAudioToAnMp4ThatStopFinishesAndPublishes() {
        startWithCamera();
        service.toggleMotionRecording();
        assertTrue(service.isRecording());
        // Status 0 is reported once recording starts; clearing the list means the later status 1
        // must come from the stop.
        assertTrue(Host.waitFor(() -> statuses.contains(0), 1000));
        statuses.clear();
        assertEquals(1, recordings().size());
        long id = recordings().get(0);
        assertTrue(store.row(id).getAsString("_display_name").endsWith(".mp4"));
        // Still pending while the encoders write.
        assertEquals(1, (int) store.row(id).getAsInteger("is_pending"));
        // Whole I420 frames of the camera reach the video encoder, the camera's PCM the audio encoder.
        assertTrue(Host.waitFor(() -> Media.videoFrames.get() >= 3 && Media.audioBytes.get() > 0, 10000));
        Size size = service.primaryCamera.getPreviewSize();
        // An I420 frame has a full-size luma plane and two quarter-size chroma planes, e.g.
        // 640*480*3/2 = 460800 bytes.
        assertEquals(size.width * size.height * 3 / 2, Media.videoInputSize);

        service.toggleMotionRecording();
        assertFalse(service.isRecording());
        assertTrue(Host.waitFor(() -> finished(id) && statuses.contains(1), 10000));
        assertTrue(store.file(id).length() > 0);
        // The finished recording's content URI, which the media-scanner broadcast must carry as
        // its data.
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri("external_primary"), id);
        boolean scanned = false;
        for (Intent intent : shadowOf((Application) Host.context()).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && uri.equals(intent.getData());
        }
        assertTrue(scanned);
    }

    // A recording to the folder DCIM on the removable volume 1234-ABCD, picked in the settings before the start.
    private File recordToPickedFolder(Media.Volume volume) {
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:DCIM");
        // A persisted read and write grant on the tree makes the picked folder usable as the
        // output.
        Host.context().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs.edit().putBoolean("save_to_sdcard", true).putString("sdcard_path_uri", tree.toString()).commit();
        startWithCamera();
        service.toggleMotionRecording();
        assertTrue(service.isRecording());
        assertTrue(Host.waitFor(() -> Media.videoFrames.get() > 2, 10000));
        // The recording should be the only file in the volume's DCIM folder.
        File[] files = new File(volume.root, "DCIM").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void ejectOfTheVolumeHoldingThePickedFolderStopsTheRecordingThereAndLetsGoOfTheFolder() {
        Media.Volume volume = Media.Volume.install();
        File file = recordToPickedFolder(volume);
        // Another volume goes: nothing changes
        Host.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/5678-EF01")));
        // Runs the eject receiver's work on the main thread before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isRecording());

        Host.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/1234-ABCD")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isRecording());
        // A toast naming the folder tells the user to remove the volume safely.
        assertEquals(service.getString(R.string.safely_eject_prompt, "DCIM"), ShadowToast.getTextOfLatestToast());
        assertFalse(service.hasSafOutput());
        // The file still gets written out after the stop, so its length turns non-zero.
        assertTrue(Host.waitFor(() -> file.length() > 0, 10000));
    }

    @Test
    public void usbDriveHoldingThePickedFolderPulledOutStopsTheRecording() {
        Media.Volume volume = Media.Volume.install();
        recordToPickedFolder(volume);
        // A drive that doesn't hold the folder goes: nothing changes
        UsbDevice other = Host.device("/dev/bus/usb/003/003", 0x0781, 0x5582, "Drive", 8);
        Host.attach(other, true);
        Host.detach(other);
        // A condition that is never true just lets 300 ms pass for the detach to be handled.
        Host.waitFor(() -> false, 300);
        assertTrue(service.isRecording());

        UsbDevice drive = Host.device("/dev/bus/usb/003/002", 0x0781, 0x5581, "Drive", 8);
        Host.attach(drive, true);
        // The volume is unmounted before its drive is detached.
        volume.mounted = false;
        Host.detach(drive);
        assertTrue(Host.waitFor(() -> !service.isRecording(), 5000));
        assertFalse(service.hasSafOutput());
    }

    @Test
    public void snapshotSavesAJpegOfTheCurrentFrame() throws Exception {
        startWithCamera();
        // startRecording2(false) takes a snapshot and returns the name its image row is expected
        // to have.
        String name = service.startRecording2(false);
        assertTrue(Host.waitFor(() -> !store.entries("images", FOLDER).isEmpty(), 10000));
        long id = store.entries("images", FOLDER).get(0);
        assertEquals(name, store.row(id).getAsString("_display_name"));
        // Written once the next frame arrives: a whole JPEG ends with the EOI marker FF D9.
        assertTrue(Host.waitFor(() -> endsWithEoi(store.file(id)), 5000));
        // The decoded picture must match the camera's preview size exactly.
        BufferedImage picture = ImageIO.read(store.file(id));
        Size size = service.primaryCamera.getPreviewSize();
        assertEquals(size.width, picture.getWidth());
        assertEquals(size.height, picture.getHeight());
    }

    /**
     * A file that cannot be read counts as not yet complete.
     */
    private static boolean endsWithEoi(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return bytes.length > 2 && bytes[bytes.length - 2] == (byte) 0xFF && bytes[bytes.length - 1] == (byte) 0xD9;
        } catch (Exception e) {
            return false;
        }
    }

    // An earlier, finished recording of 6 MiB in the app's folder.
    private long oldRecording() throws Exception {
        ContentValues values = new ContentValues();
        values.put("relative_path", FOLDER);
        values.put("_display_name", "old.mp4");
        values.put("is_pending", 0);
        // A finished row (is_pending 0) in the app's folder, inserted the way the media store
        // records videos.
        long id = ContentUris.parseId(Host.context().getContentResolver().insert(MediaStore.Video.Media.getContentUri("external_primary"), values));
        try (RandomAccessFile file = new RandomAccessFile(store.file(id), "rw")) {
            // 6L << 20 is 6 * 1048576 = 6291456 bytes.
            file.setLength(6L << 20);
        }
        return id;
    }

    @Test
    public void loopRecordingPrunesTheOldestRecordingsForSpaceAndStartsTheNextSegmentAfterItsLength() throws Exception {
        // Loop recording with segments of length "1", the one-minute segment the later comment
        // refers to.
        prefs.edit().putBoolean("loop_recording", true).putString("each_segment_length_video", "1").commit();
        long[] old = {oldRecording(), oldRecording(), oldRecording()};
        // 10 MiB short of the 100 MiB that loop recording keeps free: the two oldest go, which is enough.
        Media.freeSpace(90L << 20);
        startWithCamera();
        service.toggleMotionRecording();
        // One deletion gives 90 + 6 = 96 MiB, still short of 100; two give 102 MiB, so exactly the
        // two oldest are removed.
        assertNull(store.row(old[0]));
        assertNull(store.row(old[1]));
        assertNotNull(store.row(old[2]));
        // The kept old recording plus the new segment, which is at index 1.
        assertEquals(2, recordings().size());
        long first = recordings().get(1);

        // Plenty of free space, so starting the next segment prunes nothing more.
        Media.freeSpace(1L << 30);
        // One tick of the segment timer before the end of the one-minute segment.
        service.elapsedSeconds = 59;
        // A third row appears and the first segment is finished, while the new segment is still
        // pending.
        assertTrue(Host.waitFor(() -> recordings().size() == 3 && finished(first), 5000));
        assertFalse(finished(recordings().get(2)));
        assertTrue(service.isRecording());
        assertNotNull(store.row(old[2]));
    }

    @Test
    public void recordingStopsWhenFreeSpaceRunsShort() {
        startWithCamera();
        // 70 MiB free, set after start-up and before recording begins.
        Media.freeSpace(70L << 20);
        service.toggleMotionRecording();
        long id = recordings().get(0);
        // Status 24 is reported as the recording is stopped for lack of space; the file is still
        // finished.
        assertTrue(Host.waitFor(() -> statuses.contains(24), 5000));
        assertFalse(service.isRecording());
        assertTrue(Host.waitFor(() -> finished(id), 10000));
    }

    @Test
    public void finishedRecordingIsUploadedToTheFtpServerAndDeletedWhenTheSettingsSaySo() throws Exception {
        startFtpServer();
        // Uploaded recordings are deleted locally.
        prefs.edit().putBoolean("delete_after_ftp_upload", true).commit();
        startWithCamera();
        long id = recordOnce();
        String name = store.row(id).getAsString("_display_name");
        // One session ending means the upload of the only recording is done.
        assertTrue(Host.waitFor(() -> ftpSessionsEnded.get() == 1, 10000));
        assertNull(store.row(id));
        FileEntry entry = (FileEntry) ftp.getFileSystem().getEntry("/videos/USBCamera/" + name);
        assertNotNull(entry);
        // The size the fake store noted when deleting the row equals the uploaded file's size.
        assertEquals((long) store.deletedSizes.get(id), entry.getSize());
    }

    @Test
    public void recordingIsKeptUnlessDeletingIsSetAndTheServerTookIt() throws Exception {
        startFtpServer();
        startWithCamera();
        // Uploaded, but the settings keep local files.
        long kept = recordOnce();
        // The first upload is done once its session has ended.
        assertTrue(Host.waitFor(() -> ftpSessionsEnded.get() == 1, 10000));
        assertNotNull(uploaded(kept));
        assertNotNull(store.row(kept));

        // The settings delete uploaded files, but the server refuses the file.
        prefs.edit().putBoolean("delete_after_ftp_upload", true).commit();
        ((DirectoryEntry) ftp.getFileSystem().getEntry("/videos/USBCamera")).setPermissionsFromString("r-xr-xr-x");
        long refused = recordOnce();
        // The second session ending means the refused attempt is over.
        assertTrue(Host.waitFor(() -> ftpSessionsEnded.get() == 2, 10000));
        assertNull(uploaded(refused));
        // The refused recording is kept and stays finished.
        assertTrue(finished(refused));
    }
}
