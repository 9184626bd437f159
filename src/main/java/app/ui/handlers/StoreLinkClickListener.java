/*
 * Dialog button handler that opens a store listing, a fixed app page in mode 0 and the page from
 * the barmaker_url string resource in any other mode. Each mode first tries its primary URI with a
 * VIEW intent and falls back to a web store page if that launch throws; a failure of the fallback
 * is ignored, so the click never throws.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gallalio.android.usbdualcamerapro.R;

public final class StoreLinkClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Context context;

    public StoreLinkClickListener(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                Context context = this.context;
                try {
                    // Tries the market scheme first, which needs an installed store app; the catch
                    // falls through to the web page.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.android.WebCam")).addFlags(268435456));
                } catch (Exception e1) {
                    try {
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.WebCam")).addFlags(268435456));
                    } catch (Exception e2) {
                    }
                }
                return;
            default:
                Context context2 = this.context;
                try {
                    // The primary link comes from a string resource, and the fallback web page is
                    // hard-coded.
                    context2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(context2.getString(R.string.barmaker_url))).addFlags(268435456));
                } catch (Exception e1) {
                    try {
                        context2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.barmaker")).addFlags(268435456));
                    } catch (Exception e2) {
                    }
                }
                return;
        }
    }
}
