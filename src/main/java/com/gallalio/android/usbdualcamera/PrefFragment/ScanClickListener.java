package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;

import app.ui.handlers.AppUtils;
import app.ui.handlers.StoreLinkClickListener;

import java.lang.ref.WeakReference;

/**
 * Kind 5 is the editor's Scan button: the dialog stays open and the QR scanner app is asked for a
 * text (request 1), which onActivityResult puts into the focused field, else the server field.
 * Without the scanner app, its store page opens.
 */
public final class ScanClickListener implements DialogInterface.OnClickListener {
    public final LivePushListActivity activity;
    public final int kind;
    public final LiveUrlEditorView editorView;

    public ScanClickListener(LivePushListActivity activity, int kind, LiveUrlEditorView editorView) {
        this.activity = activity;
        this.kind = kind;
        this.editorView = editorView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            default: {
                AppUtils.setDialogClosable(dialog, false);
                View focused = this.editorView.findFocus();
                this.activity.shareTextTarget = new WeakReference(focused instanceof EditText ? focused : this.editorView.serverEdit);
                try {
                    this.activity.startActivityForResult(new Intent("com.example.android.barmaker.SCAN"), 1);
                } catch (ActivityNotFoundException e) {
                    new StoreLinkClickListener(this.activity, 1).onClick(dialog, which);
                }
                return;
            }
        }
    }
}
