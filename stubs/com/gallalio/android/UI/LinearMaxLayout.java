// Stand-in for the maker's UI library LinearLayout that never grows past 90% of the screen.
package com.gallalio.android.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

public class LinearMaxLayout extends LinearLayout {
    public LinearMaxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearMaxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        super.onMeasure(cap(widthMeasureSpec, dm.widthPixels * 9 / 10), cap(heightMeasureSpec, dm.heightPixels * 9 / 10));
    }

    private static int cap(int spec, int max) {
        int size = View.MeasureSpec.getSize(spec);
        if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.UNSPECIFIED || size > max) {
            return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
        }
        return spec;
    }
}
