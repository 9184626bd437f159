/*
 * Holds one of four orderings chosen by the constructor's mode and applies it to raw objects. Mode
 * 0 puts views with higher elevation first. Mode 1 orders int arrays by their first element. Mode
 * 2 orders views top to bottom. Any other mode orders sizes by type and then by area.
 */
package app.ui;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.gallalio.android.USBVideo.Size;

import java.util.Comparator;
import java.util.WeakHashMap;

public final class MultiKeyComparator implements Comparator {
    /**
     * Fixed at construction, and compare casts both arguments to the type this mode expects.
     */
    public final int mode;

    public MultiKeyComparator(int n) {
        this.mode = n;
    }

    @Override // Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                View view = (View) obj;
                View otherView = (View) obj2;
                float m = ViewCompat.getZ(view);
                float m2 = ViewCompat.getZ(otherView);
                // Views with a higher Z sort first, so Z 4 against Z 2 gives -1.
                if (m > m2) {
                    return -1;
                }
                return m < m2 ? 1 : 0;
            case 1:
                return ((int[]) obj)[0] - ((int[]) obj2)[0];
            case 2:
                return ((View) obj).getTop() - ((View) obj2).getTop();
            default:
                Size size = (Size) obj;
                Size size2 = (Size) obj2;
                // Area is the secondary key and applies only when both types are equal.
                int i5 = size.width * size.height;
                int i6 = size2.width * size2.height;
                int i7 = size.type;
                int i8 = size2.type;
                if (i7 > i8) {
                    return 1;
                }
                // For equal types the larger area comes first, so 1920x1080 against 1280x720 gives
                // -1.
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
