// Stand-in for the OggOpus library's Opus encoder of the local server (here Android's MediaCodec, its packets in Ogg pages).
package com.gallalio.android.OggOpus;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Codec {
    public long handle;
    private MediaCodec codec;
    private byte[] headers = new byte[0];
    private int sampleRate;
    private int frameBytes;
    private long samples;
    private int serial;
    private int sequence;

    // Encodes 16-bit PCM (the encoder starts on the first call); returns the Ogg pages of the packets that came out.
    public final synchronized byte[] encode(ByteBuffer pcm, int size, int sampleRate, int channels) {
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        if (codec == null && !start(sampleRate, channels)) {
            return pages.toByteArray();
        }
        ByteBuffer src = pcm.duplicate();
        src.position(0);
        src.limit(size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (src.hasRemaining()) {
            int in = codec.dequeueInputBuffer(10000L);
            if (in < 0) {
                break;
            }
            ByteBuffer dst = codec.getInputBuffer(in);
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + Math.min(src.remaining(), dst.remaining() / frameBytes * frameBytes));
            src.position(part.limit());
            int n = part.remaining();
            dst.put(part);
            codec.queueInputBuffer(in, 0, n, samples * 1000000L / this.sampleRate, 0);
            samples += n / frameBytes;
            for (int out; (out = codec.dequeueOutputBuffer(info, 0L)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (out >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        byte[] packet = new byte[info.size];
                        ByteBuffer data = codec.getOutputBuffer(out);
                        data.position(info.offset);
                        data.get(packet);
                        // The granule position counts 48 kHz samples.
                        page(pages, 0, info.presentationTimeUs * 48L / 1000L, packet);
                    }
                    codec.releaseOutputBuffer(out, false);
                }
            }
        }
        return pages.toByteArray();
    }

    // The pages a stream starts with: the identification header (OpusHead) and the comment header (OpusTags).
    public final synchronized byte[] getHeaders() {
        return headers;
    }

    private boolean start(int sampleRate, int channels) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat("audio/opus", sampleRate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            codec = MediaCodec.createEncoderByType("audio/opus");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            release();
            return false;
        }
        handle = System.identityHashCode(codec) | 1L;
        this.sampleRate = sampleRate;
        frameBytes = 2 * channels;
        samples = 0L;
        serial = (int) System.nanoTime();
        sequence = 0;
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes()).put((byte) 1).put((byte) channels).putShort((short) 0).putInt(sampleRate).putShort((short) 0).put((byte) 0);
        page(pages, 2, 0L, head.array());
        ByteBuffer tags = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        tags.put("OpusTags".getBytes()).putInt(10).put("MediaCodec".getBytes()).putInt(0);
        page(pages, 0, 0L, tags.array());
        headers = pages.toByteArray();
        return true;
    }

    // One page holding one packet; its CRC (polynomial 0x04c11db7) is taken with the CRC field zero.
    private void page(ByteArrayOutputStream pages, int type, long granule, byte[] packet) {
        int segments = packet.length / 255 + 1;
        ByteBuffer page = ByteBuffer.allocate(27 + segments + packet.length).order(ByteOrder.LITTLE_ENDIAN);
        page.put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(granule).putInt(serial).putInt(sequence++).putInt(0).put((byte) segments);
        for (int i = 1; i < segments; i++) {
            page.put((byte) 255);
        }
        page.put((byte) (packet.length % 255)).put(packet);
        int crc = 0;
        for (byte b : page.array()) {
            crc ^= (b & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
            }
        }
        page.putInt(22, crc);
        pages.write(page.array(), 0, page.capacity());
    }

    public final synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
            }
            codec.release();
            codec = null;
        }
        handle = 0L;
    }
}
