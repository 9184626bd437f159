package overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.preference.PreferenceManager;

import app.overlay.OverlaySize;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * The watermark picture as I420 plus alpha, blended at position with padding. An animated picture
 * is kept in animatedDrawable, and updateRunnable, posted by the frame path, converts its current
 * frame. The buffers are guarded by this object's monitor.
 */
public final class WatermarkOverlay implements Runnable {
    public final WeakReference<Context> contextRef;
    public final SharedPreferences prefs;
    public final Runnable updateRunnable;
    // The picture file, as decoder source and as Uri
    public ImageDecoder.Source source;
    public Uri sourceUri;
    public ImageDecoder.OnHeaderDecodedListener listener;
    public Handler handler;
    public HandlerThread handlerThread;
    // Set while updateRunnable converts a frame
    public volatile boolean busy;
    public long lastUpdateTime;
    public ByteBuffer i420Buffer;
    public ByteBuffer alphaBuffer;
    public int width;
    public int height;
    public int position;
    public int padding;
    public AnimatedImageDrawable animatedDrawable;
    // The frame updateRunnable draws into, and the drawable it was made for
    public Bitmap bitmap;
    public Drawable lastFrame;

    public WatermarkOverlay(USBCameraService service) {
        this.contextRef = new WeakReference<>(service);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(service);
        File file = PicturePickerPreference.getPictureFile(service);
        this.source = ImageDecoder.createSource(file);
        this.sourceUri = Uri.fromFile(file);
        this.updateRunnable = this;
    }

    // The still picture, shrunk to fit maxWidth x maxHeight.
    public final Bitmap loadBitmap(int maxWidth, int maxHeight) throws IOException {
        listener = new OverlaySize(maxWidth, maxHeight);
        return ImageDecoder.decodeBitmap(source, listener);
    }

    @Override
    public final void run() {
        busy = true;
        synchronized (this) {
            AnimatedImageDrawable drawable = animatedDrawable;
            if (drawable != null && width > 0 && height > 0) {
                // A new drawable gets a new frame bitmap and buffers, 2 bytes per pixel each
                if (lastFrame != drawable) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    i420Buffer = ByteBuffer.allocateDirect(width * height * 2);
                    alphaBuffer = ByteBuffer.allocateDirect(width * height * 2);
                    drawable.setBounds(0, 0, width, height);
                    lastFrame = drawable;
                }
                bitmap.eraseColor(Color.TRANSPARENT);
                drawable.draw(new Canvas(bitmap));
                Decoder.nativeBitmapRGBAToI420Alpha(bitmap, i420Buffer, alphaBuffer);
            }
        }
        busy = false;
    }
}
