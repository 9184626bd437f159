package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the video format dialog: one spinner entry per size of the camera, the current one
 * selected.
 */
public final class VideoFormatView extends LinearLayout {
    public final List<Size> sizes;
    public final Spinner sizeSpinner;

    public VideoFormatView(Context context, List<Size> sizes, Size current) {
        super(context);
        this.sizes = sizes;
        LayoutInflater.from(context).inflate(R.layout.layout_video_format, this);
        sizeSpinner = findViewById(R.id.spinnerSize);
        ArrayList<String> labels = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < sizes.size(); i++) {
            Size size = sizes.get(i);
            labels.add(UVCCamera.getFormatName(size.type) + " " + size.width + "x" + size.height);
            if (current != null && size.type == current.type && size.width == current.width && size.height == current.height)
                selected = i;
        }
        InternalCameraOptionsView.setItems(sizeSpinner, labels, selected);
    }

    // A copy of the chosen size, or null when the list is empty.
    public final Size getSelectedSize() {
        int position = sizeSpinner.getSelectedItemPosition();
        if (position < 0 || position >= sizes.size())
            return null;
        return new Size(sizes.get(position));
    }
}
