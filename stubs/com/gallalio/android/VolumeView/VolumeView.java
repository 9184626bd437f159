// Stand-in for the maker's VolumeView library view (a plain view here).
package com.gallalio.android.VolumeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class VolumeView extends View {
    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
