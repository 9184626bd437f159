package app.ui;

import actionmode.ActionModeWrapper;
import actionmode.CompatActionMode;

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

import androidx.emoji2.text.f_2;
import androidx.emoji2.text.v_2;
import androidx.emoji2.text.y_2;
import androidx.fragment.app.g_2;
import androidx.fragment.app.i0_2;
import androidx.fragment.app.j0;
import androidx.fragment.app.m0_2;
import androidx.fragment.app.s0_2;
import androidx.fragment.app.s_2;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.k_2;
import androidx.preference.l_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.b1_2;
import androidx.recyclerview.widget.l0_2;
import androidx.recyclerview.widget.w_2;
import androidx.recyclerview.widget.x_2;

import app.codec.HwH264UvcDecoder;

import collection.CompactMap;
import collection.LongKeyMap;
import collection.SimpleMap;

import com.gallalio.android.USBVideo.IRawCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.QrInputPreference;
import com.gallalio.android.usbdualcamera.PrefFragment.QrTask;
import com.gallalio.android.usbdualcamera.USBCameraService;

import core.EmojiItemTable;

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

import menu.MenuItemWrapper;
import menu.MenuModel;
import menu.MenuWrapper;

import metadata.MetadataTable;

import pool.ObjectPool;

import signal.CancelListener;

import support.CompatMenuItem;

import util.Checks;

/**
 * One holder serves unrelated roles. The constructor or caller decides what target, helper, store
 * and extra hold, and each method casts them to its own role's types. Calling a method from
 * another role throws ClassCastException.
 */
public class ViewStateHolder implements CancelListener, l_2, k_2, IRawCallback {

    public Object target;
    public Object helper;
    public Object store;
    public Object extra;

    public ViewStateHolder() {
    }

