/*
 * Shows VideoOverlayFragment in the shared dialog layout with a single Close button. The OK button
 * is relabelled and the Cancel button is hidden, and each gets an ActivityClickListener with a
 * different code. The result starts as canceled.
 */
package com.gallalio.android.usbdualcamera;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbdualcamerapro.R;

import app.ui.handlers.ActivityClickListener;

public class VideoOverlayActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content, new VideoOverlayFragment());
        fragmentTransaction.commit();

        final Button buttonClose = findViewById(R.id.buttonOk);
        // The layout's OK button is reused for closing.
        buttonClose.setOnClickListener(new ActivityClickListener(this, 0));
        buttonClose.setText(R.string.close);
        final Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new ActivityClickListener(this, 1));
        // Cancel keeps its listener, but as a gone view it cannot be pressed.
        buttonCancel.setVisibility(View.GONE);
        setResult(RESULT_CANCELED);
    }

}
