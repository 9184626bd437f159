package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;

/**
 * Kind 3 is a tap on a push address: it opens the editor on that entry. The row id is the entry's
 * place in the whole list, which a search may show only part of.
 */
public final class UrlItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object target;

    public UrlItemClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (this.kind) {
            default:
                ((LivePushListActivity) this.target).showUrlEditDialog((int) id, false);
                return;
        }
    }
}
