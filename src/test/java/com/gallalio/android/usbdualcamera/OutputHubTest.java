package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.usbdualcamerapro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import testsupport.Host;

/** Issue 6, the output hub: the local server (MJPEG stream, snapshot) and the live push, with a camera attached. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutputHubTest.FlaggingMediaCodec.class)
public class OutputHubTest {
    /** The host's codec passes buffers through unflagged; a device's encoder marks its config and key frames. */
    @Implements(MediaCodec.class)
    public static class FlaggingMediaCodec extends ShadowMediaCodec {
        private int outputs;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0) {
                info.flags |= outputs++ == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            return index;
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.context());
    }

    private USBCameraService service;

    // Nothing of the hub outlives its test.
    @After
    public void stopHub() {
        if (service != null) {
            service.recorder.stop();
            service.stopPublisher(null);
        }
    }

    // The service as the system starts it, with one camera attached by the host and opened.
    private USBCameraService serviceWithCamera() {
        USBCameraService service = this.service = Host.startService().get();
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitFor(() -> service.primaryCamera != null, 10000));
        return service;
    }

    // Blocking socket reads run on another thread while the main looper keeps running.
    private static <T> T await(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        new Thread(task).start();
        assertTrue(Host.waitFor(task::isDone, 15000));
        return task.get();
    }

    private static InputStream request(Socket client, String path, String... headers) throws Exception {
        client.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n" + String.join("", headers) + "\r\n").getBytes());
        return client.getInputStream();
    }

    private static String readHeader(InputStream in) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        for (int b; !header.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
            header.write(b);
        }
        return header.toString("ISO-8859-1");
    }

    private static byte[] readBody(InputStream in, String header) throws Exception {
        int length = -1;
        for (String line : header.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        return body;
    }

    // A whole JPEG whose frame header gives the camera's size.
    private static void assertCameraJpeg(byte[] jpeg, Size size) {
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals(0xFFD9, (jpeg[jpeg.length - 2] & 0xFF) << 8 | jpeg[jpeg.length - 1] & 0xFF);
        int i = 2;
        while ((jpeg[i + 1] & 0xFF) != 0xC0 && (jpeg[i + 1] & 0xFF) != 0xC2) {
            i += 2 + ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF);
        }
        assertEquals(size.height, (jpeg[i + 5] & 0xFF) << 8 | jpeg[i + 6] & 0xFF);
        assertEquals(size.width, (jpeg[i + 7] & 0xFF) << 8 | jpeg[i + 8] & 0xFF);
    }

    @Test
    public void serverStreamsTheCameraAsMjpegAndStopClosesThePort() throws Exception {
        int port = freePort();
        prefs().edit().putString("server_port", String.valueOf(port)).commit();
        List<Integer> statuses = Host.statuses();
        USBCameraService service = serviceWithCamera();
        service.recorder.start();
        assertTrue(Host.waitFor(() -> statuses.contains(3), 5000));

        try (Socket client = new Socket("127.0.0.1", port)) {
            InputStream in = request(client, "/video");
            assertTrue(readHeader(in).contains("Content-Type: multipart/x-mixed-replace; boundary=BoundaryString"));
            for (int frame = 0; frame < 2; frame++) {
                String part = await(() -> readHeader(in));
                assertTrue(part, part.startsWith("--BoundaryString\r\nContent-type: image/jpeg"));
                assertCameraJpeg(readBody(in, part), service.primaryCamera.getPreviewSize());
                assertEquals("\r\n\r\n", new String(readBody(in, "Content-Length: 4")));
            }
        }
        // A viewer that hangs up is dropped.
        assertTrue(Host.waitFor(() -> service.recorder.httpClients.isEmpty() && service.recorder.mjpegClients.isEmpty(), 5000));

        service.recorder.stop();
        assertTrue(Host.waitFor(() -> statuses.contains(11), 5000));
        try (Socket refused = new Socket("127.0.0.1", port)) {
            throw new AssertionError("the port is still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void snapshotReturnsOneJpegOfTheCurrentFrame() throws Exception {
        int port = freePort();
        prefs().edit().putString("server_port", String.valueOf(port)).commit();
        USBCameraService service = serviceWithCamera();
        service.recorder.start();

        try (Socket client = new Socket("127.0.0.1", port)) {
            InputStream in = request(client, "/snapshot");
            String header = await(() -> readHeader(in));
            assertTrue(header, header.startsWith("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n"));
            assertCameraJpeg(readBody(in, header), service.primaryCamera.getPreviewSize());
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void serverStaysOffOnABusyPortAndAsksForTheCredentialsSet() throws Exception {
        List<Integer> statuses = Host.statuses();
        USBCameraService service = serviceWithCamera();
        try (ServerSocket busy = new ServerSocket(0)) {
            prefs().edit().putString("server_port", String.valueOf(busy.getLocalPort())).commit();
            service.recorder.start();
            assertTrue(Host.waitFor(() -> statuses.contains(11), 5000));
            assertFalse(service.recorder.running);
        }

        int port = freePort();
        prefs().edit().putString("server_port", String.valueOf(port)).putString("server_user", "me").putString("server_password", "pw").commit();
        service.recorder.start();
        try (Socket client = new Socket("127.0.0.1", port)) {
            assertTrue(await(() -> readHeader(request(client, "/video"))).startsWith("HTTP/1.1 401 Unauthorized\r\n"));
        }
        try (Socket client = new Socket("127.0.0.1", port)) {
            String auth = "Authorization: Basic " + Base64.encodeToString("me:pw".getBytes(), Base64.NO_WRAP) + "\r\n";
            InputStream in = request(client, "/video", auth);
            assertTrue(await(() -> readHeader(in)).startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(await(() -> readHeader(in)).startsWith("--BoundaryString"));
        }
    }

    // Reads the pushed packets ([int length][byte type]...) until a key frame; returns their types.
    private static List<Integer> readUntilKeyFrame(DataInputStream in) throws Exception {
        List<Integer> types = new ArrayList<>();
        while (!types.contains(3)) {
            byte[] packet = new byte[await(in::readInt)];
            in.readFully(packet);
            types.add((int) packet[0]);
        }
        return types;
    }

    private static boolean closedByPeer(InputStream in) throws Exception {
        return await(() -> {
            while (in.read() >= 0) {
            }
            return true;
        });
    }

    @Test
    public void pushSendsTheCameraAsH264UntilStoppedAndAFailedConnectIsReported() throws Exception {
        List<Integer> statuses = Host.statuses();
        USBCameraService service = serviceWithCamera();
        try (ServerSocket ingest = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String url = "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/test";
            service.startStreaming(url);
            DataInputStream in = new DataInputStream(await(ingest::accept).getInputStream());
            List<Integer> types = readUntilKeyFrame(in);
            assertTrue(types.toString(), types.contains(1));
            assertTrue(Host.waitFor(() -> statuses.containsAll(List.of(8, 7)), 5000));

            service.stopPublisher(url);
            assertTrue(Host.waitFor(() -> statuses.contains(9), 5000));
            assertTrue(closedByPeer(in));
        }

        statuses.clear();
        service.startStreaming("rtmp://127.0.0.1:" + freePort() + "/live/test");
        String failed = service.getString(R.string.rtmp_push_connect_failed);
        assertTrue(statuses + " " + ShadowToast.getTextOfLatestToast(),
                Host.waitFor(() -> statuses.contains(9) && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed), 10000));
        assertFalse(service.recorder.isPublishing());
    }

    @Test
    public void onePushEndingLeavesTheOthersLive() throws Exception {
        List<Integer> statuses = Host.statuses();
        USBCameraService service = serviceWithCamera();
        try (ServerSocket first = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); ServerSocket second = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String firstUrl = "rtmp://127.0.0.1:" + first.getLocalPort() + "/live/a";
            String secondUrl = "rtmp://127.0.0.1:" + second.getLocalPort() + "/live/b";
            service.startStreaming(firstUrl);
            service.startStreaming(secondUrl);
            DataInputStream firstIn = new DataInputStream(await(first::accept).getInputStream());
            DataInputStream secondIn = new DataInputStream(await(second::accept).getInputStream());
            readUntilKeyFrame(firstIn);

            statuses.clear();
            service.startStreaming("rtmp://127.0.0.1:" + freePort() + "/live/c");
            String failed = service.getString(R.string.rtmp_push_connect_failed);
            assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed), 10000));
            service.stopPublisher(firstUrl);
            assertTrue(Host.waitFor(() -> statuses.contains(7), 5000));
            assertFalse(statuses.contains(9));
            assertTrue(closedByPeer(firstIn));
            readUntilKeyFrame(secondIn);

            service.stopPublisher(secondUrl);
            assertTrue(Host.waitFor(() -> statuses.contains(9), 5000));
        }
    }
}
