package util;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
    // length is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). Must be called on a Looper thread.
    public static void show(int length, Context context, String message) {
        Toast.makeText(context, message, length).show();
    }
}
