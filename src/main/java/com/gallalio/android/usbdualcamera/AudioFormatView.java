/*
 * Fills three spinners from a list of AudioConfig formats. Each spinner holds the distinct sample
 * rates, channel counts or format values, in the order they first appear. The entry matching
 * current is preselected. All three are filled through InternalCameraOptionsView.setItems.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gallalio.android.usbdualcamerapro.R;

import app.ui.handlers.AudioConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the audio format dialog: the sample rates, channel counts and resolutions of the input's
 * formats (AudioConfig entries), each spinner holding Integers with the current value selected.
 */
public final class AudioFormatView extends LinearLayout {
    public final Spinner sampleRateSpinner;
    public final Spinner channelSpinner;
    public final Spinner bitSpinner;

    public AudioFormatView(Context context, List formats, AudioConfig current) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_audio_format, this);
        sampleRateSpinner = findViewById(R.id.spinnerSampleRate);
        channelSpinner = findViewById(R.id.spinnerChannel);
        bitSpinner = findViewById(R.id.spinnerBit);
        // contains and indexOf compare Integers by value, so repeats across formats collapse. For
        // example, 48000/2, 48000/1 and 44100/2 give rates [48000, 44100] and channels [2, 1].
        ArrayList<Integer> rates = new ArrayList<>();
        ArrayList<Integer> channels = new ArrayList<>();
        ArrayList<Integer> bits = new ArrayList<>();
        for (Object item : formats) {
            AudioConfig config = (AudioConfig) item;
            if (!rates.contains(config.sampleRate))
                rates.add(config.sampleRate);
            if (!channels.contains(config.channelCount))
                channels.add(config.channelCount);
            if (!bits.contains(config.format))
                bits.add(config.format);
        }
        // A current value missing from the list gives indexOf -1, which setItems clamps to the
        // first item.
        InternalCameraOptionsView.setItems(sampleRateSpinner, rates, rates.indexOf(current.sampleRate));
        InternalCameraOptionsView.setItems(channelSpinner, channels, channels.indexOf(current.channelCount));
        InternalCameraOptionsView.setItems(bitSpinner, bits, bits.indexOf(current.format));
    }
}