    /**
     * Any variant other than 3, 4 or 9 gets the default set: a pool of 10, a map, a list and a
     * set. Variant 4 leaves target null until attachToRecyclerView.
     */
    public ViewStateHolder(int wrapperVariant) {
        switch (wrapperVariant) {
            case 3:
                store = new ArrayList();
                target = new HashMap();
                helper = new HashMap();
                break;
            case 4:
                helper = new b1_2(this);
                break;
            case 9:
                target = new CompactMap(0);
                helper = new SparseArray();
                store = new LongKeyMap();
                extra = new CompactMap(0);
                break;
            default:
                target = new ObjectPool(10);
                helper = new SimpleMap(0);
                store = new ArrayList();
                extra = new HashSet();
                break;
        }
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

    /**
     * Returns (c(view)/2 + e(view)) - (l()/2 + k()), with each half truncated. For example, c=200,
     * e=300, l=600 and k=0 give 400 - 300 = 100.
     */
    public static int distanceToCenter(View view, f_2 orientationHelper) {
        return ((orientationHelper.c(view) / 2) + orientationHelper.e(view)) - ((orientationHelper.l() / 2) + orientationHelper.k());
    }

    /**
     * Returns null when there are no children. On a tie in absolute distance, the earlier index is
     * kept.
     */
    public static View findCenterView(l0_2 layoutManager, f_2 helper) {
        int childCount = layoutManager.v();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        int center = (helper.l() / 2) + helper.k();
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.u(i);
            int distance = Math.abs(((helper.c(child) / 2) + helper.e(child)) - center);
            if (distance < minDistance) {
                minDistance = distance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * A fragment already in store throws and leaves store unchanged. k is set only after the add.
     */
    public void addFragment(s_2 fragment) {
        if (((ArrayList) store).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        synchronized (((ArrayList) store)) {
            ((ArrayList) store).add(fragment);
        }
        fragment.k = true;
    }

    @Override
    public boolean b(Preference preference, Object status) {
        ListPreference listPreference = (ListPreference) preference;
        CharSequence[] entries = listPreference.T;
        try {
            int index = Integer.parseInt((String) status);

            boolean z = false;
            if (index == 2) {
                z = true;
            }

            ((ListPreference) target).z(z);
            ((ListPreference) helper).z(z);
            ((SeekBarPreference) store).z(z);
            ((SeekBarPreference) extra).z(z);

            listPreference.B(entries[index]);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Passing the view already attached does nothing. The old view loses the scroll listener and
     * its U. The new view must have no U, and target is already replaced when that check throws.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        RecyclerView oldRecyclerView = (RecyclerView) this.target;
        b1_2 scrollListener = (b1_2) this.helper;
        if (oldRecyclerView != recyclerView) {
            if (oldRecyclerView != null) {
                ArrayList list;
                RecyclerView recyclerView2 = (RecyclerView) this.target;
                if (recyclerView2 != null && (list = recyclerView2.h0) != null) {
                    list.remove(scrollListener);
                }
                ((RecyclerView) this.target).U = null;
            }
            this.target = recyclerView;
            if (recyclerView != null) {
                if (recyclerView.U != null) {
                    throw new IllegalStateException("An instance of OnFlingListener already set.");
                }
                recyclerView.h(scrollListener);
                ((RecyclerView) this.target).U = this;
                new Scroller(((RecyclerView) this.target).getContext(), new DecelerateInterpolator());
                // Snaps right after attaching, so the list starts aligned.
                snapToTargetView();
            }
        }
    }

    @Override
    public boolean d(Preference preference) {
        new QrTask((Context) target).execute(((QrInputPreference) helper).qrValue, ((EditTextPreference) store).T, ((EditTextPreference) extra).T);
        return false;
    }

    /**
     * Index 0 is the horizontal offset and index 1 the vertical. An axis for which the layout
     * manager returns false stays 0.
     */
    public int[] calculateDistance(l0_2 layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.d()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        if (layoutManager.e()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    /**
     * Clears target too, so the next frame that needs decoding in onRaw builds a new decoder and
     * forwarder.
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
        if (list.contains(node)) {
            return;
        }
        // hashSet holds the nodes on the current recursion path, so meeting one again means a
        // cycle. Finished nodes are already in list and return early, so a shared dependency is
        // appended once.
        if (!hashSet.contains(node)) {
            hashSet.add(node);
            ArrayList dependencies = (ArrayList) ((SimpleMap) this.helper).get(node);
            if (dependencies != null) {
                int size = dependencies.size();
                for (int i = 0; i < size; i++) {
                    visit(dependencies.get(i), list, hashSet);
                }
            }
            hashSet.remove(node);
            list.add(node);
            return;
        }
        throw new RuntimeException("This graph contains cyclic dependencies");
    }

    /**
     * Returns null both for an unknown key and for a key cleared by makeInactive.
     */
    public s_2 findActiveFragment(String str) {
        m0_2 stateManager = (m0_2) ((HashMap) this.target).get(str);
        if (stateManager != null) {
            return stateManager.c;
        }
        return null;
    }

    /**
     * Checks each non-null entry, then recurses through fragment.t.c. The first match in map
     * iteration order wins.
     */
    public s_2 findFragmentByWho(String str) {
        for (m0_2 stateManager : (Collection<m0_2>) ((HashMap) this.target).values()) {
            if (stateManager != null) {
                s_2 fragment = stateManager.c;
                if (!str.equals(fragment.e)) {
                    fragment = fragment.t.c.findFragmentByWho(str);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * The vertical axis is checked first, and null is returned when neither axis applies.
     */
    public View findSnapView(l0_2 layoutManager) {
        if (layoutManager.e()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        }
        if (layoutManager.d()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        }
        return null;
    }

    /**
     * Matches the delegate by identity. When none matches, a new wrapper is created and cached, so
     * the list grows by one per new action mode.
     */
    public ActionModeWrapper getActionModeWrapper(CompatActionMode actionMode) {
        ArrayList arrayList = (ArrayList) this.store;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            ActionModeWrapper wrapper = (ActionModeWrapper) arrayList.get(i);
            if (wrapper != null && wrapper.delegate == actionMode) {
                return wrapper;
            }
        }
        ActionModeWrapper wrapper2 = new ActionModeWrapper((Context) this.extra, actionMode);
        arrayList.add(wrapper2);
        return wrapper2;
    }

    public ArrayList getActiveFragments() {
        ArrayList arrayList = new ArrayList();
        for (m0_2 stateManager : (Collection<m0_2>) ((HashMap) this.target).values()) {
            if (stateManager != null) {
                arrayList.add(stateManager);
            }
        }
        return arrayList;
    }

    /**
     * Keeps a null for every cleared slot, unlike getActiveFragments, which skips them and returns
     * the state managers rather than c.
     */
    public ArrayList getFragmentsWithNulls() {
        ArrayList arrayList = new ArrayList();
        for (m0_2 stateManager : (Collection<m0_2>) ((HashMap) this.target).values()) {
            if (stateManager != null) {
                arrayList.add(stateManager.c);
            } else {
                arrayList.add(null);
            }
        }
        return arrayList;
    }

    @Override
    public void onCancel() {
        View viewToAnimate = (View) this.target;
        viewToAnimate.clearAnimation();
        ((ViewGroup) this.helper).endViewTransition(viewToAnimate);
        ((g_2) this.store).e();
        if (i0_2.G(2)) {
            Log.v("FragmentManager", "Animation from operation " + ((s0_2) this.extra) + " has been cancelled.");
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
            if (service2.cameraReady || service2.isRtmpStarted() || service2.motionDetection.isEnabled() || (maybeHevc ? service2.recorder.isRecordingHevc() || service2.recorder.isStreamingHevc() : service2.recorder.isRecording()) || !service2.firstSaveQueue.isEmpty()) {

                if ((HwH264UvcDecoder) this.helper == null) {
                    this.helper = new HwH264UvcDecoder("video/hevc");
                }
                HwH264UvcDecoder decoder = (HwH264UvcDecoder) this.helper;
                boolean configured;
                synchronized (decoder) {
                    configured = decoder.configured;
                }
                // The first frame after creation only configures the decoder and requests a key
                // frame. It then returns, so that frame is neither decoded nor passed to the HEVC
                // write at the end.
                if (!configured) {
                    this.target = new FrameForwarder(camera, service2);
                    HwH264UvcDecoder newDecoder = (HwH264UvcDecoder) this.helper;
                    boolean legacyApi = service2.prefs.getBoolean("hw_use_legacy_api", false);
                    FrameForwarder forwarder = (FrameForwarder) this.target;
                    newDecoder.configured = true;
                    newDecoder.configData = null;
                    newDecoder.formatData = null;
                    newDecoder.width = videoWidth;
                    newDecoder.height = videoHeight;
                    newDecoder.useNewApi = !legacyApi;
                    newDecoder.callbackRef = new WeakReference<>(forwarder);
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
                    ((HwH264UvcDecoder) this.helper).release();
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
     * the lock addFragment uses, so callers can iterate while fragments are added.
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
     */
    public f_2 getHorizontalHelper(l0_2 layoutManager) {
        if (((w_2) this.extra) == null || ((w_2) this.extra).b != layoutManager) {
            this.extra = new w_2(layoutManager);
        }
        return (w_2) this.extra;
    }

    /**
     * Same caching as the horizontal helper, but held in store.
     */
    public f_2 getVerticalHelper(l0_2 layoutManager) {
        if (((x_2) this.store) == null || ((x_2) this.store).b != layoutManager) {
            this.store = new x_2(layoutManager);
        }
        return (x_2) this.store;
    }

    /**
     * An existing non-null entry for the same e is kept. A null slot left by makeInactive is
     * overwritten.
     */
    public void makeActive(m0_2 stateManager) {
        s_2 fragment = stateManager.c;
        HashMap hashMap = (HashMap) this.target;
        String str = fragment.e;
        if (hashMap.get(str) != null) {
            return;
        }
        ((HashMap) this.target).put(fragment.e, stateManager);
        if (i0_2.G(2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
        }
    }

    public void makeInactive(m0_2 stateManager) {
        s_2 fragment = stateManager.c;
        if (fragment.A) {
            ((j0) this.extra).d(fragment);
        }
        // Stores null instead of removing the key, so the slot still shows up in
        // getFragmentsWithNulls. The log runs only when a non-null value was replaced.
        if (((HashMap) this.target).put(fragment.e, null) == null) {
            return;
        }
        if (i0_2.G(2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }
    }

    public boolean dispatchActionItemClicked(CompatActionMode actionMode, MenuItem menuItem) {
        return ((ActionMode.Callback) this.target).onActionItemClicked(getActionModeWrapper(actionMode), new MenuItemWrapper((Context) this.extra, (CompatMenuItem) menuItem));
    }

    /**
     * Each distinct menu is wrapped once and cached in helper, so later calls for that menu reuse
     * the same wrapper.
     */
    public boolean dispatchCreateActionMode(CompatActionMode actionMode, Menu menu) {
        ActionMode.Callback callback = (ActionMode.Callback) this.target;
        ActionModeWrapper actionModeWrapper = getActionModeWrapper(actionMode);
        SimpleMap menuMap = (SimpleMap) this.helper;
        Menu menu2 = (Menu) menuMap.get(menu);
        if (menu2 == null) {
            menu2 = new MenuWrapper((Context) this.extra, (MenuModel) menu);
            menuMap.put(menu, menu2);
        }
        return callback.onCreateActionMode(actionModeWrapper, menu2);
    }

    /**
     * Stops quietly when there is no view, layout manager or snap child, and scrolls only when
     * some offset is non-zero.
     */
    public void snapToTargetView() {
        RecyclerView recyclerView = (RecyclerView) this.target;
        if (recyclerView == null) {
            return;
        }
        l0_2 layoutManager = recyclerView.m;
        if (layoutManager == null) {
            return;
        }
        View targetView = findSnapView(layoutManager);
        if (targetView == null) {
            return;
        }
        int[] distances = calculateDistance(layoutManager, targetView);
        if (distances[0] != 0 || distances[1] != 0) {
            ((RecyclerView) this.target).f0(distances[0], distances[1], false);
        }
    }

    /**
     * helper gets two chars per list entry, filled from field 4 of each entry. For example, 3
     * entries give char[6], and entry i writes at 2i and 2i+1. A code point in the BMP fills one
     * char and leaves the second slot at its default.
     */
    public ViewStateHolder(Typeface typeface, MetadataTable metadataTable) {
        this.extra = typeface;
        this.target = metadataTable;
        this.store = new v_2(1024);
        // Length of the metadata list vector
        int listOffset = metadataTable.fieldOffset(6);
        int listLength;
        if (listOffset != 0) {
            int vectorPosition = listOffset + metadataTable.position;
            // The vector starts at the stored int plus the int's own position, and its first int
            // is the element count. An absent field (offset 0) gives a length of 0.
            int vectorStart = ((ByteBuffer) metadataTable.buffer).getInt(vectorPosition) + vectorPosition;
            listLength = ((ByteBuffer) metadataTable.buffer).getInt(vectorStart);
        } else {
            listLength = 0;
        }
        this.helper = new char[listLength * 2];
        int listOffset2 = metadataTable.fieldOffset(6);
        int count;
        if (listOffset2 != 0) {
            int vectorPosition = listOffset2 + metadataTable.position;
            int vectorStart = ((ByteBuffer) metadataTable.buffer).getInt(vectorPosition) + vectorPosition;
            count = ((ByteBuffer) metadataTable.buffer).getInt(vectorStart);
        } else {
            count = 0;
        }
        for (int i2 = 0; i2 < count; i2++) {
            y_2 metadata = new y_2(this, i2);
            EmojiItemTable item = metadata.b();
            int idOffset = item.fieldOffset(4);
            Character.toChars(idOffset != 0 ? ((ByteBuffer) item.buffer).getInt(idOffset + item.position) : 0, (char[]) this.helper, i2 * 2);
            EmojiItemTable item2 = metadata.b();
            int codepointsOffset = item2.fieldOffset(16);
            int codepointsLength;
            if (codepointsOffset != 0) {
                int vectorPosition = codepointsOffset + item2.position;
                int vectorStart = ((ByteBuffer) item2.buffer).getInt(vectorPosition) + vectorPosition;
                codepointsLength = ((ByteBuffer) item2.buffer).getInt(vectorStart);
            } else {
                codepointsLength = 0;
            }
            // An entry whose code point list is absent or empty fails this check.
            Checks.checkArgument("invalid metadata codepoint length", codepointsLength > 0);
            v_2 metadataTrie = (v_2) this.store;
            EmojiItemTable item3 = metadata.b();
            int codepointsOffset2 = item3.fieldOffset(16);
            int codepointsLength2;
            if (codepointsOffset2 != 0) {
                int vectorPosition = codepointsOffset2 + item3.position;
                int vectorStart = ((ByteBuffer) item3.buffer).getInt(vectorPosition) + vectorPosition;
                codepointsLength2 = ((ByteBuffer) item3.buffer).getInt(vectorStart);
            } else {
                codepointsLength2 = 0;
            }
            // Passes the last valid index, which is length minus 1.
            metadataTrie.a(metadata, 0, codepointsLength2 - 1);
        }
    }
}
