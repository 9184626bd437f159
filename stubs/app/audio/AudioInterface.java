// Stand-in for the USBAudio library's audio streaming interface descriptor of a USB device.
package app.audio;

import usbaudio.UsbAudioFormat;

public final class AudioInterface {
    public final UsbAudioFormat[] formats;

    public AudioInterface(UsbAudioFormat[] formats) {
        this.formats = formats;
    }
}
