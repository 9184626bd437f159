/*
 * Three SeekBars mirror three float gain fields on the service. Each bar starts at its gain times
 * 100, and every progress change writes progress/100 straight back to the field chosen by the
 * bar's id. The view is the listener of all three bars, so nothing else saves the values.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gallalio.android.usbdualcamerapro.R;

/**
 * Body of the mix volumes dialog: the gains of the USB audio, the second USB audio input and the
 * microphone, 0 to 200 %, each set on the service as its slider moves.
 */
public final class MixVolumeView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public final USBCameraService service;

    public MixVolumeView(Context context, USBCameraService service) {
        super(context);
        this.service = service;
        LayoutInflater.from(context).inflate(R.layout.layout_mix_volume, this);
        bind(R.id.seekBarUsbAudioMix, service.audioGainLeft);
        bind(R.id.seekBarSecondUsbAudioMix, service.audioGainRight);
        bind(R.id.seekBarMicrophoneMix, service.audioGainOut);
    }

    private void bind(int id, float gain) {
        SeekBar bar = findViewById(id);
        // Rounded to a whole percent, e.g. a gain of 1.5 shows as 150.
        bar.setProgress(Math.round(gain * 100));
        // The progress is set before the listener is attached, so the starting value is not
        // written back to the service.
        bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        float gain = progress / 100f;
        // Any bar other than the first two ids sets the microphone gain.
        if (bar.getId() == R.id.seekBarUsbAudioMix)
            service.audioGainLeft = gain;
        else if (bar.getId() == R.id.seekBarSecondUsbAudioMix)
            service.audioGainRight = gain;
        else
            service.audioGainOut = gain;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
