/*
 * Holds four untyped slots whose meaning is set by the constructor used, so one class can fill
 * several roles. In the snapping role, target is the attached RecyclerView and helper is the
 * idle-scroll listener. Store and extra cache the vertical and horizontal OrientationHelpers,
 * which findSnapView, calculateDistance and snapToTargetView use to centre the nearest child. In
 * the preference role, the slots hold the preferences or context the listeners act on. In the
 * camera role, store weakly holds the camera and extra holds the service, while onRaw fills helper
 * with a decoder and target with a frame forwarder. The default slots back a dependency sort in
 * visit and a fragment list copy.
 */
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

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.Pools;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.OrientationHelper;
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

public class ViewStateHolder extends RecyclerView.OnFlingListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, IRawCallback {

    /**
     * Each method casts these slots to the types its role needs, so a method is only usable on an
     * instance built for that role.
     */
    public Object target;
    public Object helper;
    public Object store;
    public Object extra;

    public ViewStateHolder() {
    }

    /**
     * Variant 4 leaves target, store and extra null, so the first attach sees no old view and the
     * orientation helpers are built lazily. Unlisted variants get the pool, graph map, list and
     * set.
     */
    public ViewStateHolder(int wrapperVariant) {
        switch (wrapperVariant) {
            case 3:
                store = new ArrayList();
                target = new HashMap();
                helper = new HashMap();
                break;
            case 4:
                // The scroll listener snaps once scrolling stops.
                helper = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            snapToTargetView();
                        }
                    }
                };
                break;
            case 9:
                target = new ArrayMap(0);
                helper = new SparseArray();
                store = new LongSparseArray();
                extra = new ArrayMap(0);
                break;
            default:
                target = new Pools.SimplePool(10);
                helper = new SimpleArrayMap(0);
                store = new ArrayList();
                extra = new HashSet();
                break;
        }
    }

    /**
     * onPreferenceChange expects target and helper to be ListPreferences and store and extra to be
     * SeekBarPreferences. onPreferenceClick instead expects a Context, a QrInputPreference and two
     * EditTextPreferences.
     */
    public ViewStateHolder(Object target2, Object helper2, Object store2, Object extra2) {
        this.target = target2;
        this.helper = helper2;
        this.store = store2;
        this.extra = extra2;
    }

    /**
     * Registers this holder with the camera so onRaw receives its frames. The weak reference keeps
     * this holder from holding the camera reachable.
     */
    public ViewStateHolder(UVCCamera camera, USBCameraService service) {
        this.extra = service;
        this.store = new WeakReference<>(camera);
        camera.setMjpegCallback(this);
    }

    /**
     * Returns (c(view)/2 + e(view)) - (l()/2 + k()), with each half truncated. For example, c=200,
     * e=300, l=600 and k=0 give 400 - 300 = 100.
     * (c, e, l, k: getDecoratedMeasurement, getDecoratedStart, getTotalSpace, getStartAfterPadding.)
     */
    public static int distanceToCenter(View view, OrientationHelper orientationHelper) {
        return ((orientationHelper.getDecoratedMeasurement(view) / 2) + orientationHelper.getDecoratedStart(view)) - ((orientationHelper.getTotalSpace() / 2) + orientationHelper.getStartAfterPadding());
    }

    /**
     * Returns the child whose decorated centre is nearest the container centre, or null with no
     * children. Ties keep the earlier child because the test is strict: with centre 300, children
     * centred at 250 and 350 both score 50, and the first wins.
     */
    public static View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        int center = (helper.getTotalSpace() / 2) + helper.getStartAfterPadding();
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(((helper.getDecoratedMeasurement(child) / 2) + helper.getDecoratedStart(child)) - center);
            if (distance < minDistance) {
                minDistance = distance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        CharSequence[] entries = listPreference.getEntries();
        try {
            // A non-numeric value, or an index past the entries, is caught and returns false,
            // which rejects the change. The visibility calls run before entries[index], so they
            // may already have taken effect.
            int index = Integer.parseInt((String) newValue);

            boolean visible = false;
            // Only entry "2" shows the four dependent preferences; "0" or "1" hides them.
            if (index == 2) {
                visible = true;
            }

            ((ListPreference) target).setVisible(visible);
            ((ListPreference) helper).setVisible(visible);
            ((SeekBarPreference) store).setVisible(visible);
            ((SeekBarPreference) extra).setVisible(visible);

            listPreference.setSummary(entries[index]);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Passing the view already attached does nothing. The old view loses the scroll listener and
     * its U. The new view must have no U, and target is already replaced when that check throws.
     * (U is the view's OnFlingListener.)
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        RecyclerView oldRecyclerView = (RecyclerView) this.target;
        RecyclerView.OnScrollListener scrollListener = (RecyclerView.OnScrollListener) this.helper;
        // Attaching the same view again is a no-op, which keeps the scroll listener from being
        // added twice.
        if (oldRecyclerView != recyclerView) {
            if (oldRecyclerView != null) {
                ArrayList list;
                RecyclerView recyclerView2 = (RecyclerView) this.target;
                if (recyclerView2 != null) {
                    recyclerView2.removeOnScrollListener(scrollListener);
                }
                ((RecyclerView) this.target).setOnFlingListener(null);
            }
            this.target = recyclerView;
            if (recyclerView != null) {
                if (recyclerView.getOnFlingListener() != null) {
                    throw new IllegalStateException("An instance of OnFlingListener already set.");
                }
                recyclerView.addOnScrollListener(scrollListener);
                ((RecyclerView) this.target).setOnFlingListener(this);
                new Scroller(((RecyclerView) this.target).getContext(), new DecelerateInterpolator());
                // Snaps at once so an already laid-out list is centred without waiting for a
                // scroll to end.
                snapToTargetView();
            }
        }
    }

    /** Flings are not snapped: returning false lets the view fling as usual. */
    @Override
    public boolean onFling(int velocityX, int velocityY) {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new QrTask((Context) target).execute(((QrInputPreference) helper).qrValue, ((EditTextPreference) store).getText(), ((EditTextPreference) extra).getText());
        // Returning false reports the click as not handled by this listener.
        return false;
    }

    /**
     * Each axis gets the child's offset from centre only when the layout scrolls that way. For
     * example, a horizontal list with an offset of 100 gives {100, 0}.
     */
    public int[] calculateDistance(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    /**
     * Clears both the forwarder and the decoder, so the next frame that needs decoding builds and
     * configures new ones. A second call does nothing.
     */
    public void releaseDecoder() {
        if (this.helper != null) {
            ((HwH264UvcDecoder) this.helper).release();
            this.target = null;
            this.helper = null;
            Log.w("UVCHEVCCallback", "destroyDecoder hw");
        }
    }

    /** Depth-first visit that appends {@code node} after its dependencies and rejects cycles. */
    public void visit(Object node, ArrayList list, HashSet hashSet) {
        // Nodes already emitted are skipped, so a shared dependency appears once in the list.
        if (list.contains(node)) {
            return;
        }
        // hashSet holds the nodes on the current recursion path. If A depends on B and B on A,
        // visiting A reaches A again while it is still on the path, and the method throws.
        if (!hashSet.contains(node)) {
            hashSet.add(node);
            ArrayList dependencies = (ArrayList) ((SimpleArrayMap) this.helper).get(node);
            if (dependencies != null) {
                int size = dependencies.size();
                for (int i = 0; i < size; i++) {
                    visit(dependencies.get(i), list, hashSet);
                }
            }
            // The node leaves the path and is appended only after all its dependencies, so every
            // dependency precedes its dependents in the list.
            hashSet.remove(node);
            list.add(node);
            return;
        }
        throw new RuntimeException("This graph contains cyclic dependencies");
    }

    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Vertical is checked first, so a layout that scrolls both ways picks its view by vertical
        // distance alone.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        }
        if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        }
        return null;
    }

    @Override
    public void onRaw(ByteBuffer nalu, long presentationTimeUs) {
        UVCCamera camera = ((WeakReference<UVCCamera>) this.store).get();
        // Once the camera is collected, frames are dropped entirely, including the HEVC write
        // below.
        if (camera != null) {
            USBCameraService service2 = (USBCameraService) this.extra;
            SparseIntArray sparseIntArray = USBCameraService.sparseIntArrayDefault;
            // True when the bypass is on and at least one of the two camera slots is empty.
            boolean maybeHevc = service2.hevcBypass && (service2.primaryCamera == null || service2.secondaryCamera == null);
            int videoWidth = camera.frameWidth;
            int videoHeight = camera.frameHeight;
            // Decoding runs only while some consumer needs frames: readiness, recording, motion
            // detection, the recorder mode matching maybeHevc, or a pending first save. Otherwise
            // the decoder is released.
            if (service2.cameraReady || service2.isRecording() || service2.motionDetection.isRunning() || (maybeHevc ? service2.recorder.isRecordingHevc() || service2.recorder.isStreamingHevc() : service2.recorder.isRecording()) || !service2.firstSaveQueue.isEmpty()) {

                if ((HwH264UvcDecoder) this.helper == null) {
                    this.helper = new HwH264UvcDecoder("video/hevc");
                }
                HwH264UvcDecoder decoder = (HwH264UvcDecoder) this.helper;
                boolean configured;
                // The started flag is read under the decoder's lock, the same lock that guards
                // decode.
                synchronized (decoder) {
                    configured = decoder.started;
                }
                // The first frame after creation only configures the decoder and requests a key
                // frame. It then returns, so that frame is neither decoded nor passed to the HEVC
                // write below.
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
                    // The preference defaults to false, so output images are used unless the
                    // legacy API is chosen.
                    newDecoder.useOutputImage = !legacyApi;
                    // The decoder gets only a weak reference; target holds the forwarder strongly.
                    newDecoder.listenerRef = new WeakReference<>(forwarder);
                    camera.requestKeyFrame();
                    return;
                }
                // Decode failures are caught and release the decoder, so the camera callback
                // returns normally.
                try {
                    HwH264UvcDecoder activeDecoder = (HwH264UvcDecoder) this.helper;
                    synchronized (activeDecoder) {
                        activeDecoder.decode(nalu, presentationTimeUs);
                    }
                } catch (Exception e) {
                    ((HwH264UvcDecoder) this.helper).release();
                }
            } else {
                releaseDecoder();
            }

            // Raw frames reach the recorder whether or not they were decoded.
            if (maybeHevc && service2.recorder.needsHevcFrames()) {
                ((Buffer) nalu).position(0);
                ByteBuffer vps_sps_pps = UVCCamera.nativeExtractVpsspspps(nalu, nalu.remaining());
                // With no parameter sets found, the length is 0 and the flag false.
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

    /**
     * The helper is cached in extra and rebuilt only when its b is not the same layoutManager
     * instance.
     * (b is the helper's getLayoutManager().)
     */
    public OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (this.extra == null || ((OrientationHelper) this.extra).getLayoutManager() != layoutManager) {
            this.extra = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return (OrientationHelper) this.extra;
    }

    public OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // Cached in store under the same rule as the horizontal helper in extra.
        if (this.store == null || ((OrientationHelper) this.store).getLayoutManager() != layoutManager) {
            this.store = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return (OrientationHelper) this.store;
    }

    /**
     * Returns without scrolling when no view is attached, there is no layout manager, or there are
     * no children.
     */
    public void snapToTargetView() {
        RecyclerView recyclerView = (RecyclerView) this.target;
        if (recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View targetView = findSnapView(layoutManager);
        if (targetView == null) {
            return;
        }
        int[] distances = calculateDistance(layoutManager, targetView);
        // Scrolls only on a nonzero offset. After the smooth scroll ends, the idle callback finds
        // offset 0 and the snapping stops.
        if (distances[0] != 0 || distances[1] != 0) {
            ((RecyclerView) this.target).smoothScrollBy(distances[0], distances[1]);
        }
    }
}
