package listeners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.gallalio.android.usbdualcamera.VideoOutputOptionsActivity;

/**
 * Kind 1 is OK of the video output options: the edits are kept (nothing is written back on exit)
 * and the screen closes with RESULT_OK.
 */
public final class PrefsClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public PrefsClickListener(Object target, int kind, SharedPreferences prefs) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default:
                VideoOutputOptionsActivity activity = (VideoOutputOptionsActivity) this.target;
                activity.saveOnExit = false;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
        }
    }
}
