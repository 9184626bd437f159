package com.gallalio.android.usbdualcamera;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.VolumeView.VolumeView;

import java.lang.ref.WeakReference;

import capture.CaptureSource;

import media.CameraEventListener;
import usb.StreamProfile;

import app.ui.handlers.LayoutChangeListener;
import app.ui.handlers.MainServiceConnection;
import app.ui.handlers.ServiceStatusReceiver;
import app.ui.handlers.TextureListener;
import app.ui.handlers.WeakSurfaceListener;

/**
 * Most behaviour of this activity lives in native methods; the Java side declares fields and
 * signatures. Renaming a native method or changing its parameter or return types breaks its
 * binding to the native implementation.
 */
public final class MainActivity extends BaseAppActivity implements CameraEventListener {
    /**
     * Assigned in the static initializer below rather than at declaration.
     */
    public static final int DEFAULT_STATE;
    /**
     * Stays null until assigned, so any use must check for null.
     */
    public USBCameraService cameraService;
    public SharedPreferences prefs;
    public final ZoomableTextureView[] zoomViews = new ZoomableTextureView[3];
    public final WeakSurfaceListener[] renderers = new WeakSurfaceListener[3];
    public boolean recording = false;
    public boolean cameraOpened = false;
    public boolean streamStarted = false;
    public TextureView textureA;
    public TextureView textureB;
    public VolumeView volumeView;
    public VUMeterView vuMeterA;
    public VUMeterView vuMeterB;
    public FloatingActionMenu fabMenu;
    public FloatingActionButton fabAction1;
    public FloatingActionButton fabAction2;
    public FloatingActionButton fabAction3;
    public TextView infoText;
    public TextView infoText1;
    public TextView infoText2;
    public TextView infoText3;
    public final TextureListener textureListenerA = new TextureListener(this, 0);
    public final TextureListener textureListenerB = new TextureListener(this, 1);
    public ServiceStatusReceiver cameraCallback;
    public final ServiceStatusReceiver statusReceiver = new ServiceStatusReceiver(this, 0);
    public final TextView[] statusTexts = new TextView[2];
    public CheckBox optionCheck;
    public boolean pipEnabled = false;
    public boolean restartPending = false;
    public WeakReference weakRefA;
    public WeakReference weakRefB;
    public boolean firstLaunch = true;
    public double lastFps = 0.0;

    /**
     * Both start at 0, equal to DEFAULT_STATE.
     */
    public int curState = 0;
    public int prevState = 0;
    public boolean needsPermission = false;
    public boolean wasPaused = false;
    public final MainServiceConnection serviceConnection = new MainServiceConnection(this);
    public final LayoutChangeListener layoutListenerA = new LayoutChangeListener(this, 0);
    public final LayoutChangeListener layoutListenerB = new LayoutChangeListener(this, 1);

    static {
        DEFAULT_STATE = 0;
    }

    public static native String G();

    public final native void A();

    public final native void B();

    public final native void C(int value);

    public final native void D(int value);

    public final native void E(int value);

    public final native String[] F();

    public final native double H();

    public final native String I(AudioTrack track);

    public final native String J(UVCCamera camera);

    public final native PictureInPictureParams.Builder K();

    public final native String L();

    public final native void M();

    public final native boolean N();

    public final native void O(String text);

    public final native void P();

    public final native void Q(AudioTrack track, String text, boolean enabled);

    public final native void R();

    public final native void S(boolean enabled);

    public final native void T();

    public final native void U(StreamProfile profile, boolean enabled);

    public final native void V(boolean enabled);

    public final native void W(String title, DialogInterface.OnClickListener listener, String message);

    public final native void X(boolean enabled);

    public final native void Y();

    public final native void Z(int value, boolean enabled);

    public final native void a0();

    public final native void b0(AlertDialog dialog);

    public final native void c0();

    public final native void d0();

    public final native void e0(boolean enabled);

    public final native void f0();

    /**
     * These framework callbacks are native as well. Their declared signatures must stay exactly as
     * the base classes define them, or the framework will no longer call them.
     */
    @Override
    public final native void o();

    @Override
    public final native void onActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    public final native void onConfigurationChanged(Configuration newConfig);

    @Override
    public final native void onCreate(Bundle savedInstanceState);

    @Override
    public final native boolean onCreateOptionsMenu(Menu menu);

    @Override
    public final native void onDestroy();

    @Override
    public final native boolean onKeyUp(int keyCode, KeyEvent event);

    @Override
    public final native boolean onOptionsItemSelected(MenuItem item);

    @Override
    public final native void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig);

    @Override
    public final native boolean onPrepareOptionsMenu(Menu menu);

    @Override
    public final native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    @Override
    public final native void onResume();

    @Override
    public final native void onStart();

    @Override
    public final native void onStop();

    @Override
    public final native void p();

    public final native void q();

    public final native void r();

    public final native void s();

    public final native void t(TextureView view, CaptureSource settings, Size size, boolean firstOption, boolean secondOption, int firstValue, int secondValue);

    public final native void u();

    public final native void v();

    public final native Toolbar w();

    public final native void x(String[] values);

    public final native void y();

    public final native void z();
}
