package app.ui;

import android.util.Size;

import java.util.Comparator;

/**
 * The kind fixes the ordering. Kind 2 orders android.util.Size by area, smallest first, so the
 * first size that is large enough is also the cheapest one.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            default:
                Size size = (Size) a;
                Size otherSize = (Size) b;
                return Long.compare((long) size.getWidth() * size.getHeight(), (long) otherSize.getWidth() * otherSize.getHeight());
        }
    }
}
