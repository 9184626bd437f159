/*
 * Reads PCM audio from the service's audioRecord on a thread named "AudioThread" and hands each
 * chunk to USBCameraService.onAudioData until running is cleared. One direct buffer is reused for
 * every read, and any exception ends the thread silently.
 */
package app.ui.handlers;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AudioCaptureThread extends Thread {
    public final USBCameraService service;
    /**
     * Cleared from another thread to stop the loop; volatile, so the change is seen at the next
     * loop check.
     */
    public volatile boolean running = true;

    public AudioCaptureThread(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        USBCameraService service = this.service;
        String threadName = "AudioThread";
        this.setName(threadName);

        try {
            int sampleRate = service.audioRecord.getSampleRate();
            int channelCount = service.audioRecord.getChannelCount();
            // 16-bit samples, 20 ms per read
            int bufferSize = sampleRate * channelCount * 2 / 50;
            // For 48000 Hz stereo this is 48000 × 2 × 2 / 50 = 3840 bytes.
            // AudioRecord.read(ByteBuffer, int) needs a direct buffer.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);

            while(this.running) {
                ((Buffer) buffer).position(0);
                // The position is reset first so each chunk starts at index 0. read returns a byte
                // count, or a negative error code.
                int read = service.audioRecord.read(buffer, bufferSize);
                if (read <= 0) {
                    long delay = 20L;
                    // A zero or error result waits one read period, 20 ms, before trying again
                    // instead of spinning.
                    Thread.sleep(delay);
                } else {
                    USBCameraService.onAudioData(service, buffer, read);
                }
            }
        } catch (Exception e) {
        }

    }
}
