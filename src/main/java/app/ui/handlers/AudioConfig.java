package app.ui.handlers;

/**
 * An audio input format: sample format, sample rate and channel count.
 */
public final class AudioConfig {
    public final int format;
    public final int sampleRate;
    public final int channelCount;

    public AudioConfig(int format, int sampleRate, int channelCount) {
        this.format = format;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
