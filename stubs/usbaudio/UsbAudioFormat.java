// Stand-in for the USBAudio library's format descriptor of a USB audio input.
package usbaudio;

public final class UsbAudioFormat {
    public final int resolution;
    public final int channelCount;
    public final int[] sampleRates;

    public UsbAudioFormat(int resolution, int channelCount, int[] sampleRates) {
        this.resolution = resolution;
        this.channelCount = channelCount;
        this.sampleRates = sampleRates;
    }
}
