/*
 * Maps each of four radio ids to a power-line frequency code and writes it to the camera that the
 * options view finds for the changed group.
 */
package app.ui.handlers;

import android.widget.RadioGroup;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.VideoOptionsView;
import com.gallalio.android.usbdualcamerapro.R;

/**
 * Sets the power-line frequency of the panel's camera from the radio checked: 0 off, 1 50 Hz,
 * 2 60 Hz, 3 auto.
 */
public final class FrequencyCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final VideoOptionsView view;

    public FrequencyCheckListener(VideoOptionsView view) {
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        UVCCamera camera = view.findCamera(group);
        // Nothing is set when the view finds no camera for the group; an id that is none of the
        // four also leaves the camera unchanged.
        if (camera == null)
            return;
        if (checkedId == R.id.radioButtonDisable) {
            camera.setPowerlineFrequency(0);
        } else if (checkedId == R.id.radioButton50Hz) {
            camera.setPowerlineFrequency(1);
        } else if (checkedId == R.id.radioButton60Hz) {
            camera.setPowerlineFrequency(2);
        } else if (checkedId == R.id.radioButtonAuto) {
            camera.setPowerlineFrequency(3);
        }
    }
}
