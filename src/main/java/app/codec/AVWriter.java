/*
 * Writes one recording of audio and video into a document picked through the storage framework.
 * prepare builds a readable output path and stores the target, then start opens the document
 * read-write and builds a Muxer over its descriptor. It creates a VideoEncoder and an AudioEncoder
 * for each non-zero format, then prepares and starts the encoders the muxer holds. While started,
 * writeVideo and writeAudio feed raw frames and PCM chunks to those encoders, and stop asks them
 * to end and stores a callback. The WriteGuard shared with every encoder closes the file and runs
 * that callback once the last encoder releases it.
 */
package app.codec;

import android.content.Context;
import android.location.Location;
import android.opengl.EGLContext;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import androidx.documentfile.provider.DocumentFile;

import app.ui.handlers.AppUtils;
import app.ui.handlers.CameraRequest;

public final class AVWriter {
    /**
     * Target document: start opens its URI read-write, and WriteGuard.release clears its pending
     * flag through the same URI.
     */
    public DocumentFile config;
    /**
     * Holding the service weakly lets it be collected while a recording object lives on, so every
     * use checks for null first.
     */
    public final WeakReference contextRef;
    public ParcelFileDescriptor descriptor;
    /**
     * Set by stop and run by WriteGuard.release after the last encoder has released, then cleared
     * there.
     */
    public CameraRequest finishCallback;
    public final WriteGuard guard;
    /**
     * True only between a fully successful start and the next stop or start call.
     */
    public boolean started;
    public AudioEncoder audioEncoder;
    public VideoEncoder videoEncoder;
    public Location location;
    public String outputPath;
    public Muxer muxer;

    public AVWriter(USBCameraService service) {
        this.started = false;
        this.guard = new WriteGuard(this);
        this.contextRef = new WeakReference(service);
    }

    /**
     * Preference "1" tries HEVC and "2" tries AV1; any other value, or an unsupported size, falls
     * back to AVC. Example: "2" at 3840x2160 with no AV1 support returns the AVC answer for that
     * size.
     */
    public static boolean hasVideoCodec(USBCameraService service, int width, int height) {
        String formatIndex = PreferenceManager.getDefaultSharedPreferences(service).getString("mp4_format", "0");
        boolean supported = false;
        if ("1".equals(formatIndex)) {
            supported = VideoEncoder.isSupported(width, height, "video/hevc");
        } else if ("2".equals(formatIndex)) {
            supported = VideoEncoder.isSupported(width, height, "video/av01");
        }
        if (supported) {
            return true;
        }
        return VideoEncoder.isSupported(width, height, "video/avc");
    }

