package app.codec;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder with its own drain thread. Output goes to the muxer of a recording.
 */
public abstract class EncoderBase implements Runnable {
    public final Muxer muxer;
    public final WriteGuard guard;
    public MediaCodec mediaCodec;
    public Thread thread;
    public volatile boolean isCapturing;
    public volatile boolean requestStop;
    // Set while paused: input is dropped and the paused time is left out of the timestamps.
    public volatile boolean isEndOfStream;
    public int drainRequests;
    public int trackIndex = -1;
    public long pauseStartUs;
    public long pausedUs;

    public EncoderBase(Muxer muxer, WriteGuard guard) {
        this.muxer = muxer;
        this.guard = guard;
        if (muxer != null) {
            muxer.encoderCount++;
        }
    }

    public static long currentTimeUs() {
        return System.nanoTime() / 1000L;
    }

    public abstract void prepare() throws Exception;

    public abstract void signalEndOfStream();

    public final void startRecording() {
        synchronized (this) {
            this.isCapturing = true;
            this.requestStop = false;
            this.isEndOfStream = false;
            this.pausedUs = 0L;
        }
        if (this.guard != null) {
            this.guard.acquire();
        }
        this.thread = new Thread(this, getClass().getSimpleName());
        this.thread.start();
    }

    public final void stopRecording() {
        synchronized (this) {
            if (this.isCapturing && !this.requestStop) {
                this.requestStop = true;
                notifyAll();
            }
        }
    }

    // Each call toggles: the first pauses, the next resumes.
    public void pause() {
        synchronized (this) {
            long now = currentTimeUs();
            if (this.isEndOfStream) {
                this.pausedUs += now - this.pauseStartUs;
            } else {
                this.pauseStartUs = now;
            }
            this.isEndOfStream = !this.isEndOfStream;
        }
    }

    public final long adjustPresentationTime(long timeUs) {
        return timeUs - this.pausedUs;
    }

    public final void frameAvailable() {
        synchronized (this) {
            this.drainRequests++;
            notifyAll();
        }
    }

    @Override
    public final void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean endSent = false;
        int idle = 0;
        try {
            while (true) {
                synchronized (this) {
                    if (!this.requestStop && this.drainRequests == 0) {
                        wait();
                    }
                    this.drainRequests = 0;
                    if (this.requestStop && !endSent) {
                        endSent = true;
                        signalEndOfStream();
                    }
                }
                // After the end of stream is signalled, a codec that gives nothing for 20 tries is
                // taken as done.
                if (drain(info) || endSent && ++idle > 20) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.mediaCodec.stop();
            this.mediaCodec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.muxer != null) {
            this.muxer.stop();
        }
        this.isCapturing = false;
        if (this.guard != null) {
            this.guard.release();
        }
    }

    // Returns true at the end of the stream.
    public final boolean drain(MediaCodec.BufferInfo info) {
        while (true) {
            int index = this.mediaCodec.dequeueOutputBuffer(info, 10000L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (this.muxer != null) {
                    this.trackIndex = this.muxer.addTrack(this, this.mediaCodec.getOutputFormat());
                }
            } else if (index >= 0) {
                ByteBuffer data = this.mediaCodec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    onCodecConfig(data, info);
                } else if (info.size > 0) {
                    writeSample(data, info);
                }
                this.mediaCodec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    // The muxer takes the codec config from the output format.
    public void onCodecConfig(ByteBuffer data, MediaCodec.BufferInfo info) {
    }

    public void writeSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        this.muxer.writeSampleData(this.trackIndex, data, info);
    }

    public final void queueEndOfStream() {
        int index = this.mediaCodec.dequeueInputBuffer(10000L);
        if (index >= 0) {
            this.mediaCodec.queueInputBuffer(index, 0, 0, adjustPresentationTime(currentTimeUs()), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
