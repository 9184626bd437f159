// Stand-in for the USBAudio library's audio streaming interface descriptor of a USB device.
package app.audio;

import usbaudio.UsbAudioFormat;

public final class AudioInterface {
    public final int number;
    public final UsbAudioFormat[] formats;

    public AudioInterface(int number, UsbAudioFormat[] formats) {
        this.number = number;
        this.formats = formats;
    }
}
