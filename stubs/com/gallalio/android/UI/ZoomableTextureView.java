// Stand-in for the maker's UI library preview view: a TextureView scaled about its centre.
package com.gallalio.android.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public final class ZoomableTextureView extends TextureView {
    public Surface surface;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // With fit set the view shows the whole frame at its laid-out size; otherwise it is scaled.
    public final void applyScale(double scale, boolean fit) {
        float s = fit || scale <= 0 ? 1.0f : (float) scale;
        setScaleX(s);
        setScaleY(s);
    }
}
