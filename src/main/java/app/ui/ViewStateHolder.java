package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.HwH264UvcDecoder;

import com.gallalio.android.USBVideo.IRawCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.QrInputPreference;
import com.gallalio.android.usbdualcamera.PrefFragment.QrTask;
import com.gallalio.android.usbdualcamera.USBCameraService;

import app.ui.handlers.FrameForwarder;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One holder serves unrelated roles. The constructor or caller decides what target, helper, store
 * and extra hold, and each method casts them to its own role's types. Calling a method from
 * another role throws ClassCastException.
 */
public class ViewStateHolder implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, IRawCallback {

    public Object target;
    public Object helper;
    public Object store;
    public Object extra;

    public ViewStateHolder() {
    }

    public ViewStateHolder(Object target2, Object helper2, Object store2, Object extra2) {
        this.target = target2;
        this.helper = helper2;
        this.store = store2;
        this.extra = extra2;
    }

    /**
     * Only a weak reference to the camera is held. Both fields are set before registering, so a
     * callback that arrives at once already finds them.
     */
    public ViewStateHolder(UVCCamera camera, USBCameraService service) {
        this.extra = service;
        this.store = new WeakReference<>(camera);
        camera.setRawCallback(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object status) {
        ListPreference listPreference = (ListPreference) preference;
        CharSequence[] entries = listPreference.getEntries();
        try {
            int index = Integer.parseInt((String) status);

            boolean z = false;
            if (index == 2) {
                z = true;
            }

            ((ListPreference) target).setVisible(z);
            ((ListPreference) helper).setVisible(z);
            ((SeekBarPreference) store).setVisible(z);
            ((SeekBarPreference) extra).setVisible(z);

            listPreference.setSummary(entries[index]);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new QrTask((Context) target).execute(((QrInputPreference) helper).qrValue, ((EditTextPreference) store).getText(), ((EditTextPreference) extra).getText());
        return false;
    }

    /**
     * Clears target too, so the next frame that needs decoding in onRaw builds a new decoder and
     * forwarder.
     */
    public void releaseDecoder() {
        if (this.helper != null) {
            ((HwH264UvcDecoder) this.helper).release2();
            this.target = null;
            this.helper = null;
            Log.w("UVCHEVCCallback", "destroyDecoder hw");
        }
    }

    @Override
    public void onRaw(ByteBuffer nalu, long presentationTimeUs) {
        // Once the camera has been collected, frames are ignored.
        UVCCamera camera = ((WeakReference<UVCCamera>) this.store).get();
        if (camera != null) {
            USBCameraService service2 = (USBCameraService) this.extra;
            SparseIntArray sparseIntArray = USBCameraService.sparseIntArrayDefault;
            // True when hevcBypass is on and at least one camera slot is empty. It selects the
            // HEVC recording checks below and the HEVC write at the end.
            boolean maybeHevc = service2.hevcBypass && (service2.primaryCamera == null || service2.secondaryCamera == null);
            int videoWidth = camera.frameWidth;
            int videoHeight = camera.frameHeight;
            // Decoding runs only while something uses the frames: readiness, RTMP, motion
            // detection, recording or streaming, or a pending first save. Otherwise any decoder is
            // released.
            if (service2.cameraReady || service2.isRecording() || service2.motionDetection.isRunning() || (maybeHevc ? service2.recorder.isRecordingHevc() || service2.recorder.isStreamingHevc() : service2.recorder.isRecording()) || !service2.firstSaveQueue.isEmpty()) {

                if ((HwH264UvcDecoder) this.helper == null) {
                    this.helper = new HwH264UvcDecoder("video/hevc");
                }
                HwH264UvcDecoder decoder = (HwH264UvcDecoder) this.helper;
                boolean configured;
                synchronized (decoder) {
                    configured = decoder.started;
                }
                // The first frame after creation only configures the decoder and requests a key
                // frame. It then returns, so that frame is neither decoded nor passed to the HEVC
                // write at the end.
                if (!configured) {
                    this.target = new FrameForwarder(camera, service2);
                    HwH264UvcDecoder newDecoder = (HwH264UvcDecoder) this.helper;
                    boolean legacyApi = service2.prefs.getBoolean("hw_use_legacy_api", false);
                    FrameForwarder forwarder = (FrameForwarder) this.target;
                    newDecoder.started = true;
                    newDecoder.sps = null;
                    newDecoder.pps = null;
                    newDecoder.width = videoWidth;
                    newDecoder.height = videoHeight;
                    newDecoder.useOutputImage = !legacyApi;
                    newDecoder.listenerRef = new WeakReference<>(forwarder);
                    camera.requestKeyFrame();
                    return;
                }
                // The decode runs under the decoder's own lock, the same lock that guards the
                // configured read above.
                try {
                    HwH264UvcDecoder activeDecoder = (HwH264UvcDecoder) this.helper;
                    synchronized (activeDecoder) {
                        activeDecoder.decode(nalu, presentationTimeUs);
                    }
                } catch (Exception e) {
                    ((HwH264UvcDecoder) this.helper).release2();
                }
            } else {
                releaseDecoder();
            }

            // This runs whether or not a decode happened, except on the configuring frame.
            // Position is reset to 0 so the whole buffer is read wherever decoding left it. When
            // no parameter sets are found, a length of 0 and false are passed.
            if (maybeHevc && service2.recorder.needsHevcFrames()) {
                ((Buffer) nalu).position(0);
                ByteBuffer vps_sps_pps = UVCCamera.nativeExtractVpsspspps(nalu, nalu.remaining());
                service2.recorder.writeHevcFrame(nalu, nalu.remaining(), vps_sps_pps, vps_sps_pps != null ? vps_sps_pps.remaining() : 0, vps_sps_pps != null, videoWidth, videoHeight, presentationTimeUs);
            }
        }
    }

    /**
     * An empty store returns the shared immutable empty list. Otherwise the copy is taken under
     * the store's own lock, so callers can iterate while fragments are added.
     */
    public List getAddedFragments() {
        if (((ArrayList) this.store).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList arrayList = null;
        synchronized (((ArrayList) this.store)) {
            arrayList = new ArrayList((ArrayList) this.store);
        }
        return arrayList;
    }
}
