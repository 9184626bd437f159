/*
 * A panel of camera image controls bound to one USB camera held by a service. Seek bars and
 * auto-mode check boxes write to the camera as soon as they change, and syncControls reads every
 * value and support flag back into the widgets. Each control's tag selects its camera through
 * findCamera. When serviceRef yields no service, the handlers shown here do nothing. Dragging a
 * bar hides the other rows through highlightControl, and releasing it resyncs everything. When the
 * view leaves the window, the current values of camera cameraId are saved as JSON in the service's
 * preferences.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.gallalio.android.UI.LinearMaxLayout;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamerapro.R;

import app.ui.handlers.AppUtils;
import app.ui.handlers.FrequencyCheckListener;
import app.ui.handlers.ResetClickListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VideoOptionsView extends LinearMaxLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    public static final int zeroValue = 0;
    /**
     * Weak, so this view alone does not keep the service reachable; AppUtils.deref gives the
     * service or null, and null makes every handler here return early.
     */
    public WeakReference<USBCameraService> serviceRef;
    /**
     * Selects the camera whose values are saved on detach; the controls pick their camera by tag,
     * not by this field.
     */
    public int cameraId = 0;
    public SeekBar        brightnessBar;
    public SeekBar        contrastBar;
    public SeekBar        hueBar;
    public SeekBar        saturationBar;
    public SeekBar        sharpnessBar;
    public SeekBar        gammaBar;
    public SeekBar        whiteBalanceBar;
    public SeekBar        backlightBar;
    public SeekBar        gainBar;
    public SeekBar        irisBar;
    public SeekBar        focusBar;
    public SeekBar        panBar;
    public SeekBar        tiltBar;
    public SeekBar        zoomBar;
    public SeekBar        rollBar;
    public SeekBar        exposureBar;

    /**
     * Auto-mode boxes: on the next sync, a checked box disables its matching bar when the camera
     * supports that bar.
     */
    public CheckBox       whiteBalanceBox;
    public CheckBox       exposureModeBox;
    public CheckBox       autoFocusBox;
    public CheckBox       contrastBox;
    public CheckBox       hueBox;

    /**
     * Power line frequency choices; syncControls checks the button that matches the camera's
     * current value.
     */
    public RadioGroup     frequencyGroup;

    public VideoOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Looks up the camera named by the widget's tag, which must hold an Integer camera id; returns
     * null when the service is gone, and callers treat that as nothing to do.
     */
    public final UVCCamera findCamera(View v) {
        final USBCameraService service = (USBCameraService) AppUtils.deref(serviceRef);
        if (service == null)
            return null;
        return service.getCamera((Integer)v.getTag());
    }

    /**
     * Called by both constructors; every widget field is null until this runs.
     */
    public final void initViews() {
        // Inflating into this view makes the layout's widgets its children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_video_options, this);
        brightnessBar    = findViewById(R.id.seekBarBrightness);
        contrastBar      = findViewById(R.id.seekBarContrast);
        hueBar           = findViewById(R.id.seekBarHue);
        saturationBar    = findViewById(R.id.seekBarSaturation);
        sharpnessBar     = findViewById(R.id.seekBarSharpness);
        gammaBar         = findViewById(R.id.seekBarGamma);
        whiteBalanceBar  = findViewById(R.id.seekBarWhiteBalance);
        backlightBar     = findViewById(R.id.seekBarBacklightComp);
        gainBar          = findViewById(R.id.seekBarGain);
        irisBar          = findViewById(R.id.seekBarIris);
        focusBar         = findViewById(R.id.seekBarFocus);
        panBar           = findViewById(R.id.seekBarPan);
        tiltBar          = findViewById(R.id.seekBarTilt);
        zoomBar          = findViewById(R.id.seekBarZoom);
        rollBar          = findViewById(R.id.seekBarRoll);
        exposureBar      = findViewById(R.id.seekBarExposure);
        whiteBalanceBox  = findViewById(R.id.checkBoxWhiteBalance);
        exposureModeBox  = findViewById(R.id.checkBoxExposureMode);
        autoFocusBox     = findViewById(R.id.checkBoxAutoFocus);
        contrastBox      = findViewById(R.id.checkBoxContrast);
        hueBox           = findViewById(R.id.checkBoxHue);
        frequencyGroup   = findViewById(R.id.radioGroupFreq);

        brightnessBar  .setOnSeekBarChangeListener(this);
        contrastBar    .setOnSeekBarChangeListener(this);
        hueBar         .setOnSeekBarChangeListener(this);
        saturationBar  .setOnSeekBarChangeListener(this);
        sharpnessBar   .setOnSeekBarChangeListener(this);
        gammaBar       .setOnSeekBarChangeListener(this);
        whiteBalanceBar.setOnSeekBarChangeListener(this);
        backlightBar   .setOnSeekBarChangeListener(this);
        gainBar        .setOnSeekBarChangeListener(this);
        irisBar        .setOnSeekBarChangeListener(this);
        focusBar       .setOnSeekBarChangeListener(this);
        panBar         .setOnSeekBarChangeListener(this);
        tiltBar        .setOnSeekBarChangeListener(this);
        zoomBar        .setOnSeekBarChangeListener(this);
        rollBar        .setOnSeekBarChangeListener(this);
        exposureBar    .setOnSeekBarChangeListener(this);

        autoFocusBox   .setOnClickListener(this);
        whiteBalanceBox.setOnClickListener(this);
        exposureModeBox.setOnClickListener(this);
        contrastBox    .setOnClickListener(this);
        hueBox         .setOnClickListener(this);

        // Frequency changes and reset presses go to separate handler objects that receive this
        // view.
        frequencyGroup.setOnCheckedChangeListener(new FrequencyCheckListener(this));

        final Button btnReset = findViewById(R.id.buttonReset);
        btnReset.setOnClickListener(new ResetClickListener(3, this));
    }

    /**
     * Copies the camera's state into every widget, then enables only the controls the camera
     * reports as supported; a null camera or missing service leaves the widgets untouched.
     */
    public final void syncControls(UVCCamera camera) {
        final USBCameraService service = (USBCameraService) AppUtils.deref(serviceRef);
        if (camera == null || service == null)
            return;

        // Parameters are loaded once, on the first sync or save that finds them not yet loaded.
        if (!camera.paramsLoaded)
            camera.loadParams();

        // Each setProgress that changes a bar's value fires onProgressChanged, which ignores
        // fromUser and so writes that same value back to the camera.
        brightnessBar  .setProgress(camera.getBrightness());
        contrastBar    .setProgress(camera.getContrast());
        hueBar         .setProgress(camera.getHue());
        saturationBar  .setProgress(camera.getSaturation());
        sharpnessBar   .setProgress(camera.getSharpness());
        gammaBar       .setProgress(camera.getGamma());
        whiteBalanceBar.setProgress(camera.getWhiteBalance());
        backlightBar   .setProgress(camera.getBacklightComp());
        gainBar        .setProgress(camera.getGain());
        irisBar        .setProgress(camera.getIris());
        focusBar       .setProgress(camera.getFocus());
        panBar         .setProgress(camera.getPan());
        tiltBar        .setProgress(camera.getTilt());
        zoomBar        .setProgress(camera.getZoom());
        rollBar        .setProgress(camera.getRoll());
        exposureBar    .setProgress(camera.getExposure());

        // The boxes are set before the enable pass below, because that pass reads isChecked to
        // decide whether a supported bar stays enabled.
        autoFocusBox   .setChecked(camera.getAutoFocus());
        whiteBalanceBox.setChecked(camera.getAutoWhiteBalance());
        // exposure mode 1 is manual
        exposureModeBox.setChecked(camera.getExposureMode() != 1);
        contrastBox    .setChecked(camera.getAutoContrast());
        hueBox         .setChecked(camera.getAutoHue());

        // Support is tested per control with the flag values as given; a bar for an unsupported
        // control stays shown but disabled.
        brightnessBar  .setEnabled(camera.isProcessingControlSupported(-2147483647L));
        contrastBar    .setEnabled(camera.isProcessingControlSupported(-2147483646L));
        hueBar         .setEnabled(camera.isProcessingControlSupported(-2147483644L));
        saturationBar  .setEnabled(camera.isProcessingControlSupported(-2147483640L));
        sharpnessBar   .setEnabled(camera.isProcessingControlSupported(-2147483632L));
        gammaBar       .setEnabled(camera.isProcessingControlSupported(-2147483616L));
        whiteBalanceBar.setEnabled(camera.isProcessingControlSupported(-2147483584L));
        backlightBar   .setEnabled(camera.isProcessingControlSupported(-2147483392L));
        gainBar        .setEnabled(camera.isProcessingControlSupported(-2147483136L));
        irisBar        .setEnabled(camera.isCameraControlSupported(128L));
        focusBar       .setEnabled(camera.isCameraControlSupported(32L));
        panBar         .setEnabled(camera.isCameraControlSupported(2048L));
        // Pan and tilt are tested with the same flag, so they are enabled or disabled together.
        tiltBar        .setEnabled(camera.isCameraControlSupported(2048L));
        zoomBar        .setEnabled(camera.isCameraControlSupported(512L));
        rollBar        .setEnabled(camera.isCameraControlSupported(8192L));
        exposureBar    .setEnabled(camera.isCameraControlSupported(8L));

        // An auto mode that is on disables its supported bar.
        if (whiteBalanceBar.isEnabled())
            whiteBalanceBar.setEnabled(!whiteBalanceBox.isChecked());
        // Example: if exposure is supported and the camera's mode is not 1, the box is checked and
        // the exposure bar ends up disabled; an unsupported bar stays disabled whatever its box
        // says.
        if (exposureBar.isEnabled())
            exposureBar    .setEnabled(!exposureModeBox.isChecked());
        if (focusBar.isEnabled())
            focusBar       .setEnabled(!autoFocusBox.isChecked());

        // The boxes are enabled after the bars, so a checked box that is itself disabled has still
        // disabled its bar above.
        autoFocusBox   .setEnabled(camera.isCameraControlSupported(131072L));
        whiteBalanceBox.setEnabled(camera.isProcessingControlSupported(-2147479552L));
        exposureModeBox.setEnabled(camera.isCameraControlSupported(2L));
        contrastBox    .setEnabled(camera.isProcessingControlSupported(-2147221504L));
        hueBox         .setEnabled(camera.isProcessingControlSupported(-2147481600L));

        {
            final ViewGroup vg = frequencyGroup;
            // One support flag enables or disables every radio button; the auto button can be
            // disabled again in the next block.
            final boolean isSupported = camera.isProcessingControlSupported(-2147482624L);
            for (int i = 0, c = vg.getChildCount(); i < c; i++) {
                vg.getChildAt(i).setEnabled(isSupported);
            }
        }

        {
            // automatic power line frequency needs UVC 1.5 or later
            final String version = camera.getUvcVersion();
            // Example: version "1.0" disables the auto button and "1.5" enables it; a null or
            // non-numeric version leaves the button as the loop set it.
            if (version != null) {
                try {
                    final float versionf = Float.parseFloat(version);
                    findViewById(R.id.radioButtonAuto).setEnabled(versionf >= 1.5f);
                } catch (Exception e) {
                    // nop
                }
            }
        }

        // Values 0 to 3 each select one radio button; any other value leaves the group's current
        // selection unchanged.
        switch (camera.getPowerlineFrequency()) {
            case 0:
                frequencyGroup.check(R.id.radioButtonDisable);
                break;
            case 1:
                frequencyGroup.check(R.id.radioButton50Hz);
                break;
            case 2:
                frequencyGroup.check(R.id.radioButton60Hz);
                break;
            case 3:
                frequencyGroup.check(R.id.radioButtonAuto);
                break;
        }
    }

    /**
     * With restore false, every row of the control table except the group is hidden, and the group
     * gets the dark overlay, so only the row being dragged stays visible. With restore true, the rows
     * come back and the overlay moves to the parent. The group must be a direct child of the
     * table, or it is hidden along with the rest.
     */
    public final void highlightControl(View group, boolean restore) {
        // Only the table's direct children are hidden here; the power line group and the buttons
        // are outside the table and are toggled separately below.
        TableLayout vg = findViewById(R.id.cameraControlTable);
        for (int i = 0, c = vg.getChildCount(); i < c; ++i) {
            View child = vg.getChildAt(i);
            if (!child.equals(group))
                child.setVisibility(restore ? View.VISIBLE : View.INVISIBLE);
        }

        // The dark overlay swaps between the dragged row and the parent, so only one of the two is
        // dark at a time.
        group.setBackgroundColor(restore ? Color.TRANSPARENT : getResources().getColor(R.color.black_deep_overlay));
        findViewById(R.id.cameraControlParent).setBackgroundColor(restore ? getResources().getColor(R.color.black_deep_overlay) : Color.TRANSPARENT);
        findViewById(R.id.cameraControlPowerLineGroup).setVisibility(restore ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.cameraControlButtons).setVisibility(restore ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public final void onClick(View v) {
        // Each auto box writes its new state to the camera and then resyncs, which switches the
        // matching bar's enabled state.
        UVCCamera camera = findCamera(v);
        if (camera == null)
            return;

        if (v.getId() == R.id.checkBoxExposureMode) {
            CheckBox autoExposureBox = (CheckBox)v;
            // prepareExposureMode runs before any exposure mode is written, in both branches.
            camera.prepareExposureMode();
            if (autoExposureBox.isChecked()) {
                // Example: if the camera refuses 2 and still reports 1, it tries 8 and then 4; if
                // all are refused the mode stays 1, and the resync unchecks the box.
                camera.setExposureMode(2);
                // fall back to other automatic modes while the camera stays manual
                if (camera.getExposureMode() == 1) {
                    camera.setExposureMode(8);
                    if (camera.getExposureMode() == 1)
                        camera.setExposureMode(4);
                }
            } else {
                // Unchecked means mode 1, so after the resync the exposure bar is enabled if the
                // camera supports exposure.
                camera.setExposureMode(1);
            }
            syncControls(camera);
        } else if (v.getId() == R.id.checkBoxWhiteBalance) {
            camera.setAutoWhiteBalance(((CheckBox) v).isChecked());
            syncControls(camera);
        } else if (v.getId() == R.id.checkBoxAutoFocus) {
            camera.setAutoFocus(((CheckBox) v).isChecked());
            syncControls(camera);
        } else if (v.getId() == R.id.checkBoxContrast) {
            camera.setAutoContrast(((CheckBox) v).isChecked());
            syncControls(camera);
        } else if (v.getId() == R.id.checkBoxHue) {
            camera.setAutoHue(((CheckBox) v).isChecked());
            syncControls(camera);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final USBCameraService service = (USBCameraService) AppUtils.deref(serviceRef);
        if (service != null) {
            final UVCCamera camera = service.getCamera(cameraId);
            if (camera != null) {
                final String camKey = USBCameraService.settingsKey(camera.getDeviceName());
                if (camKey != null) {
                    if (!camera.paramsLoaded)
                        camera.loadParams();

                    try {
                        // Only the keys put here are stored: pan, tilt, roll and the auto contrast
                        // and hue states are not part of the record.
                        JSONObject set = new JSONObject();
                        set.put("brightness", camera.getBrightness());
                        set.put("contrast", camera.getContrast());
                        set.put("hue", camera.getHue());
                        set.put("saturation", camera.getSaturation());
                        set.put("sharpness", camera.getSharpness());
                        set.put("gamma", camera.getGamma());
                        set.put("white_balance", camera.getWhiteBalance());
                        set.put("back_light_comp", camera.getBacklightComp());
                        set.put("gain", camera.getGain());
                        set.put("focus", camera.getFocus());
                        set.put("zoom", camera.getZoom());
                        set.put("exposure", camera.getExposure());
                        set.put("iris", camera.getIris());

                        set.put("auto_focus", camera.getAutoFocus());
                        set.put("auto_white_balance", camera.getAutoWhiteBalance());
                        set.put("exposure_mode", camera.getExposureMode());

                        set.put("powerline_frequency", camera.getPowerlineFrequency());

                        final SharedPreferences prefs = service.prefs;
                        // All cameras share one JSON object under a single preference key, mapping
                        // each camera's settings key to its record, so only this camera's entry is
                        // replaced.
                        final String allset_str = prefs.getString("com.gallalio.android.usbdualcamerapro_" + "com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", "");
                        JSONObject allset;
                        try {
                            allset = new JSONObject(allset_str);
                        } catch (Exception e) {
                            // An empty or malformed stored string starts a new object, so any
                            // earlier entries for other cameras are dropped.
                            allset = new JSONObject();
                        }
                        allset.put(camKey, set);
                        final SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("com.gallalio.android.usbdualcamerapro_" + "com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", allset.toString());
                        // commit writes synchronously, so the record is stored before detach
                        // returns; any JSON error skips the save without notice.
                        edit.commit();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public final void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
        UVCCamera camera = findCamera(v);
        if (camera == null)
            return;

        // The bar's id chooses the setter, and the progress is passed on as is, with no scaling.
        switch (v.getId()) {
            case R.id.seekBarBrightness:
                camera.setBrightness(progress);
                break;
            case R.id.seekBarContrast:
                camera.setContrast(progress);
                break;
            case R.id.seekBarHue:
                camera.setHue(progress);
                break;
            case R.id.seekBarSaturation:
                camera.setSaturation(progress);
                break;
            case R.id.seekBarSharpness:
                camera.setSharpness(progress);
                break;
            case R.id.seekBarGamma:
                camera.setGamma(progress);
                break;
            case R.id.seekBarWhiteBalance:
                camera.setWhiteBalance(progress);
                break;
            case R.id.seekBarBacklightComp:
                camera.setBacklightComp(progress);
                break;
            case R.id.seekBarGain:
                camera.setGain(progress);
                break;
            case R.id.seekBarIris:
                camera.setIris(progress);
                break;
            case R.id.seekBarFocus:
                camera.setFocus(progress);
                break;
            case R.id.seekBarPan:
                camera.setPan(progress);
                break;
            case R.id.seekBarTilt:
                camera.setTilt(progress);
                break;
            case R.id.seekBarZoom:
                camera.setZoom(progress);
                break;
            case R.id.seekBarRoll:
                camera.setRoll(progress);
                break;
            case R.id.seekBarExposure:
                camera.setExposure(progress);
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // The bar's parent is passed as the group, so each bar must sit directly in a row that is
        // itself a direct child of the control table.
        highlightControl((View)seekBar.getParent(), false);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // camera can be null here; syncControls then returns at once, and only the row highlight
        // is restored.
        UVCCamera camera = findCamera(seekBar);

        // Resyncing before restoring means the rows reappear with the camera's current values and
        // enabled states.
        syncControls(camera);
        highlightControl((View)seekBar.getParent(), true);
    }

}
