// Stand-in for the maker's UI library level meter: two horizontal bars, levels 0..100.
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class VUMeterView extends View {
    public long lastUpdateTime;
    private volatile int level1;
    private volatile int level2;
    private final Paint paint = new Paint();

    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setLevels(int first, int second) {
        level1 = first;
        level2 = second;
        postInvalidate();
    }

    public final int getLevel(int bar) {
        return bar == 0 ? level1 : level2;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight() / 2;
        int[] levels = {level1, level2};
        for (int i = 0; i < 2; i++) {
            int l = Math.max(0, Math.min(100, levels[i]));
            paint.setColor(l > 90 ? Color.RED : l > 75 ? Color.YELLOW : Color.GREEN);
            canvas.drawRect(0, i * h + 1, w * l / 100f, (i + 1) * h - 1, paint);
        }
    }
}
