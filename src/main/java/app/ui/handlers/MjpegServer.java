/*
 * Runs the local HTTP server and the encoders behind it. start binds the listening socket and
 * hands it to a ConnectionAcceptor, whose workers call serveClient for each connection; stop
 * closes the sockets. serveClient keeps long-lived clients in per-kind CopyOnWriteArrayLists,
 * which worker threads, encoder callbacks and main-thread tasks share. The need and has predicates
 * are derived from which of those lists and publisher lists are non-empty, and tell the service
 * what to encode. Encoded video comes back through FrameDispatchers and the write and send methods
 * to the publishers and FLV clients, and writeAudio turns PCM into Opus and AAC.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import app.codec.VideoEncoder;

import com.gallalio.android.Adts.Encoder;
import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import media.Recorder;
import recording.Muxer;

/**
 * The service's output hub: the local HTTP server (MJPEG stream at /video, one JPEG at /snapshot,
 * motion toggle at /motion, talk-back audio POSTed to /talk, Ogg Opus audio at /audio.opus, H.264
 * in FLV at /live.flv), the live-push publishers and the stream encoders that feed them.
 */
public final class MjpegServer {
    /**
     * Held weakly and dereferenced through AppUtils.deref; start returns early when that gives
     * null.
     */
    public WeakReference<USBCameraService> serviceRef;
    public WeakReference<IStatusCallback> statusCallbackRef;
    public final SharedPreferences prefs;
    /**
     * Bound to the main looper, so tasks posted from accept workers (ServerStateTask, StreamTask 2
     * and 4) run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that readers on other threads, such as wantsRawFrames, see the value that start
     * and stop leave.
     */
    public volatile boolean running;
    public ServerSocket serverSocket;
    public ConnectionAcceptor acceptor;
    public SparseArray<List<String>> addresses;
    public final PortMapping portMapping = new PortMapping();
    public final RtspConfig rtspConfig = new RtspConfig();
    public final String title = Build.MODEL;
    public String user;
    public String password;
    /**
     * Every kept HTTP connection: each /video, /audio.opus and /live.flv client is added here and
     * also to one per-kind list, and stop closes these sockets.
     */
    public final CopyOnWriteArrayList<StreamClient> httpClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<StreamClient> wsClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<StreamClient> rtspClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<StreamClient> mjpegClients = new CopyOnWriteArrayList<>();
    /**
     * Plain sockets rather than StreamClients; stop closes them together with the httpClients
     * sockets.
     */
    public final CopyOnWriteArrayList<Socket> snapshotClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<StreamClient> videoClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<StreamClient> audioClients = new CopyOnWriteArrayList<>();
    // The FLV clients under the service's name for them.
    public final CopyOnWriteArrayList<StreamClient> flvClients = this.videoClients;
    /**
     * Only read here: onClientsChanged removes its members from httpClients.
     */
    public final CopyOnWriteArrayList<StreamClient> failedClients = new CopyOnWriteArrayList<>();
    /**
     * Added into the client total in showConnections' dialog title.
     */
    public int extraClients;
    /**
     * Shown in the RTSP entry of showConnections' menu.
     */
    public int rtmpClientCount;
    public final CopyOnWriteArrayList<RTMPPublisher> rtmpPublishers = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<SRTPublisher> srtPublishers = new CopyOnWriteArrayList<>();
    /**
     * liveState and streamState are set to 2 by startH264Encoder and to 0 by stopH264;
     * sendH264Frame forwards to SRT only while liveState is 2.
     */
    public int liveState;
    public int streamState;
    /**
     * Shared by auxEncoder, sendH264Frame and handleSecondFrame; the two hardware encoders below
     * each get their own dispatcher (kinds 0 and 1).
     */
    public final FrameDispatcher liveDispatcher = new FrameDispatcher(this, 2);
    /**
     * Software H.264 fallback; a nonzero nativeHandle means it has been created, which isStreaming
     * and stopH264 test.
     */
    public final com.gallalio.android.OpenH264.Encoder h264Encoder = new com.gallalio.android.OpenH264.Encoder();
    public final VideoEncoder h264HwEncoder = new VideoEncoder(new FrameDispatcher(this, 0), "video/avc");
    public final VideoEncoder h265Encoder = new VideoEncoder(new FrameDispatcher(this, 1), "video/hevc");
    public final VideoEncoder auxEncoder = new VideoEncoder(this.liveDispatcher, "video/avc");
    /**
     * Chosen again by each startH264Encoder call: true only when the hardware encoder accepted the
     * size and actually started.
     */
    public boolean useHwH264 = true;
    /**
     * Set by the start methods; the stop methods recompute it from isStreaming, so it stays true
     * while any other encoder still runs.
     */
    public volatile boolean streaming;
    public int encodedWidth;
    public int encodedHeight;
    /**
     * Read only by cannotPause.
     */
    public boolean encodersShared;
    public final Muxer muxer = new Muxer();
    public final Encoder audioEncoder = new Encoder();
    public final FlvPublisher localServer = new FlvPublisher();
    public final Codec opusCodec = new Codec();
    public int width;
    public int height;
    /**
     * fps and bitrate are passed to every encoder start, hardware or OpenH264.
     */
    public int fps = 30;
    public int bitrate = 4000000;
    /**
     * setAudioFormat writes these, while writeAudio takes the rate and channel count from the
     * service.
     */
    public int audioSampleRate = 44100;
    public int channelCount = 1;
    public final StreamQueue videoStream = new StreamQueue();
    public final StreamQueue mjpegStream = new StreamQueue();
    public final StreamQueue audioStream = new StreamQueue();
    public final StreamQueue secondaryStream = new StreamQueue();
    /**
     * runDeferred clears frameBusy only after jpegTask has sent rawFrame, so while it is set the
     * buffer is still in use.
     */
    public volatile boolean frameBusy;
    public ByteBuffer rawFrame;
    public int rawFrameSize;
    /**
     * A single thread, so queued frame tasks run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final StreamTask encodeFrameTask = new StreamTask(this, 5);
    /**
     * jpegBuffer and jpegSize are what jpegTask (StreamTask 3) sends; runDeferred fills them
     * before running it.
     */
    public volatile boolean jpegBusy;
    public ByteBuffer jpegBuffer;
    public int jpegSize;
    public final ExecutorService jpegExecutor = Executors.newSingleThreadExecutor();
    public final StreamTask jpegTask = new StreamTask(this, 3);
    /**
     * The latest /talk upload; serveClient replaces it for each request.
     */
    public Recorder recorder;
    public MediaPlayer mediaPlayer;

