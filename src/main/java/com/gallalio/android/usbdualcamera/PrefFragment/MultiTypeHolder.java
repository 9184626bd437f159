/*
 * The kind set by each constructor decides which of several unrelated jobs an instance does, and
 * the five Object slots hold that job's objects. Kind 0 handles a preference click for a custom
 * font. Kind 1 draws a reveal scrim and an icon over a view group. Kind 2 describes a font
 * provider request in toString. Kind 3 holds a motion layout with two lists. Kind 4 receives
 * compressed camera frames and feeds hardware or software H.264 decoders, plus an optional raw
 * recording path. Each method casts slots to the types one kind stores, so it must only be called
 * on that kind.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.preference.Preference;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.math.MathUtils;

import app.codec.HwH264UvcDecoder;
import app.ui.handlers.DialogButtonListener;
import app.ui.handlers.FrameForwarder;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.USBVideo.IRawCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MultiTypeHolder implements Preference.OnPreferenceClickListener, IRawCallback {
    // Selects which role this instance plays; the slots below hold different objects per role.
    public final int kind;
    /**
     * Slots by kind: kind 0 holds prefs, context and two preferences, with the fragment in fifth.
     * Kind 1 holds the delegate twice, the paint, the reveal point and the drawable. Kind 2 holds
     * authority, package, query, certificates and an id. Kind 4 holds the forwarder, the hardware
     * decoder, the software decoder, a weak camera reference and the service.
     */
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;

    /**
     * The overlay must be both a Delegate and a ViewGroup, and setWillNotDraw(false) makes the
     * group run its draw pass. The scrim paint is anti-aliased and starts fully transparent, so no
     * scrim shows until setOverlayColor is called.
     */
    public MultiTypeHolder(CircularRevealHelper.Delegate overlay) {
        this.kind = 1;
        this.first = (ViewGroup)overlay;
        this.second = (ViewGroup)((View)overlay);
        ((View)overlay).setWillNotDraw(false);
        new Path();
        new Paint(7);
        this.third = new Paint(1);
        ((Paint)this.third).setColor(0);
    }

    public MultiTypeHolder(VideoOverlayFragment owner, SharedPreferences prefs, Context context, Preference removeStyle, Preference addStyle) {
        this.kind = 0;
        this.fifth = owner;
        this.first = prefs;
        this.second = context;
        this.third = removeStyle;
        this.fourth = addStyle;
    }

    /**
     * Draws the host's own content first, then a full-size scrim when its alpha is non-zero, then
     * the drawable centred on the reveal point.
     */
    public void drawOverlay(Canvas canvas) {
        Paint paint = (Paint)this.third;
        ViewGroup overlayHost = (ViewGroup)this.first;
        ViewGroup overlayView = (ViewGroup)this.second;
        CircularRevealWidget.RevealInfo point = (CircularRevealWidget.RevealInfo)this.fourth;
        // A radius of Float.MAX_VALUE is the marker setPoint stores for a reveal that covers the
        // whole view.
        boolean needsRender = point == null || point.radius == Float.MAX_VALUE;
        if (needsRender) {
            ((CircularRevealHelper.Delegate)overlayHost).actualDraw(canvas);
            if (Color.alpha(paint.getColor()) != 0) {
                canvas.drawRect(0.0F, 0.0F, (float)overlayView.getWidth(), (float)overlayView.getHeight(), paint);
            }
        } else {
            ((CircularRevealHelper.Delegate)overlayHost).actualDraw(canvas);
            if (Color.alpha(paint.getColor()) != 0) {
                canvas.drawRect(0.0F, 0.0F, (float)overlayView.getWidth(), (float)overlayView.getHeight(), paint);
            }
        }

        Drawable drawable = (Drawable)this.fifth;
        // The icon is drawn only when both a drawable and a reveal point are set.
        if (drawable != null && this.fourth != null) {
            Rect bounds = drawable.getBounds();
            // Centres the drawable on the point: with a = 100 and a bounds width of 40, px is 80.
            // (a is the point's centerX.)
            float px = ((CircularRevealWidget.RevealInfo)this.fourth).centerX - (float)bounds.width() / 2.0F;
            float py = ((CircularRevealWidget.RevealInfo)this.fourth).centerY - (float)bounds.height() / 2.0F;
            canvas.translate(px, py);
            ((Drawable)this.fifth).draw(canvas);
            // Undoes the translation so that later drawing on this canvas is not shifted.
            canvas.translate(-px, -py);
        }

    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (TextUtils.isEmpty(((SharedPreferences)this.first).getString("custom_font", ""))) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("font/ttf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ((VideoOverlayFragment)this.fifth).startActivityForResult(intent, 6);
        } else {
            (new AlertDialog.Builder((Context)this.second)).setTitle(R.string.custom_font).setMessage(R.string.custom_font_remove_prompt).setPositiveButton(android.R.string.yes, new DialogButtonListener(3, this)).setNegativeButton(android.R.string.no, null).create().show();
        }

        return true;
    }

    /**
     * Clears the forwarder together with the hardware decoder, so onRaw rebuilds and reconfigures
     * both on a later frame. The software decoder is re-created in the same way.
     */
    public void releaseDecoders() {
        if ((HwH264UvcDecoder)this.second != null) {
            ((HwH264UvcDecoder)this.second).release();
            this.second = null;
            this.first = null;
            Log.w("UVCH264Callback", "destroyDecoder hw");
        }

        if ((Decoder)this.third != null) {
            ((Decoder)this.third).release();
            this.third = null;
            Log.w("UVCH264Callback", "destroyDecoder sw");
        }

    }

    /**
     * True only when the host reports itself opaque and there is no reveal point or the reveal is
     * full. A partial reveal leaves parts of the view uncovered.
     */
    public boolean isOverlayActive() {
        boolean opaque = ((CircularRevealHelper.Delegate)this.first).actualIsOpaque();
        if (opaque) {
            CircularRevealWidget.RevealInfo point = (CircularRevealWidget.RevealInfo)this.fourth;
            boolean pointDefault = point == null || point.radius == Float.MAX_VALUE;
            if (pointDefault) {
                return true;
            }
        }

        return false;
    }

    /**
     * The invalidate call makes the change appear on the next draw pass.
     */
    public void setDrawable(Drawable drawable) {
        this.fifth = drawable;
        ((ViewGroup)this.second).invalidate();
    }

    public void setOverlayColor(int color) {
        ((Paint)this.third).setColor(color);
        ((ViewGroup)this.second).invalidate();
    }

    /**
     * Copies the caller's values into an owned RevealInfo, so later changes to the argument do not
     * affect drawing. A null argument clears the reveal.
     */
    public void setPoint(CircularRevealWidget.RevealInfo point) {
        ViewGroup hostView = (ViewGroup)this.second;
        if (point == null) {
            this.fourth = null;
        } else {
            CircularRevealWidget.RevealInfo current = (CircularRevealWidget.RevealInfo)this.fourth;
            if (current == null) {
                this.fourth = new CircularRevealWidget.RevealInfo(point);
            } else {
                current.centerX = point.centerX;
                current.centerY = point.centerY;
                current.radius = point.radius;
            }

            // A radius that reaches the farthest corner is stored as the full-reveal marker, and
            // 1e-4 absorbs float error. For example, in a 300x400 view with centre (0,0) the
            // corner distance is 500, so a radius of 500 becomes MAX_VALUE.
            if (point.radius + 1.0E-4F >= MathUtils.distanceToFurthestCorner(
                point.centerX,
                point.centerY,
                0.0F,
                0.0F,
                (float)hostView.getWidth(),
                (float)hostView.getHeight()
            )) {
                ((CircularRevealWidget.RevealInfo)this.fourth).radius = Float.MAX_VALUE;
            }
        }

        hostView.invalidate();
    }

    /**
     * Returns a copy with the marker turned back into a real radius for the current size. For
     * example, centre (100,100) in a 300x400 view gives sqrt(200²+300²) ≈ 360.6.
     */
    public CircularRevealWidget.RevealInfo getPointCopy() {
        CircularRevealWidget.RevealInfo p = (CircularRevealWidget.RevealInfo)this.fourth;
        if (p == null) {
            return null;
        } else {
            CircularRevealWidget.RevealInfo out = new CircularRevealWidget.RevealInfo(p);
            if (out.radius == Float.MAX_VALUE) {
                out.radius = MathUtils.distanceToFurthestCorner(
                    out.centerX,
                    out.centerY,
                    0.0F,
                    0.0F,
                    (float)((ViewGroup)this.second).getWidth(),
                    (float)((ViewGroup)this.second).getHeight()
                );
            }

            return out;
        }
    }

    @Override
    public void onRaw(ByteBuffer yuv, long presentationTimeUs) {
        UVCCamera camera = (UVCCamera)((WeakReference)this.fourth).get();
        if (camera != null) {
            USBCameraService service = (USBCameraService)this.fifth;
            // Raw H.264 bypass applies only when it is enabled and at least one of the two camera
            // slots is empty.
            boolean useH264Bypass = service.h264Bypass
                && (service.primaryCamera == null || service.secondaryCamera == null);
            int width = camera.frameWidth;
            int height = camera.frameHeight;
            // Decoders are kept only while something needs decoded frames: readiness, recording,
            // motion detection, recorder activity or pending saves. When all of these are idle the
            // decoders are released.
            if (!service.cameraReady
                && !service.isRecording()
                && !service.motionDetection.isRunning()
                && (!useH264Bypass
                    ? !service.recorder.isRecording()
                    : !service.recorder.isRecording() && !service.recorder.isStreaming())
                && service.firstSaveQueue.isEmpty()) {
                this.releaseDecoders();
            } else if (service.hardwareEnabled) {
                if ((HwH264UvcDecoder)this.second == null) {
                    this.second = new HwH264UvcDecoder("video/avc");
                }

                HwH264UvcDecoder hwDecoder = (HwH264UvcDecoder)this.second;
                boolean configured;
                // Reads started under the decoder's lock, the same lock that wraps decode below.
                synchronized (hwDecoder) {
                    configured = hwDecoder.started;
                }

                // On the first frame after creation the decoder is configured instead of decoding.
                // It gets the frame size, cleared parameter sets, the output mode and a forwarder
                // to the camera and service. A key frame is then requested, and this frame is
                // dropped, including the bypass write.
                if (!configured) {
                    this.first = new FrameForwarder(camera, service);
                    HwH264UvcDecoder pending = (HwH264UvcDecoder)this.second;
                    boolean legacyApi = service.prefs.getBoolean("hw_use_legacy_api", false);
                    FrameForwarder forwarder = (FrameForwarder)this.first;
                    pending.started = true;
                    pending.sps = null;
                    pending.pps = null;
                    pending.width = width;
                    pending.height = height;
                    // Image output is used unless the hw_use_legacy_api preference is true.
                    pending.useOutputImage = !legacyApi;
                    pending.listenerRef = new WeakReference<>(forwarder);
                    camera.requestKeyFrame();
                    return;
                }

                try {
                    HwH264UvcDecoder active = (HwH264UvcDecoder)this.second;
                    synchronized (active) {
                        active.decode(yuv, presentationTimeUs);
                    }
                } catch (Exception decodeError) {
                    ((HwH264UvcDecoder)this.second).release();
                    this.second = null;
                    service.hardwareEnabled = false;
                }
            } else {
                if ((Decoder)this.third == null) {
                    Decoder created = new Decoder();
                    created.nativeHandle = 0L;
                    this.third = created;
                }

                // A native handle of 0 means the native decoder does not exist yet. It is created,
                // a key frame is requested and this frame is dropped.
                if (((Decoder)this.third).nativeHandle == 0L) {
                    ((Decoder)this.third).create();
                    camera.requestKeyFrame();
                    return;
                }

                ByteBuffer[] planes = ((Decoder)this.third)
                    .decode(yuv, yuv.remaining());
                // decode returns null when no picture is ready, and otherwise returns the Y, U and
                // V planes.
                if (planes != null) {
                    int hStride = ((Decoder)this.third).getFrameWidth();
                    int vStride = ((Decoder)this.third).getFrameHeight();
                    // Chroma planes have half the luma rows. Row strides are plane sizes divided
                    // by row counts: for 1280x720, a Y plane of 921600 bytes gives 1280 and a U
                    // plane of 230400 bytes over 360 rows gives 640.
                    int chromaStride = vStride >> 1;
                    ByteBuffer y = planes[0];
                    ByteBuffer u = planes[1];
                    ByteBuffer v = planes[2];
                    int ySize = y.remaining();
                    int uSize = u.remaining();
                    int vSize = v.remaining();
                    camera.putImage(
                        y,
                        u,
                        v,
                        ySize / vStride,
                        uSize / chromaStride,
                        vSize / chromaStride,
                        1,
                        1,
                        1,
                        0,
                        0,
                        hStride,
                        vStride,
                        presentationTimeUs
                    );
                }
            }

            // Rewinds to the start so the recorder receives the whole compressed frame. When the
            // frame has no SPS/PPS, a length of 0 and false are passed.
            if (useH264Bypass && service.recorder.acceptsRawH264()) {
                yuv.position(0);
                ByteBuffer spspps = UVCCamera.nativeExtractSpspps(yuv, yuv.remaining());
                service.recorder
                    .writeRawH264(
                        yuv,
                        yuv.remaining(),
                        spspps,
                        spspps != null ? spspps.remaining() : 0,
                        spspps != null,
                        width,
                        height,
                        presentationTimeUs
                    );
            }

        }
    }

    @Override
    public String toString() {
        // Only kind 2 builds a description. It lists authority, package, query and each
        // certificate set in brackets, with every certificate in Base64 using flag 0, which is
        // Base64.DEFAULT. Other kinds use Object's default.
        switch (this.kind) {
            case 2:
                List certs = (List)this.fourth;
                StringBuilder sb = new StringBuilder();
                sb.append(
                    "FontRequest {mProviderAuthority: "
                        + (String)this.first
                        + ", mProviderPackage: "
                        + (String)this.second
                        + ", mQuery: "
                        + (String)this.third
                        + ", mCertificates:"
                );

                for (int i = 0; i < certs.size(); i++) {
                    sb.append(" [");
                    List set = (List)certs.get(i);

                    for (int j = 0; j < set.size(); j++) {
                        sb.append(" \"");
                        byte[] byteArray = (byte[])set.get(j);
                        String base64 = Base64.encodeToString(byteArray, 0);
                        sb.append(base64);
                        sb.append("\"");
                    }

                    sb.append(" ]");
                }

                sb.append("}");
                sb.append("mCertificatesArray: 0");
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * The camera is wrapped in a WeakReference, and the holder registers itself as the camera's
     * frame callback. Decoders are built lazily in onRaw.
     */
    public MultiTypeHolder(UVCCamera camera, USBCameraService service) {
        this.kind = 4;
        this.fifth = service;
        this.fourth = new WeakReference<>(camera);
        camera.setMjpegCallback(this);
    }

    /**
     * Stores the motion layout with two new empty lists in second and fifth.
     */
    public MultiTypeHolder(MotionLayout motionLayout) {
        this.kind = 3;
        this.second = new ArrayList();
        this.fifth = new ArrayList();
        this.first = motionLayout;
    }

    public MultiTypeHolder(String providerAuthority, String providerPackage, String query, List certificates) {
        this.kind = 2;
        // Authority, package and certificates must be non-null or a NullPointerException is
        // thrown, but query may be null.
        providerAuthority = Objects.requireNonNull(providerAuthority);
        this.first = providerAuthority;
        providerPackage = Objects.requireNonNull(providerPackage);
        this.second = providerPackage;
        this.third = query;
        certificates = Objects.requireNonNull(certificates);
        this.fourth = certificates;
        // The id joins the three strings with dashes: "auth", "pkg" and "q" give "auth-pkg-q", and
        // a null query appears as "null".
        this.fifth = providerAuthority + "-" + providerPackage + "-" + query;
    }
}
