// Stand-in for the licence server: it answers every check, asynchronously, with "not licensed".
package licensing;

import android.os.Handler;
import android.os.Looper;

public final class LicenseServer implements Runnable {
    public interface Callback {
        void dontAllow(int reason);
    }

    public static final int NOT_LICENSED = 0x0231;
    private final Callback callback;

    private LicenseServer(Callback callback) {
        this.callback = callback;
    }

    public static void check(Callback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new LicenseServer(callback), 1500L);
    }

    @Override
    public final void run() {
        callback.dontAllow(NOT_LICENSED);
    }
}