    public MjpegServer(USBCameraService service) {
        this.serviceRef = new WeakReference<>(service);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(service);
    }

    /**
     * The blank line after Connection: close ends the header block; buildHttpHeader(0,
     * "text/plain") gives a 200 with Content-Length: 0 and no body.
     */
    public static String buildHttpHeader(int length, String contentType) {
        return "HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
    }

    /**
     * Shows each client's remote socket address as an item; every element of clients must be a
     * StreamClient or the cast throws.
     */
    public static void showClientList(MjpegServer server, Context context, Collection clients, String title) {
        ArrayList<String> items = new ArrayList<>();
        for (Object client : clients) {
            items.add(String.valueOf(((StreamClient) client).socket.getRemoteSocketAddress()));
        }
        new AlertDialog.Builder(context).setTitle(title).setItems(items.toArray(new String[0]), null).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The port is stored as a string preference; a value that does not parse gives 8080
     * (parseIntOrDefault takes the default first).
     */
    public final int getHttpPort() {
        return AppUtils.parseIntOrDefault(8080, this.prefs.getString("server_port", "8080"));
    }

    public final int getRtspPort() {
        return AppUtils.parseIntOrDefault(8554, this.prefs.getString("rtsp_port", "8554"));
    }

    public final String getWanUrl() {
        String host = this.portMapping.externalAddress;
        int port = this.portMapping.mappedPorts.get(getHttpPort());
        return TextUtils.isEmpty(host) || port <= 0 ? "" : "http://" + host + ":" + port;
    }

    public final boolean isServerRunning() {
        return this.running;
    }

    /**
     * Synchronized with stop, and a no-op while running or once the service is gone; credentials
     * are read again on every start, so changes apply at the next start.
     */
    public final synchronized void start() {
        USBCameraService service = (USBCameraService) AppUtils.deref(this.serviceRef);
        if (this.running || service == null) {
            return;
        }
        this.user = this.prefs.getString("server_user", "");
        this.password = this.prefs.getString("server_password", "");
        try {
            ServerSocket socket = new ServerSocket();
            // Must be set before bind so a restart can take the port back while old connections on
            // it are still closing.
            socket.setReuseAddress(true);
            // Binds the wildcard address, so every interface is served; a port outside 0 to 65535
            // throws IllegalArgumentException, caught below.
            socket.bind(new InetSocketAddress(getHttpPort()));
            this.serverSocket = socket;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // Tells the UI about the failed bind; running stays false, so a later start can try
            // again.
            this.handler.post(new ServerStateTask(2, service, false));
            return;
        }
        // Set only after the bind worked, so stop never touches a missing serverSocket.
        this.running = true;
        this.addresses = AppUtils.getInterfaceAddresses(service);
        this.acceptor = new ConnectionAcceptor(this, this.serverSocket);
        this.acceptor.start();
        this.handler.post(new ServerStateTask(2, service, true));
    }

    // Closes the listening socket and every client; StreamTask 1 clears running and tells the UI.
    public final synchronized void stop() {
        if (!this.running) {
            return;
        }
        try {
            // Closing the listening socket makes a thread blocked in its accept throw, which ends
            // the acceptor's loop.
            this.serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdown refuses new worker tasks but lets serveClient calls already running finish.
        this.acceptor.workers.shutdown();
        // Snapshot sockets and the httpClients sockets are gathered before the lists are cleared
        // below.
        ArrayList<Socket> sockets = new ArrayList<>(this.snapshotClients);
        for (StreamClient client : this.httpClients) {
            sockets.add(client.socket);
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        this.httpClients.clear();
        this.mjpegClients.clear();
        this.snapshotClients.clear();
        // Runs StreamTask 1 on the calling thread rather than posting it.
        new StreamTask(this, 1).run();
        // Runs last, so the UI update and encoder stops see the emptied lists.
        onClientsChanged();
    }

    // Runs on a worker of the ConnectionAcceptor: reads one request and answers it. MJPEG and
    // snapshot clients are kept and get their frames from jpegTask, audio clients their pages from
    // writeAudio, FLV clients their tags from the FLV publisher (localServer).
    public final void serveClient(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // At end of stream readLine gives null, String.valueOf turns that into "null", the
            // split has one element and path stays "", which ends in 401 or 404.
            String[] request = String.valueOf(in.readLine()).split(" ");
            // For "GET /video?fps=5 HTTP/1.1" the path is "/video?fps=5"; the startsWith tests
            // below ignore what follows the prefix.
            String path = request.length > 1 ? request[1] : "";
            String auth = "";
            int length = 0;
            // Headers are read until the blank line that ends them or end of stream; only the two
            // below are used.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("authorization: basic ")) {
                    // "authorization: basic " is 21 characters; the match ignores case but the
                    // token is taken from the line as sent.
                    auth = line.substring(21).trim();
                } else if (lower.startsWith("content-length:")) {
                    // "content-length:" is 15 characters; a value that does not parse gives 0, so
                    // a /talk body would then not be read.
                    length = AppUtils.parseIntOrDefault(0, line.substring(15).trim());
                }
            }
            OutputStream out = socket.getOutputStream();
            // Checked only when a user is set; for user "a" and password "b" the client must send
            // "YTpi", the Base64 of "a:b", with NO_WRAP so no line break is added.
            if (!TextUtils.isEmpty(this.user) && !auth.equals(Base64.encodeToString((this.user + ":" + this.password).getBytes(), Base64.NO_WRAP))) {
                // The realm is the device model, so the browser's login prompt names the device.
                out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"" + this.title + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                socket.close();
            } else if (path.startsWith("/video")) {
                // No Content-Length, so the response stays open; the socket is not closed and the
                // client joins the lists.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=BoundaryString\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes());
                StreamClient client = new StreamClient(socket);
                this.httpClients.add(client);
                this.mjpegClients.add(client);
                onClientsChanged();
            } else if (path.startsWith("/audio.opus")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/ogg\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes());
                StreamClient client = new StreamClient(socket);
                this.httpClients.add(client);
                this.audioClients.add(client);
                onClientsChanged();
            } else if (path.startsWith("/live.flv")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes());
                StreamClient client = new StreamClient(socket);
                // The FLV publisher writes its tags straight to this stream; the StreamClient only
                // tracks the socket.
                this.localServer.addClient(out);
                this.httpClients.add(client);
                this.videoClients.add(client);
                onClientsChanged();
            } else if (path.startsWith("/snapshot")) {
                this.snapshotClients.add(socket);
            } else if (path.startsWith("/motion")) {
                // The motion toggle is posted to the main thread; the reply is sent at once
                // without waiting for it.
                this.handler.post(new StreamTask(this, 2));
                out.write(buildHttpHeader(0, "text/plain").getBytes());
                socket.close();
            } else if (path.startsWith("/talk")) {
                USBCameraService service = (USBCameraService) AppUtils.deref(this.serviceRef);
                // If the service is gone, this dereference throws and the catch below closes the
                // socket.
                File file = File.createTempFile("talk", null, service.getCacheDir());
                this.recorder = new Recorder(file);
                byte[] buffer = new byte[8192];
                // Reads no more than Content-Length bytes, in chunks of at most 8192: 20000 bytes
                // arrive as 8192, 8192 and 3616; it stops early when read returns -1.
                for (int n; length > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, length))) > 0; length -= n) {
                    this.recorder.write(buffer, n);
                }
                // Runs on this worker after the whole body is written and before the file is given
                // to MediaPlayer.
                new StreamTask(this, 0).run();
                MediaPlayer player = new MediaPlayer();
                player.setOnCompletionListener(new PlaybackCompletionListener(this, file));
                player.setDataSource(file.getPath());
                // prepare is synchronous, so this worker waits until the file is parsed.
                player.prepare();
                player.start();
                this.mediaPlayer = player;
                // The client's reply comes only after playback has started, or never if any step
                // above throws.
                out.write(buildHttpHeader(0, "text/plain").getBytes());
                socket.close();
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                socket.close();
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // The client lists changed: dropped sockets leave httpClients, and StreamTask 4 updates the UI
    // and stops what no one uses any more.
    public final void onClientsChanged() {
        // Dropped clients are removed here, on the caller's thread, before the UI task is queued.
        this.httpClients.removeAll(this.failedClients);
        this.handler.post(new StreamTask(this, 4));
    }

    public final void showConnections(MainActivity activity) {
        // The menu order is MJPEG, FLV, OPUS, RTSP; MenuActionListener receives the same array.
        String[] titles = {"MJPEG (" + this.mjpegClients.size() + ")", "FLV (" + this.videoClients.size() + ")", "OPUS (" + this.audioClients.size() + ")", "RTSP (" + this.rtmpClientCount + ")"};
        activity.showDialog(new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.client, this.httpClients.size() + this.wsClients.size() + this.rtspClients.size() + this.extraClients)).setItems(titles, new MenuActionListener(this, activity, titles, 0)).create());
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public final Collection getLiveClients() {
        return this.rtspClients;
    }

    public final boolean isViewerConnected() {
        return !this.httpClients.isEmpty() || !this.wsClients.isEmpty() || !this.rtspClients.isEmpty();
    }

    public final boolean isPublisherConnected() {
        return isPublishing();
    }

    /**
     * True only when the encoders are shared and any client needs video.
     */
    public final boolean cannotPause() {
        return this.encodersShared && hasClients();
    }

    public final boolean isRtmpActive() {
        return !this.rtmpPublishers.isEmpty();
    }

    public final boolean isPublishing() {
        return isRtmpActive() || !this.srtPublishers.isEmpty();
    }

    // A publisher still connecting (status 8), one reconnecting (10), one connected and pushing (7).
    public final boolean hasSecondStream() {
        // True when any publisher is neither connected nor reconnecting; with no publishers the
        // answer is false.
        for (com.gallalio.android.RTMPPublisher.LivePublisher publisher : allPublishers()) {
            if (!publisher.connected && !publisher.reconnecting) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasRtmpOutput() {
        for (com.gallalio.android.RTMPPublisher.LivePublisher publisher : allPublishers()) {
            // True as soon as one publisher is reconnecting.
            if (publisher.reconnecting) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasFileOutput() {
        for (com.gallalio.android.RTMPPublisher.LivePublisher publisher : allPublishers()) {
            // True as soon as one publisher is connected.
            if (publisher.connected) {
                return true;
            }
        }
        return false;
    }

    public final ArrayList<com.gallalio.android.RTMPPublisher.LivePublisher> allPublishers() {
        // A new list, RTMP publishers first and then SRT, so callers can iterate it while the
        // source lists change.
        ArrayList<com.gallalio.android.RTMPPublisher.LivePublisher> all = new ArrayList<>(this.rtmpPublishers);
        all.addAll(this.srtPublishers);
        return all;
    }

    public final boolean isLiveReady() {
        return isPublishing();
    }

    /**
     * URLs come in the same order as allPublishers, RTMP first.
     */
    public final ArrayList getActiveUrls() {
        ArrayList<String> urls = new ArrayList<>();
        for (RTMPPublisher publisher : this.rtmpPublishers) {
            urls.add(publisher.url);
        }
        for (SRTPublisher publisher : this.srtPublishers) {
            urls.add(publisher.url);
        }
        return urls;
    }

    public final boolean needsJpeg() {
        return !this.mjpegClients.isEmpty() || !this.snapshotClients.isEmpty();
    }

    /**
     * H.264 is needed for any push or any FLV client.
     */
    public final boolean needsH264() {
        return isLiveReady() || !this.videoClients.isEmpty();
    }

    /**
     * H.265 serves only the RTSP clients.
     */
    public final boolean needsH265() {
        return !this.rtspClients.isEmpty();
    }

    public final boolean needsAuxStream() {
        return !this.wsClients.isEmpty();
    }

    public final boolean hasVideoStreams() {
        return needsH264() || needsH265();
    }

    public final boolean hasLiveStreams() {
        return needsAuxStream();
    }

    // The pushes carry the AAC audio.
    public final boolean hasAudioStreams() {
        return isPublishing();
    }

    /**
     * Opus listeners alone do not count, so audio-only clients never make the service encode
     * video.
     */
    public final boolean hasClients() {
        return needsJpeg() || hasVideoStreams() || hasLiveStreams();
    }

    public final boolean needsVideo() {
        return hasClients();
    }

    public final boolean isRecording() {
        return hasClients();
    }

    // With HEVC passed through, decoded frames are still needed for JPEG and the other encoders.
    public final boolean isRecordingHevc() {
        return needsJpeg() || needsAuxStream();
    }

    public final boolean isStreamingHevc() {
        return needsH264();
    }

    public final boolean needsHevcFrames() {
        return needsH265();
    }

    public final boolean acceptsRawH264() {
        return needsH264();
    }

    /**
     * True for a push, which carries AAC, or for any Opus listener.
     */
    public final boolean wantsAudio() {
        return hasAudioStreams() || !this.audioClients.isEmpty();
    }

    public final boolean needsCameraAudio() {
        return wantsAudio();
    }

    public final boolean wantsRawFrames() {
        return this.running;
    }

    /**
     * True while any of the three MediaCodec encoders is started or OpenH264 has a native handle.
     */
    public final boolean isStreaming() {
        return this.h264HwEncoder.isStarted() || this.h265Encoder.isStarted() || this.auxEncoder.isStarted() || this.h264Encoder.nativeHandle != 0L;
    }

    public final boolean isAudioEncoderInUse() {
        return hasAudioStreams();
    }

    public final boolean isVideoEncoderInUse() {
        return !this.videoClients.isEmpty();
    }

    public final boolean isSecondVideoEncoderInUse() {
        return needsH265();
    }

    public final boolean isMuxerInUse() {
        return !this.videoClients.isEmpty();
    }

    // The service's PCM: Ogg Opus pages to the audio clients, each client's first ones behind the
    // stream's header pages, and AAC in ADTS frames to the pushes. The PCM has the format of the
    // source that the service picked (selectAudioSource puts its sample rate and channel count in
    // audioSampleRate and audioChannels); none is encoded before one is picked.
    public final void writeAudio(ByteBuffer buffer, int size) {
        USBCameraService service = (USBCameraService) AppUtils.deref(this.serviceRef);
        if (service.audioChannels == 0) {
            return;
        }
        if (!this.audioClients.isEmpty()) {
            // Encoded once per call; every listener receives the same pages.
            byte[] pages = this.opusCodec.encode(buffer, size, service.audioSampleRate, service.audioChannels);
            ArrayList<StreamClient> failed = new ArrayList<>();
            for (StreamClient client : this.audioClients) {
                try {
                    OutputStream out = client.socket.getOutputStream();
                    // Tracked per client, so one that joins mid-stream still gets the header pages
                    // first.
                    if (!client.headerSent) {
                        out.write(this.opusCodec.getHeaders());
                        client.headerSent = true;
                    }
                    out.write(pages);
                } catch (IOException e) {
                    failed.add(client);
                }
            }
            // Failed clients are removed in one batch after the loop, so onClientsChanged runs
            // once per call.
            if (!failed.isEmpty()) {
                this.audioClients.removeAll(failed);
                this.httpClients.removeAll(failed);
                onClientsChanged();
            }
        }
        // AAC is encoded only while a push exists; a null result sends nothing.
        ByteBuffer frames = isPublishing() ? this.audioEncoder.encode(buffer, size, service.audioSampleRate, service.audioChannels) : null;
        if (frames != null) {
            for (com.gallalio.android.RTMPPublisher.LivePublisher publisher : allPublishers()) {
                // Each frame is stamped with the clock when it is sent, not when the PCM was
                // captured.
                publisher.sendAudio(frames, frames.remaining(), RTMPPublisher.nativeMicroTime());
            }
        }
    }

    public final void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setAudioFormat(int sampleRate, int channelCount) {
        this.audioSampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    // The hardware encoder is used where a codec takes the size; otherwise OpenH264.
    public final void startH264Encoder(int width, int height) {
        // Example: when no hardware codec takes the size, useHwH264 becomes false and OpenH264 is
        // created with fps and bitrate, 30 and 4000000 by default.
        this.useHwH264 = VideoEncoder.isSupported(width, height, "video/avc");
        if (this.useHwH264) {
            startEncoder(this.h264HwEncoder, width, height);
            // If the hardware encoder did not start, the flag goes false and the OpenH264 fallback
            // below runs.
            this.useHwH264 = this.h264HwEncoder.isStarted();
        }
        if (!this.useHwH264) {
            this.h264Encoder.create(width, height, this.fps, this.bitrate);
        }
        // Set to 2 on either path, which lets sendH264Frame forward to the SRT publishers.
        this.liveState = 2;
        this.streamState = 2;
        this.streaming = true;
    }

    public final void startH265Encoder(int width, int height) {
        startEncoder(this.h265Encoder, width, height);
    }

    public final void startAuxEncoder(int width, int height) {
        startEncoder(this.auxEncoder, width, height);
    }

    public final void startEncoder(VideoEncoder encoder, int width, int height) {
        USBCameraService service = (USBCameraService) AppUtils.deref(this.serviceRef);
        // The service supplies an EGL context for this size; streaming is set here without
        // checking whether the encoder started.
        encoder.start(width, height, this.fps, this.bitrate, service.getEglContext(width, height));
        this.streaming = true;
    }

    public final void stopH264() {
        if (this.h264HwEncoder.isStarted()) {
            this.h264HwEncoder.stop();
        }
        // Whichever H.264 path was used is released; the state fields drop to 0, ending SRT
        // forwarding.
        if (this.h264Encoder.nativeHandle != 0L) {
            this.h264Encoder.release();
        }
        this.liveState = 0;
        this.streamState = 0;
        this.streaming = isStreaming();
    }

    public final void stopH265() {
        if (this.h265Encoder.isStarted()) {
            this.h265Encoder.stop();
        }
        this.streaming = isStreaming();
    }

    public final void releaseVideoEncoder() {
        stopH264();
    }

    public final void releaseSecondVideoEncoder() {
        stopH265();
    }

    public final void stopVideoEncoder() {
        stopH264();
        stopH265();
    }

    public final void stopLiveEncoder() {
        if (this.auxEncoder.isStarted()) {
            this.auxEncoder.stop();
        }
        this.streaming = isStreaming();
    }

    public final void requestKeyFrame() {
        // Goes to the three MediaCodec encoders only; OpenH264 gets no request here.
        this.h264HwEncoder.requestKeyFrame();
        this.h265Encoder.requestKeyFrame();
        this.auxEncoder.requestKeyFrame();
    }

    public final void sendH264Frame(ByteBuffer frame, int frameSize, ByteBuffer config, int configSize, boolean keyFrame, int width, int height, long timestamp) {
        // Always goes to the dispatcher first, before the SRT and FLV steps below.
        this.liveDispatcher.dispatch(frame, frameSize, config, configSize, keyFrame, width, height, timestamp);
        // The SRT publishers get the frames that the dispatcher gives the RTMP publishers.
        if (frameSize > 0 && this.liveState == 2 && isLiveReady()) {
            for (SRTPublisher publisher : this.srtPublishers) {
                publisher.sendVideoFrame(frame, frameSize, config, configSize, keyFrame, timestamp);
            }
        }
        // An FLV client whose stream the FLV publisher closed on a failed write is dropped.
        for (StreamClient client : this.videoClients) {
            // Removing while iterating is allowed because the loop walks a snapshot of the
            // CopyOnWriteArrayList.
            if (client.socket.isClosed()) {
                this.videoClients.remove(client);
                this.httpClients.remove(client);
                // Called once for each dropped client, so several drops post several updates.
                onClientsChanged();
            }
        }
    }

    public final void handleFirstFrame(ByteBuffer frame, int frameSize, ByteBuffer config, int configSize, boolean keyFrame, int width, int height, long timestamp) {
        // The first encoder's frames take the full path: dispatcher, SRT and the FLV client check.
        sendH264Frame(frame, frameSize, config, configSize, keyFrame, width, height, timestamp);
    }

    public final void handleSecondFrame(ByteBuffer frame, int frameSize, ByteBuffer config, int configSize, boolean keyFrame, int width, int height, long timestamp) {
        // The second encoder's frames reach the live dispatcher only, with no SRT or FLV step.
        this.liveDispatcher.dispatch(frame, frameSize, config, configSize, keyFrame, width, height, timestamp);
    }

    public final void writeRawH264(ByteBuffer frame, int frameSize, ByteBuffer config, int configSize, boolean keyFrame, int width, int height, long timestamp) {
        // Raw H.264 from the camera takes the same path as the first encoder's output.
        handleFirstFrame(frame, frameSize, config, configSize, keyFrame, width, height, timestamp);
    }

    public final void writeHevcFrame(ByteBuffer frame, int frameSize, ByteBuffer config, int configSize, boolean keyFrame, int width, int height, long timestamp) {
        // HEVC frames take the second encoder's path, through the live dispatcher only.
        handleSecondFrame(frame, frameSize, config, configSize, keyFrame, width, height, timestamp);
    }

    // The encodeFrameTask: a camera's own JPEG frame, copied to rawFrame, goes to the clients as
    // it is.
    public final void runDeferred() {
        // jpegTask reads jpegBuffer and jpegSize, so both must be set before it runs; frameBusy is
        // cleared last.
        this.jpegBuffer = this.rawFrame;
        this.jpegSize = this.rawFrameSize;
        this.jpegTask.run();
        this.frameBusy = false;
    }
}
