package run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Host;

/**
 * Runs the app under Robolectric: the host's part of a start from the launcher, with a stand-in USB
 * camera plugged in, and a screenshot of the main screen in target/screenshot.png. Not a test (its
 * name keeps it out of `mvn test`): `mvn -B test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class AppRun {
    @Test
    public void run() throws Exception {
        Application app = (Application) Host.context();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The frame rate shown over the preview
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disp_fps", true).commit();
        ServiceController<USBCameraService> service = Host.startService();
        ActivityController<MainActivity> controller = Host.launch(service.get());
        MainActivity activity = controller.get();
        Host.attach(Host.camera(1), true);
        // The licence check closes the app 1.5 s (of the main looper's clock) after the start.
        Host.waitIdle(() -> activity.infoText1.getVisibility() == View.GONE, 10000);
        Host.waitIdle(() -> activity.infoTexts[0].getText().length() > 0, 5000);

        View screen = activity.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + file.getAbsolutePath());

        controller.pause().stop().destroy();
        service.destroy();
        service.get().executor.awaitTermination(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
