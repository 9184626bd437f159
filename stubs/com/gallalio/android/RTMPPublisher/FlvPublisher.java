// Stand-in for the live-push library's HTTP-FLV muxer of the local server: H.264 in FLV tags to the streams added.
package com.gallalio.android.RTMPPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlvPublisher {
    // The FLV header (version 1, video only) and the first, empty, previous tag size.
    private static final byte[] HEADER = {'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0};
    private final CopyOnWriteArrayList<OutputStream> waiting = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OutputStream> clients = new CopyOnWriteArrayList<>();
    private volatile boolean keyFrameSent;
    private volatile long timeUs;

    // A stream starts with the next codec configuration, which comes before every key frame.
    public final void addClient(OutputStream out) {
        waiting.add(out);
    }

    // With no clients or after an encoder restart: not running until a key frame goes out again.
    public final void reset() {
        keyFrameSent = false;
    }

    // The AVC sequence header (an AVCDecoderConfigurationRecord of the Annex-B SPS and PPS), at the last frame's time.
    public final void writeConfig(ByteBuffer config, int size, int width, int height, int fps, int bitRate) {
        byte[] sps = null, pps = null;
        for (byte[] nal : nals(config, size)) {
            if ((nal[0] & 0x1f) == 7) {
                sps = nal;
            } else if ((nal[0] & 0x1f) == 8) {
                pps = nal;
            }
        }
        if (sps == null || pps == null || sps.length < 4) {
            return;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1, (byte) (sps.length >> 8), (byte) sps.length}, 0, 8);
        record.write(sps, 0, sps.length);
        record.write(new byte[]{1, (byte) (pps.length >> 8), (byte) pps.length}, 0, 3);
        record.write(pps, 0, pps.length);
        for (OutputStream out : waiting) {
            waiting.remove(out);
            clients.add(out);
            send(out, HEADER);
        }
        byte[] tag = tag(true, 0, this.timeUs, record.toByteArray());
        for (OutputStream out : clients) {
            send(out, tag);
        }
    }

    // One access unit, its NAL units each behind a 4-byte length.
    public final void writeFrame(ByteBuffer frame, int size, long timeUs, boolean keyFrame) {
        ByteArrayOutputStream units = new ByteArrayOutputStream();
        for (byte[] nal : nals(frame, size)) {
            units.write(nal.length >> 24);
            units.write(nal.length >> 16);
            units.write(nal.length >> 8);
            units.write(nal.length);
            units.write(nal, 0, nal.length);
        }
        byte[] tag = tag(keyFrame, 1, this.timeUs = timeUs, units.toByteArray());
        for (OutputStream out : clients) {
            send(out, tag);
            keyFrameSent |= keyFrame;
        }
    }

    public final boolean isRunning() {
        return keyFrameSent;
    }

    // A stream that fails is dropped and closed.
    private void send(OutputStream out, byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            clients.remove(out);
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    // A video tag (header, AVC packet of the given type, the tag's size after it); the time in milliseconds.
    private static byte[] tag(boolean keyFrame, int packetType, long timeUs, byte[] data) {
        int ms = (int) (timeUs / 1000L);
        ByteBuffer tag = ByteBuffer.allocate(11 + 5 + data.length + 4);
        tag.putInt(9 << 24 | (5 + data.length)).putInt(ms << 8 | ms >>> 24).put(new byte[3]);
        tag.put((byte) (keyFrame ? 0x17 : 0x27)).put((byte) packetType).put(new byte[3]).put(data);
        tag.putInt(11 + 5 + data.length);
        return tag.array();
    }

    // The NAL units of an Annex-B buffer from its position (all of it as one unit when it has no start code).
    private static ArrayList<byte[]> nals(ByteBuffer data, int size) {
        byte[] bytes = new byte[size];
        if (size > 0) {
            data.duplicate().get(bytes);
        }
        ArrayList<byte[]> nals = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= size; i++) {
            if (i == size || i + 2 < size && bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1) {
                int end = i;
                while (end > start && bytes[end - 1] == 0) {
                    end--;
                }
                if (end > start) {
                    nals.add(Arrays.copyOfRange(bytes, start, end));
                }
                start = i + 3;
                i += 2;
            }
        }
        return nals;
    }
}
