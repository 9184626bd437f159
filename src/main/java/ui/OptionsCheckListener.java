/*
 * Shows the editor's SRT options panel when the box is checked, and removes it from the layout
 * with GONE when unchecked.
 */
package ui;

import android.view.View;
import android.widget.CompoundButton;

import com.gallalio.android.usbdualcamera.LiveUrlEditorView;

/**
 * Kind 1 is the editor's "more options" box: it shows or hides the SRT options.
 */
public final class OptionsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public OptionsCheckListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
            // Every kind takes this branch, so target must be a LiveUrlEditorView.
            default:
                ((LiveUrlEditorView) this.target).srtOptionsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                return;
        }
    }
}
