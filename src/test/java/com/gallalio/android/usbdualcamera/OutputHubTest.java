/*
 * Tests for the service's outputs that talk to them over real loopback sockets. These are the HTTP
 * server's MJPEG, snapshot, Ogg Opus and FLV endpoints, Basic authentication, and RTMP and SRT
 * pushes to plain sockets that stand in for ingest servers. serviceWithCamera starts the service
 * with one fake camera, and each test then points the server_port preference at a free port and
 * starts the recorder or a push. Reads that can block run through await on a separate thread while
 * Host.waitFor keeps the main looper running. Statuses that Host.statuses collects confirm start,
 * stop and failure, and stopHub stops the server and every push after each test.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertArrayEquals;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import testsupport.Host;

/** The output hub: the local server (MJPEG stream, snapshot, Opus and FLV streams) and the live push, with a camera attached. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutputHubTest.FlaggingMediaCodec.class)
public class OutputHubTest {
    /** The host's codec passes buffers through unflagged; a device's encoder marks its config and key frames. */
    @Implements(MediaCodec.class)
    public static class FlaggingMediaCodec extends ShadowMediaCodec {
        /**
         * Counts dequeued outputs per codec instance, so each encoder flags its own first buffer
         * as config.
         */
        private int outputs;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // A negative index means no buffer was ready. Only real buffers get a flag and advance
            // the count.
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0) {
                // The first output gets BUFFER_FLAG_CODEC_CONFIG and every later one gets
                // KEY_FRAME, so the muxers see a config buffer and then key frames.
                info.flags |= outputs++ == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            return index;
        }
    }

    /**
     * The OS picks a free loopback port, and closing the socket frees it for the recorder to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.context());
    }

    /**
     * This holds the started service only so that stopHub can reach it. It stays null if a test
     * fails before starting one.
     */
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
        // This sets the field as well as returning the service, so the cleanup after the test
        // covers it.
        USBCameraService service = this.service = Host.startService().get();
        Host.attach(Host.camera(1), true);
        assertTrue(Host.waitFor(() -> service.primaryCamera != null, 10000));
        return service;
    }

    // Blocking socket reads run on another thread while the main looper keeps running.
    private static <T> T await(Callable<T> read) throws Exception {
        // FutureTask lets the test thread poll isDone and then get the result, or the exception
        // the read threw.
        FutureTask<T> task = new FutureTask<>(read);
        new Thread(task).start();
        assertTrue(Host.waitFor(task::isDone, 15000));
        return task.get();
    }

    private static InputStream request(Socket client, String path, String... headers) throws Exception {
        // A bare request line, any extra header lines and the blank line that ends the request.
        client.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n" + String.join("", headers) + "\r\n").getBytes());
        return client.getInputStream();
    }

    private static String readHeader(InputStream in) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Reads one byte at a time and stops right after the blank line, or at end of stream. The
        // bytes of the body that follows are left in the stream. ISO-8859-1 maps each byte to one
        // character, so a binary body can never break the match.
        for (int b; !header.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
            header.write(b);
        }
        return header.toString("ISO-8859-1");
    }

    private static byte[] readBody(InputStream in, String header) throws Exception {
        int length = -1;
        for (String line : header.split("\r\n")) {
            // "content-length:" is 15 characters, so the rest of the line is the number. The name
            // is matched case-insensitively. With no such line, length stays -1 and the allocation
            // below throws, which fails the test.
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        return body;
    }

    // A whole JPEG whose frame header gives the camera's size.
    private static void assertCameraJpeg(byte[] jpeg, Size size) {
        // Checks the JPEG start and end markers, so the body is one whole image.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals(0xFFD9, (jpeg[jpeg.length - 2] & 0xFF) << 8 | jpeg[jpeg.length - 1] & 0xFF);
        int i = 2;
        // The walk starts after the two-byte start marker. At i, the marker code sits at i+1 and
        // each segment before the frame header is skipped by 2 plus its big-endian length. For
        // example, a segment of length 16 at i=2 moves i to 20.
        while ((jpeg[i + 1] & 0xFF) != 0xC0 && (jpeg[i + 1] & 0xFF) != 0xC2) {
            i += 2 + ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF);
        }
        // Inside the frame header, after its length and precision bytes, come the height and then
        // the width.
        assertEquals(size.height, (jpeg[i + 5] & 0xFF) << 8 | jpeg[i + 6] & 0xFF);
        assertEquals(size.width, (jpeg[i + 7] & 0xFF) << 8 | jpeg[i + 8] & 0xFF);
    }

    @Test
    public void serverStreamsTheCameraAsMjpegAndStopClosesThePort() throws Exception {
        int port = freePort();
        prefs().edit().putString("server_port", String.valueOf(port)).commit();
        List<Integer> statuses = Host.statuses();
        USBCameraService service = serviceWithCamera();
        // Once the server has started, Host reports status 3.
        service.recorder.start();
        assertTrue(Host.waitFor(() -> statuses.contains(3), 5000));

        try (Socket client = new Socket("127.0.0.1", port)) {
            InputStream in = request(client, "/video");
            // The first header opens the multipart stream. Each frame then comes as its own part
            // headed by the boundary.
            assertTrue(readHeader(in).contains("Content-Type: multipart/x-mixed-replace; boundary=BoundaryString"));
            for (int frame = 0; frame < 2; frame++) {
                String part = await(() -> readHeader(in));
                assertTrue(part, part.startsWith("--BoundaryString\r\nContent-type: image/jpeg"));
                assertCameraJpeg(readBody(in, part), service.primaryCamera.getPreviewSize());
                // Each JPEG part is followed by a four-byte trailer, which is read as a fake
                // four-byte body.
                assertEquals("\r\n\r\n", new String(readBody(in, "Content-Length: 4")));
            }
        }
        // A viewer that hangs up is dropped.
        assertTrue(Host.waitFor(() -> service.recorder.httpClients.isEmpty() && service.recorder.mjpegClients.isEmpty(), 5000));

        // Stopping reports status 11 and closes the listening socket, so a new connection must be
        // refused.
        service.recorder.stop();
        assertTrue(Host.waitFor(() -> statuses.contains(11), 5000));
        try (Socket refused = new Socket("127.0.0.1", port)) {
            // Reaching this line means the connect succeeded.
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
            // Only the header read goes through await. The reply has a Content-Length, so the body
            // is read afterwards.
            String header = await(() -> readHeader(in));
            assertTrue(header, header.startsWith("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n"));
            assertCameraJpeg(readBody(in, header), service.primaryCamera.getPreviewSize());
            // The server closes the connection after the one image.
            assertEquals(-1, in.read());
        }
    }

    // One Ogg page of the given header type; returns its body.
    private static byte[] oggPage(DataInputStream in, int type) throws Exception {
        // The fixed 27-byte Ogg page header: a capture pattern, then the header type at offset 5
        // and the segment count at offset 26.
        byte[] header = new byte[27];
        await(() -> {
            in.readFully(header);
            return null;
        });
        assertEquals("OggS", new String(header, 0, 4));
        assertEquals(type, header[5]);
        // The body length is the sum of the lacing values. Lacing of 255, 255 and 10 gives a body
        // of 520 bytes.
        byte[] lacing = new byte[header[26] & 0xFF];
        in.readFully(lacing);
        int length = 0;
        for (byte b : lacing) length += b & 0xFF;
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    @Test
    public void audioClientGetsTheCameraAudioInOggOpusUntilItHangsUp() throws Exception {
        int port = freePort();
        prefs().edit().putString("server_port", String.valueOf(port)).commit();
        USBCameraService service = serviceWithCamera();
        service.recorder.start();

        try (Socket client = new Socket("127.0.0.1", port)) {
            DataInputStream in = new DataInputStream(request(client, "/audio.opus"));
            assertTrue(await(() -> readHeader(in)).contains("Content-Type: audio/ogg\r\n"));
            // The first page has type 2, and the pages after it have type 0.
            byte[] head = oggPage(in, 2);
            assertEquals("OpusHead", new String(head, 0, 8));
            // The OpusHead channel count byte at offset 9 must match the camera's audio channels.
            assertEquals(service.usbAudio.getChannelCount(), head[9]);
            assertTrue(new String(oggPage(in, 0)).startsWith("OpusTags"));
            // After the two header pages, a third page carries encoded audio.
            assertTrue(oggPage(in, 0).length > 0);
        }
        // A listener that hangs up is dropped, and with the last one the encoder stops.
        assertTrue(Host.waitFor(() -> service.recorder.audioClients.isEmpty() && service.recorder.opusCodec.handle == 0L, 5000));
    }

    @Test
    public void flvClientGetsTheCameraAsH264InFlvTags() throws Exception {
        // A device's encoder: SPS and PPS first, then slices, each behind a start code
        AtomicInteger outputs = new AtomicInteger();
        // This replaces the host's AVC encoder. It consumes all the input and emits SPS plus PPS
        // on its first call, then one slice on each later call.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 64, (in, out) -> {
            in.position(in.limit());
            out.put(outputs.getAndIncrement() == 0 ? new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE} : new byte[]{0, 0, 0, 1, 0x65, 1, 2});
        }));
        int port = freePort();
        prefs().edit().putString("server_port", String.valueOf(port)).commit();
        USBCameraService service = serviceWithCamera();
        service.recorder.start();

        try (Socket client = new Socket("127.0.0.1", port)) {
            DataInputStream in = new DataInputStream(request(client, "/live.flv"));
            assertTrue(await(() -> readHeader(in)).contains("Content-Type: video/x-flv\r\n"));
            // The buffer is sized to end right after the first slice tag, so the slice check
            // compares against its last bytes. readFully blocks until every byte arrives, so it
            // runs under await.
            byte[] flv = new byte[13 + 37 + 27];
            await(() -> {
                in.readFully(flv);
                return null;
            });
            // The header, the AVC sequence header (configuration record of the SPS and PPS), one slice behind its length
            byte[] start = {'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0, 9, 0, 0, 22, 0, 0, 0, 0, 0, 0, 0, 0x17, 0, 0, 0, 0,
                    1, 0x42, 0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, (byte) 0xCE, 0, 0, 0, 33, 9, 0, 0, 12};
            assertArrayEquals(start, Arrays.copyOf(flv, start.length));
            byte[] slice = {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 1, 2, 0, 0, 0, 23};
            assertArrayEquals(slice, Arrays.copyOfRange(flv, flv.length - slice.length, flv.length));
        }
        // After the client hangs up, the recorder drops it from both client lists.
        assertTrue(Host.waitFor(() -> service.recorder.videoClients.isEmpty() && service.recorder.httpClients.isEmpty(), 5000));
    }

    @Test
    public void serverStaysOffOnABusyPortAndAsksForTheCredentialsSet() throws Exception {
        List<Integer> statuses = Host.statuses();
        USBCameraService service = serviceWithCamera();
        // This socket stays bound throughout, so the recorder's start on the same port fails. The
        // recorder reports status 11 and stays not running.
        try (ServerSocket busy = new ServerSocket(0)) {
            prefs().edit().putString("server_port", String.valueOf(busy.getLocalPort())).commit();
            service.recorder.start();
            assertTrue(Host.waitFor(() -> statuses.contains(11), 5000));
            assertFalse(service.recorder.running);
        }

        int port = freePort();
        // With a user and a password set, a request without credentials gets 401.
        prefs().edit().putString("server_port", String.valueOf(port)).putString("server_user", "me").putString("server_password", "pw").commit();
        service.recorder.start();
        try (Socket client = new Socket("127.0.0.1", port)) {
            assertTrue(await(() -> readHeader(request(client, "/video"))).startsWith("HTTP/1.1 401 Unauthorized\r\n"));
        }
        try (Socket client = new Socket("127.0.0.1", port)) {
            // Basic credentials are "user:password" in Base64 with NO_WRAP, so no newline ends up
            // inside the header line.
            String auth = "Authorization: Basic " + Base64.encodeToString("me:pw".getBytes(), Base64.NO_WRAP) + "\r\n";
            InputStream in = request(client, "/video", auth);
            assertTrue(await(() -> readHeader(in)).startsWith("HTTP/1.1 200 OK\r\n"));
            // After the 200 OK header, the first multipart boundary follows.
            assertTrue(await(() -> readHeader(in)).startsWith("--BoundaryString"));
        }
    }

    // Reads the pushed packets ([int length][byte type]...) until a key frame; returns their types.
    private static List<Integer> readUntilKeyFrame(DataInputStream in) throws Exception {
        List<Integer> types = new ArrayList<>();
        // Packets are collected until one of type 3 has been seen. Only the blocking length read
        // runs under await.
        while (!types.contains(3)) {
            byte[] packet = new byte[await(in::readInt)];
            in.readFully(packet);
            types.add((int) packet[0]);
        }
        return types;
    }

    /**
     * Returns only once the peer closes. If the stream stays open, await's wait times out and
     * fails the test.
     */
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
            // The push connects to the local socket. Packets of type 1 must arrive before the
            // first one of type 3.
            service.startStreaming(url);
            DataInputStream in = new DataInputStream(await(ingest::accept).getInputStream());
            List<Integer> types = readUntilKeyFrame(in);
            assertTrue(types.toString(), types.contains(1));
            // Starting the push reports statuses 8 and 7.
            assertTrue(Host.waitFor(() -> statuses.containsAll(List.of(8, 7)), 5000));
            // The camera's audio goes along: AAC in ADTS frames
            byte[] packet;
            do {
                packet = new byte[await(in::readInt)];
                in.readFully(packet);
            } while (packet[0] != 4);
            // The ADTS syncword with MPEG-4 and no CRC begins at offset 9 of the type 4 packet.
            assertEquals(0xFFF1, (packet[9] & 0xFF) << 8 | packet[10] & 0xFF);

            // Stopping by URL ends this push, reports status 9 and closes its connection.
            service.stopPublisher(url);
            assertTrue(Host.waitFor(() -> statuses.contains(9), 5000));
            assertTrue(closedByPeer(in));
        }

        statuses.clear();
        // Nothing listens on a freshly freed port, so the connect fails. The failure is toasted
        // and reported as status 9, and no push remains.
        service.startStreaming("rtmp://127.0.0.1:" + freePort() + "/live/test");
        String failed = service.getString(R.string.rtmp_push_connect_failed);
        assertTrue(statuses + " " + ShadowToast.getTextOfLatestToast(),
                Host.waitFor(() -> statuses.contains(9) && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed), 10000));
        assertFalse(service.recorder.isPublishing());
    }

    @Test
    public void srtPushGetsTheEncodedFrames() throws Exception {
        USBCameraService service = serviceWithCamera();
        try (ServerSocket ingest = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // An SRT URL uses the same packet framing. Type 0 comes first.
            service.startStreaming("srt://127.0.0.1:" + ingest.getLocalPort());
            List<Integer> types = readUntilKeyFrame(new DataInputStream(await(ingest::accept).getInputStream()));
            assertEquals(0, (int) types.get(0));
            assertTrue(types.toString(), types.contains(1));
        }
    }

    @Test
    public void onePushEndingLeavesTheOthersLive() throws Exception {
        List<Integer> statuses = Host.statuses();
        USBCameraService service = serviceWithCamera();
        // Two ingest sockets let the test stop one push and check that the other still delivers.
        try (ServerSocket first = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); ServerSocket second = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String firstUrl = "rtmp://127.0.0.1:" + first.getLocalPort() + "/live/a";
            String secondUrl = "rtmp://127.0.0.1:" + second.getLocalPort() + "/live/b";
            service.startStreaming(firstUrl);
            service.startStreaming(secondUrl);
            DataInputStream firstIn = new DataInputStream(await(first::accept).getInputStream());
            DataInputStream secondIn = new DataInputStream(await(second::accept).getInputStream());
            readUntilKeyFrame(firstIn);

            statuses.clear();
            // A failed third connect must not disturb the two live pushes.
            service.startStreaming("rtmp://127.0.0.1:" + freePort() + "/live/c");
            String failed = service.getString(R.string.rtmp_push_connect_failed);
            assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed), 10000));
            service.stopPublisher(firstUrl);
            // Stopping one of several pushes reports 7 but not 9.
            assertTrue(Host.waitFor(() -> statuses.contains(7), 5000));
            assertFalse(statuses.contains(9));
            assertTrue(closedByPeer(firstIn));
            // The second push keeps sending packets up to a key frame.
            readUntilKeyFrame(secondIn);

            service.stopPublisher(secondUrl);
            // Once the last push stops, the service reports 9.
            assertTrue(Host.waitFor(() -> statuses.contains(9), 5000));
        }
    }
}
