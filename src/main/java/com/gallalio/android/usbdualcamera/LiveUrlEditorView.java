/*
 * Builds the form for one streaming destination inside a scroll view: it inflates the editor
 * layout, fills the SRT mode and key length spinners, and watches the server field. Each change to
 * the server text runs updateForUrl, which enables the SRT options only for URLs that start with
 * srt:. buildEntry reads every field back into a LivePushUrl and returns null when the resulting
 * URL is not valid.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.gallalio.android.usbdualcamerapro.R;

import app.ui.handlers.AppUtils;
import app.ui.handlers.LivePushUrl;

import ui.OptionsCheckListener;

public class LiveUrlEditorView extends ScrollView implements TextWatcher {
    public EditText titleEdit;
    public EditText serverEdit;
    public EditText streamKeyEdit;
    /**
     * Its hint switches between the stream key and stream ID texts in updateForUrl.
     */
    public TextInputLayout streamKeyLayout;

    public AppCompatSpinner modeSpinner;
    public EditText latencyEdit;
    public EditText lossMaxTtlEdit;
    public EditText maxBwEdit;
    public EditText overheadBwEdit;
    public AppCompatSpinner keyLengthSpinner;
    public EditText passphraseEdit;
    public CheckBox moreOptionsCheck;
    public View rootView;
    public View srtOptionsView;

    /**
     * Each constructor builds the children through initViews, so all fields are set right after
     * construction.
     */
    public LiveUrlEditorView(Context context) {
        super(context);
        initViews();
    }
    public LiveUrlEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public LiveUrlEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The item order is relied on elsewhere. showUrlEditDialog maps the modes to indices 0 to 2
     * and the key lengths 24 and 32 to items 1 and 2, and buildEntry maps these indices back.
     */
    public static final String[] MODES = {"caller", "listener", "rendezvous"};
    public static final String[] KEY_LENGTHS = {"16", "24", "32"};

    public final void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_editor_rtmp, this);

        srtOptionsView = rootView.findViewById(R.id.ll_srt_options);
        titleEdit = rootView.findViewById(R.id.editTextTitle);
        serverEdit = rootView.findViewById(R.id.editTextLiveServer);
        streamKeyEdit = rootView.findViewById(R.id.editTextLiveStreamKey);
        streamKeyLayout = rootView.findViewById(R.id.textInputLayoutLiveStreamKey);

        latencyEdit = rootView.findViewById(R.id.editTextSrtLatency);
        lossMaxTtlEdit = rootView.findViewById(R.id.editTextSrtLossmaxttl);
        maxBwEdit = rootView.findViewById(R.id.editTextSrtMaxbw);
        overheadBwEdit = rootView.findViewById(R.id.editTextSrtOheadbw);
        passphraseEdit = rootView.findViewById(R.id.editTextSrtPassphrase);

        moreOptionsCheck = rootView.findViewById(R.id.checkbox_more_options);
        moreOptionsCheck.setOnCheckedChangeListener(new OptionsCheckListener(this, 1));

        ArrayAdapter<String> modesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, MODES);
        modesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> lengthsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, KEY_LENGTHS);
        lengthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner = rootView.findViewById(R.id.sp_mode);
        modeSpinner.setAdapter(modesAdapter);
        modeSpinner.setSelection(0);
        keyLengthSpinner = rootView.findViewById(R.id.sp_pbkeylen);
        keyLengthSpinner.setAdapter(lengthsAdapter);
        keyLengthSpinner.setSelection(0);

        // Runs before the watcher is attached and puts a new form into the non-SRT state: the
        // checkbox is disabled, the options are hidden and the hint reads stream key. This holds
        // provided the checkbox starts out enabled.
        updateForUrl("");
        serverEdit.addTextChangedListener(this);
    }

    public final void updateForUrl(String url) {
        boolean isSrt = url.toLowerCase().startsWith("srt:");
        if(isSrt) {
            if(!moreOptionsCheck.isEnabled()) {
                moreOptionsCheck.setEnabled(true);
                srtOptionsView.setVisibility(moreOptionsCheck.isChecked() ? View.VISIBLE : View.GONE);
                streamKeyLayout.setHint(streamKeyLayout.getResources().getText(R.string.stream_id_opt));
            }
        } else {
            if(moreOptionsCheck.isEnabled()) {
                moreOptionsCheck.setEnabled(false);
                srtOptionsView.setVisibility(View.GONE);
                streamKeyLayout.setHint(streamKeyLayout.getResources().getText(R.string.stream_key_opt));
            }
        }
    }

    /**
     * Returns null, after moving focus to the server field, when AppUtils.isValidUrl rejects the
     * built URL; callers must check for null.
     */
    public final LivePushUrl buildEntry() {
        LivePushUrl url = new LivePushUrl();
        url.title = titleEdit.getText().toString();
        url.rtmpServer = serverEdit.getText().toString();
        url.rtmpStreamKey = streamKeyEdit.getText().toString();

        {
            int index = modeSpinner.getSelectedItemPosition();
            // No selection gives -1, which leaves srtMode unset.
            if(index >= 0 && index < MODES.length) {
                url.srtMode = MODES[index];
            }
        }
        // Unparsable numbers fall back to -1
        long latency = -1;
        try {
            latency = Long.parseLong(latencyEdit.getText().toString());
        } catch (Exception ignored) {}
        url.srtLatency = latency;

        // The defaults 0 here and -1 for the overhead are the same ones parseUrlList uses for
        // these keys.
        url.srtLossMaxTtl = AppUtils.parseIntOrDefault(0, lossMaxTtlEdit.getText().toString());
        long maxBw = -1;
        try {
            maxBw = Long.parseLong(maxBwEdit.getText().toString());
        } catch (Exception ignored) {}
        url.srtMaxBw = maxBw;

        url.srtOverheadBw = AppUtils.parseIntOrDefault(-1, overheadBwEdit.getText().toString());
        // Item 0, "16", is stored as -1, the same as no key length, so it matches a missing key on
        // reload.
        url.srtKeyLength = -1;
        if(keyLengthSpinner.getSelectedItemPosition() == 1)
            url.srtKeyLength = 24;
        else if(keyLengthSpinner.getSelectedItemPosition() == 2)
            url.srtKeyLength = 32;

        url.srtPassphrase = passphraseEdit.getText().toString();
        url.rtmpUrl = AppUtils.buildUrl(url);
        if(!AppUtils.isValidUrl(url.rtmpUrl)) {
            serverEdit.requestFocus();
            return null;
        }
        return url;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Only afterTextChanged acts; it receives the whole new text of the server field.
        updateForUrl(s.toString());
    }
}
