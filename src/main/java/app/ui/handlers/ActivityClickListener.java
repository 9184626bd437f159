package app.ui.handlers;

import android.app.Activity;
import android.view.View;

/**
 * Kind 0 closes the target activity with RESULT_OK; kind 1 closes it with the result it has.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ActivityClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = (Activity) this.target;
        switch (this.kind) {
            case 0:
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
