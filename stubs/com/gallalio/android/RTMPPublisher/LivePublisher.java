// Stand-in for the live-push library's connection thread shared by its RTMP and SRT clients.
package com.gallalio.android.RTMPPublisher;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rtmp.LiveStatus;

// Connects by TCP to the URL's host and port and writes each packet as [int length][byte type][long time][int...][data].
public abstract class LivePublisher implements Runnable {
    public WeakReference<IStatusCallback> callbackRef;
    public volatile String url;
    public volatile boolean reconnecting;
    volatile boolean running;
    public volatile boolean connected;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(256);
    private Thread thread;
    private Socket socket;
    private final int defaultPort;

    LivePublisher(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    final synchronized void connect(String url, byte[] header) {
        close();
        this.url = url;
        queue.clear();
        queue.offer(header);
        running = true;
        thread = new Thread(this, "LivePublisher");
        thread.start();
    }

    @Override
    public final void run() {
        IStatusCallback cb = callbackRef != null ? callbackRef.get() : null;
        LiveStatus status = new LiveStatus(url);
        if (reconnecting && cb != null) {
            cb.onLiveWillReconnecting(status);
        }
        Socket s = new Socket();
        try {
            URI uri = new URI(url);
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : defaultPort), 5000);
            synchronized (this) {
                if (!running) {
                    s.close();
                    return;
                }
                socket = s;
            }
        } catch (Exception e) {
            running = false;
            if (cb != null) {
                cb.onLiveConnectFailed(status);
            }
            return;
        }
        connected = true;
        reconnecting = false;
        if (cb != null) {
            cb.onLiveConnected(status);
        }
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (running) {
                byte[] packet = queue.poll(200, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    out.writeInt(packet.length);
                    out.write(packet);
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            connected = false;
            running = false;
            try {
                s.close();
            } catch (Exception e) {
            }
            if (cb != null) {
                cb.onLiveDisconnect(status);
            }
        }
    }

    // Queued only while connected; a full queue drops the packet.
    final void send(int type, long time, ByteBuffer data, int size, int... ints) {
        if (connected) {
            queue.offer(packet(type, time, data, size, ints));
        }
    }

    // The hub's encoded audio (AAC in ADTS frames), as packet type 4.
    public final void sendAudio(ByteBuffer frames, int size, long timeUs) {
        send(4, timeUs, frames, size);
    }

    static byte[] packet(int type, long time, ByteBuffer data, int size, int... ints) {
        ByteBuffer packet = ByteBuffer.allocate(9 + ints.length * 4 + Math.max(0, size));
        packet.put((byte) type).putLong(time);
        for (int i : ints) {
            packet.putInt(i);
        }
        if (data != null && size > 0) {
            ByteBuffer d = data.duplicate();
            d.limit(d.position() + size);
            packet.put(d);
        }
        return packet.array();
    }

    // Ends the connection; the url is kept.
    public final synchronized void close() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }
    }

    public final void stop() {
        close();
    }
}
