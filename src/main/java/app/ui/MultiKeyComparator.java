package app.ui;

import android.view.View;

import com.gallalio.android.USBVideo.Size;

import config.CameraConfig;

import core.ViewSupport;
import core.ViewSupportApi21;

import java.util.Comparator;
import java.util.WeakHashMap;

import ordering.IndexedItem;

import ranges.RangeEntry;

/**
 * The mode fixes the ordering once. Each mode casts both arguments to its own type, so a
 * mismatched pair throws ClassCastException.
 */
public final class MultiKeyComparator implements Comparator {
    public final int mode;

    public MultiKeyComparator(int n) {
        this.mode = n;
    }

    @Override // Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                View view = (View) obj;
                View view2 = (View) obj2;
                WeakHashMap weakHashMap = ViewSupport.viewMap;
                float m = ViewSupportApi21.getZ(view);
                float m2 = ViewSupportApi21.getZ(view2);
                // Higher Z sorts first, so views run from top-most to bottom-most. Equal Z gives
                // 0.
                if (m > m2) {
                    return -1;
                }
                return m < m2 ? 1 : 0;
            case 1:
                // Ascending by the first element; an empty array throws
                // ArrayIndexOutOfBoundsException.
                return ((int[]) obj)[0] - ((int[]) obj2)[0];
            case 2:
                return ((View) obj).getTop() - ((View) obj2).getTop();
            case 3:
                return ((IndexedItem) obj).index - ((IndexedItem) obj2).index;
            case 4:
                // Mode 4 never returns. A null first argument throws what a_2.f builds from obj2,
                // and anything else throws ClassCastException.
                if (obj == null) {
                    throw android.support.v4.media.a_2.f(obj2);
                }
                throw new ClassCastException();
            case 5:
                RangeEntry rangeEntry = (RangeEntry) obj;
                RangeEntry rangeEntry2 = (RangeEntry) obj2;
                int i = rangeEntry.rank;
                int i2 = rangeEntry2.rank;
                // Higher rank sorts first. On equal rank, the larger last element of values sorts
                // first, and an empty values array counts as 0. For example, with equal ranks [3,
                // 9] comes before [5].
                if (i >= i2) {
                    if (i <= i2) {
                        int[] iArr = rangeEntry.values;
                        int i3 = iArr.length > 0 ? iArr[iArr.length - 1] : 0;
                        int[] iArr2 = rangeEntry2.values;
                        int i4 = iArr2.length > 0 ? iArr2[iArr2.length - 1] : 0;
                        if (i3 < i4) {
                            return 1;
                        }
                        if (i3 <= i4) {
                            return 0;
                        }
                    }
                    return -1;
                }
                return 1;
            case 6:
                CameraConfig cameraConfig = (CameraConfig) obj;
                CameraConfig cameraConfig2 = (CameraConfig) obj2;
                // Ascending by getOrder(), with equal orders giving 0.
                if (cameraConfig.getOrder() > cameraConfig2.getOrder()) {
                    return 1;
                }
                if (cameraConfig.getOrder() >= cameraConfig2.getOrder()) {
                    return 0;
                }
                return -1;
            default:
                // Lower type sorts first. Within one type, the larger area sorts first: 1920x1080
                // (2073600) comes before 1280x720 (921600).
                Size size = (Size) obj;
                Size size2 = (Size) obj2;
                int i5 = size.width * size.height;
                int i6 = size2.width * size2.height;
                int i7 = size.type;
                int i8 = size2.type;
                if (i7 > i8) {
                    return 1;
                }
                if (i7 < i8 || i5 > i6) {
                    return -1;
                }
                if (i5 >= i6) {
                    return 0;
                }
                return 1;
        }
    }
}