    /**
     * Returns false when the service is gone or any step throws; the stack trace is printed and
     * started stays false.
     */
    public final boolean start(int width, int height, int sampleRate, int channels, EGLContext sharedEglContext) {
        Throwable error;
        this.started = false;
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            return false;
        }
        try {
            this.descriptor = context.getContentResolver().openFileDescriptor(this.config.getUri(), "rw");
            this.muxer = new Muxer(context, this.descriptor);
            Location location = this.location;
            if (location != null) {
                this.muxer.mediaMuxer.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }
            try {
                // A zero dimension disables that track: for example, sampleRate 44100 with
                // channels 0 gives 0, so no audio encoder is made.
                if (width * height > 0) {
                    this.videoEncoder = new VideoEncoder(this.muxer, this.guard, width, height, sharedEglContext);
                }
                if (sampleRate * channels > 0) {
                    this.audioEncoder = new AudioEncoder(this.muxer, this.guard, sampleRate, channels);
                }
                Muxer muxer = this.muxer;
                // Every encoder the muxer holds is prepared before any of them starts recording.
                if (muxer.videoEncoder != null) {
                    muxer.videoEncoder.prepare();
                }
                if (muxer.audioEncoder != null) {
                    muxer.audioEncoder.prepare();
                }
                muxer = this.muxer;
                if (muxer.videoEncoder != null) {
                    muxer.videoEncoder.startRecording();
                }
                if (muxer.audioEncoder != null) {
                    muxer.audioEncoder.startRecording();
                }
                this.started = true;
                return true;
            } catch (Exception e) {
                error = e;
            }
        } catch (Exception e) {
            error = e;
        }
        error.printStackTrace();
        return false;
    }

    /**
     * Clearing started first makes isAudioActive and isVideoActive false at once. Nulling the
     * muxer's encoder fields means a second stop does not stop them again. The callback fires
     * later from WriteGuard.release, not here.
     */
    public final void stop(CameraRequest finishCallback) {
        this.started = false;
        this.finishCallback = finishCallback;
        Muxer muxer = this.muxer;
        if (muxer != null) {
            if (muxer.videoEncoder != null) {
                muxer.videoEncoder.stopRecording();
            }
            muxer.videoEncoder = null;
            if (muxer.audioEncoder != null) {
                muxer.audioEncoder.stopRecording();
            }
            muxer.audioEncoder = null;
        }
        this.audioEncoder = null;
        this.videoEncoder = null;
    }

    /**
     * An encoder left over from a failed start does not count as active, because started is false.
     */
    public final boolean isAudioActive() {
        return this.audioEncoder != null && this.started;
    }

    public final boolean isVideoActive() {
        return this.videoEncoder != null && this.started;
    }

    public final void prepare(DocumentFile file, int width, int height, int sampleRate, int channels, EGLContext sharedEglContext) {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            return;
        }
        DocumentFile parent = file.getParentFile();
        String basePath = parent == null ? "" : AppUtils.getPathFromUri(context, parent.getUri());
        // With no parent the path starts with the slash, e.g. "/clip.mp4". start's result is not
        // returned, so callers learn the outcome from started or the isActive checks.
        this.outputPath = basePath + "/" + file.getName();
        this.config = file;
        this.start(width, height, sampleRate, channels, sharedEglContext);
    }

    public final void writeAudio(ByteBuffer buffer, int length) {
        AudioEncoder encoder = this.audioEncoder;
        if (encoder != null) {
            buffer.position(0);
            if (!encoder.requestStop) {
                // Example: 150000 bytes go in slices of 65536, 65536 and 18928. Each slice is
                // encoded at the running timestamp, which then grows by that slice's duration.
                if (length > 65536) {
                    // Large chunks are fed to the encoder in 64 KiB slices
                    int sliceLength;
                    for (int offset = 0; offset < length; offset += sliceLength) {
                        sliceLength = Math.min(65536, length - offset);
                        buffer.position(0);
                        encoder.encode(encoder.presentationTimeUs, buffer, offset, sliceLength);
                        encoder.frameAvailable();
                        encoder.presentationTimeUs += encoder.bytesToDurationUs(sliceLength);
                    }
                } else {
                    // A chunk of 2048 to 65536 bytes with nothing pending is encoded straight from
                    // the caller's buffer.
                    if (!(length < 2048 || encoder.pcmLength != 0)) {
                        encoder.encode(encoder.presentationTimeUs, buffer, 0, length);
                        encoder.frameAvailable();
                        encoder.presentationTimeUs += encoder.bytesToDurationUs(length);
                        return;
                    }
                    // Pending bytes that leave no room for this chunk are queued first.
                    if (encoder.pcmLength + length > 65536) {
                        encoder.encode(encoder.presentationTimeUs, ByteBuffer.wrap(encoder.pcmBuffer), 0, encoder.pcmLength);
                        encoder.presentationTimeUs += encoder.bytesToDurationUs(encoder.pcmLength);
                        encoder.pcmLength = 0;
                    }
                    // Small chunks are collected until at least 2048 bytes are pending
                    if (encoder.pcmLength + length <= 65536) {
                        buffer.get(encoder.pcmBuffer, encoder.pcmLength, length);
                        encoder.pcmLength += length;
                    }
                    // Example: two 1024-byte chunks give 2048 pending, which are queued together
                    // at the timestamp of the first.
                    if (encoder.pcmLength >= 2048) {
                        int bufferedLength = encoder.pcmLength;
                        byte[] pcmData = encoder.pcmBuffer;
                        long presentationTime = encoder.presentationTimeUs;
                        if (!(!encoder.isCapturing || encoder.isEndOfStream)) {
                            ByteBuffer[] inputBuffers = encoder.mediaCodec.getInputBuffers();
                            // Bytes are queued only while capturing, before end of stream, and
                            // only if an input buffer frees up within 1001 microseconds.
                            int inputBufferIndex = encoder.mediaCodec.dequeueInputBuffer(1001L);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                if (pcmData != null) {
                                    inputBuffer.put(pcmData, 0, bufferedLength);
                                }
                                encoder.mediaCodec.queueInputBuffer(inputBufferIndex, 0, bufferedLength, presentationTime, 0);
                            }
                        }
                        encoder.frameAvailable();
                        encoder.presentationTimeUs += encoder.bytesToDurationUs(encoder.pcmLength);
                        encoder.pcmLength = 0;
                    }
                }
            }
        }
    }

    public final void writeVideo(ByteBuffer data, int width, int height) {
        VideoEncoder encoder = this.videoEncoder;
        if (encoder == null) {
            return;
        }
        // Locking on the encoder serializes frame submission with other code that locks the same
        // encoder.
        synchronized (encoder) {
            data.position(0);
            if (!encoder.requestStop) {
                if (encoder.isCapturing && !encoder.isEndOfStream) {
                    // The timestamp comes from the wall clock at submission time, adjusted by the
                    // encoder, not from the frame itself.
                    long timeUs = encoder.adjustPresentationTime(EncoderBase.currentTimeUs());
                    Renderer sink = encoder.renderer;
                    if (sink != null) {
                        sink.encode(timeUs, data, width, height);
                    } else {
                        encoder.encodeFrame(timeUs, data, width, height);
                    }
                }
                // The encoder is signalled even when not capturing, as long as no stop has been
                // requested.
                encoder.frameAvailable();
                return;
            }
        }
    }
}
