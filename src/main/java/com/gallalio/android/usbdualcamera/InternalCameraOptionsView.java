package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gallalio.android.usbdualcamerapro.R;

import app.ui.handlers.CameraEntry;

import capture.CaptureSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Body of the options dialog of a picture-in-picture source. With a camera list (the phone camera)
 * it offers "no device" and the cameras, selection being the index of the current one or -1; with
 * none (the screen) it offers the enable box. Both offer the rotation, and the camera the corner.
 */
public final class InternalCameraOptionsView extends LinearLayout {
    public final Spinner cameraSpinner;
    public final CheckBox enableCheckBox;
    public final Spinner rotationSpinner;
    public final Spinner positionSpinner;

    public InternalCameraOptionsView(Context context, CaptureSource source, List<CameraEntry> cameras, int selection, boolean enabled) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_internal_camera_options, this);
        cameraSpinner = findViewById(R.id.spinnerCamera);
        enableCheckBox = findViewById(R.id.checkBoxEnable);
        rotationSpinner = findViewById(R.id.spinnerRotation);
        positionSpinner = findViewById(R.id.spinnerPosition);
        if (cameras != null) {
            ArrayList<String> labels = new ArrayList<>();
            labels.add(context.getString(R.string.no_device));
            for (CameraEntry entry : cameras)
                labels.add(entry.label);
            setItems(cameraSpinner, labels, selection + 1);
            enableCheckBox.setVisibility(View.GONE);
        } else {
            cameraSpinner.setVisibility(View.GONE);
            positionSpinner.setVisibility(View.GONE);
            enableCheckBox.setChecked(enabled);
        }
        setItems(rotationSpinner, Arrays.asList("0°", "90°", "180°", "270°"), source.rotation);
        setItems(positionSpinner, Arrays.asList("↖", "↗", "↙", "↘"), source.mode);
    }

    // Also fills the spinners of the audio and video format dialogs.
    public static void setItems(Spinner spinner, List<?> items, int position) {
        ArrayAdapter<?> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, Math.min(items.size() - 1, position)));
    }

    // Quarter turns clockwise, and the corner: bit 0 right, bit 1 bottom.
    public final void applyTo(CaptureSource source) {
        source.rotation = rotationSpinner.getSelectedItemPosition();
        source.mode = positionSpinner.getSelectedItemPosition();
    }
}
