// Stand-in for the USBAudio library's USB audio input: a device that records a test tone, plus PCM level and mix helpers.
package com.gallalio.android.USBAudio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.audio.AudioInterface;
import usb.StreamProfile;
import usbaudio.UsbAudioFormat;

public final class USBAudio implements Runnable {
    private static final int[] RATES = {16000, 32000, 44100, 48000};

    private StreamProfile profile;
    private UsbAudioFormat[] formats;
    private volatile IAudioCallback callback;
    private volatile boolean recording;
    private Thread thread;
    private int resolution;
    private int sampleRate;
    private int channelCount;

    public USBAudio(Context context) {
    }

    // 0 when the device is open, -1 when there is none or it has no audio interface.
    public final synchronized int open(StreamProfile profile, boolean exclusive) {
        if (profile == null || profile.device == null || !hasAudioInterface(profile.device)) {
            return -1;
        }
        this.profile = profile;
        formats = new UsbAudioFormat[]{new UsbAudioFormat(16, 1, RATES), new UsbAudioFormat(16, 2, RATES)};
        return 0;
    }

    private static boolean hasAudioInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                return true;
            }
        }
        return false;
    }

    public final UsbDevice getDevice() {
        return profile != null ? profile.device : null;
    }

    public final UsbAudioFormat[] getFormats() {
        return formats;
    }

    public final AudioInterface[] getInterfaces() {
        return formats == null ? null : new AudioInterface[]{new AudioInterface(formats)};
    }

    public final boolean supportsAutoSampleRate() {
        return false;
    }

    // 0 asks for the device's own resolution.
    public final boolean supportsFormat(int resolution) {
        return resolution == 0 || resolution == 16;
    }

    public final void setCallback(IAudioCallback callback) {
        this.callback = callback;
    }

    // Unsupported values fall back to 16 bit, 48000 Hz and two channels.
    public final synchronized void start(int resolution, int rate, int channels) {
        if (profile == null || recording) {
            return;
        }
        this.resolution = 16;
        this.sampleRate = 48000;
        for (int r : RATES) {
            if (r == rate) {
                sampleRate = rate;
            }
        }
        this.channelCount = channels == 1 ? 1 : 2;
        recording = true;
        thread = new Thread(this, "USBAudio");
        thread.start();
    }

    // 10 ms blocks of 16-bit PCM: 440 Hz on the first channel, 660 Hz on the second.
    @Override
    public final void run() {
        int frames = sampleRate / 100, ch = channelCount;
        ByteBuffer block = ByteBuffer.allocateDirect(frames * ch * 2).order(ByteOrder.nativeOrder());
        long n = 0, start = System.nanoTime();
        while (recording) {
            block.clear();
            for (int i = 0; i < frames; i++, n++) {
                for (int c = 0; c < ch; c++) {
                    block.putShort((short) (8000 * Math.sin(2 * Math.PI * (c == 0 ? 440 : 660) * n / sampleRate)));
                }
            }
            block.flip();
            IAudioCallback cb = callback;
            if (cb != null) {
                cb.onAudio(block);
            }
            long wait = start + n * 1000000000L / sampleRate - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public final boolean isRecording() {
        return recording;
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    public final int getChannelCount() {
        return channelCount;
    }

    // The sample resolution in use.
    public final int getDeviceId() {
        return resolution;
    }

    public final void stop() {
        Thread t;
        synchronized (this) {
            recording = false;
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public final synchronized void close() {
        stop();
        profile = null;
        formats = null;
    }

    public final void release() {
        close();
        callback = null;
    }

    // Levels (0 = -100 dBFS or less, 100 = full scale) of the first two channels of 16-bit PCM:
    // first channel in the upper 32 bits, second in the low 16 bits.
    public static long nativePcmCalculateDB(ByteBuffer pcm, int size, int channels) {
        ByteBuffer b = pcm.duplicate().order(ByteOrder.nativeOrder());
        int ch = Math.max(1, channels);
        int frames = size / 2 / ch;
        double[] sum = new double[2];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < 2; c++) {
                double s = b.getShort((i * ch + Math.min(c, ch - 1)) * 2);
                sum[c] += s * s;
            }
        }
        long[] level = new long[2];
        for (int c = 0; c < 2; c++) {
            double rms = frames > 0 ? Math.sqrt(sum[c] / frames) / 32768.0 : 0;
            double db = rms > 0 ? 20 * Math.log10(rms) : -100;
            level[c] = Math.max(0, Math.min(100, Math.round(100 + db)));
        }
        return level[0] << 32 | level[1] & 0xffff;
    }

    // dst = dst * dstGain + src * srcGain over the given number of 16-bit samples, clipped.
    public static void nativePcmMixTrack(ByteBuffer dst, float dstGain, ByteBuffer src, float srcGain, int samples) {
        ByteBuffer d = dst.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer s = src.duplicate().order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples; i++) {
            int v = Math.round(d.getShort(i * 2) * dstGain + s.getShort(i * 2) * srcGain);
            d.putShort(i * 2, (short) Math.max(-32768, Math.min(32767, v)));
        }
    }
}
