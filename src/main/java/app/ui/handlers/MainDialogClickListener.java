/*
 * Handles a dialog click whose behaviour is chosen by the mode. The activity is held typed, and
 * two untyped arguments are cast per mode. Mode 0 shows a share dialog with a QR code for the
 * chosen server address. Mode 1 applies a chosen audio format by restarting capture. Mode 2 routes
 * the primary or secondary output track, and any other mode starts or stops publishing to the
 * chosen live URL. Each creator must pass the argument types its mode casts to.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.R;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.AudioFormatView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object firstArg;
    public final Object secondArg;

    public MainDialogClickListener(MainActivity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstArg = first;
        this.secondArg = second;
    }

    /**
     * Encodes the text as a 512 by 512 QR matrix and throws `WriterException` when the content
     * cannot be encoded.
     */
    public static BitMatrix encodeQr(String contents) throws WriterException {
        return new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 512, 512);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int localMode = mode;
        Object local1 = firstArg;
        Object local2 = secondArg;
        MainActivity act = activity;

        switch (localMode) {
            case 0: {
                ArrayList<String> addresses = (ArrayList<String>) local1;
                Button valueView = (Button) local2;
                USBCameraService service = act.cameraService;
                // If the server is not running, the click ends silently and no share dialog
                // appears.
                if (service == null || service.recorder == null || !service.recorder.running) return;
                MjpegServer server = service.recorder;
                String title = server.title;
                String address = addresses.get(which);
                String user = server.user;
                String pass = server.password;
                ClickForwarder forwarder = new ClickForwarder(0, valueView);
                // The plain address stays as the QR content if building the JSON throws.
                String qrContent = address;
                try {
                    JSONObject json = new JSONObject();
                    json.put("title", title);
                    json.put("url", address);
                    json.put("user", user);
                    json.put("password", pass);
                    // The result has the form `{"title":…,"url":…,"user":…,"password":…}`.
                    qrContent = json.toString();
                } catch (JSONException ignored) { }

                ContextThemeWrapper wrapper = new ContextThemeWrapper(act, R.style.Theme_AppCompat_Light_Dialog_Alert);
                View view = LayoutInflater.from(wrapper).inflate(com.gallalio.android.usbdualcamerapro.R.layout.dialog_share, null);
                ImageView imgQR = view.findViewById(com.gallalio.android.usbdualcamerapro.R.id.imageQR);
                Bitmap bitmap = null;

                // Render the QR code matrix as black and white pixels
                try {
                    // The UTF-8 bytes are re-read as ISO-8859-1, one char per byte, so the encoder
                    // receives the original byte sequence. For example, 'é' (two UTF-8 bytes)
                    // becomes two chars.
                    String emulatedString = new String(qrContent.getBytes(java.nio.charset.StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
                    BitMatrix matrix = encodeQr(emulatedString);
                    int width = matrix.getWidth();
                    int height = matrix.getHeight();
                    int[] pixels = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        int offset = y * width;
                        for (int x = 0; x < width; x++) {
                            int maskedValue = matrix.get(x, y) ? 1 : 0;
                            // A set module becomes opaque black and a clear one opaque white. At
                            // 512 by 512, that is 262144 pixels.
                            pixels[offset + x] = (maskedValue != 0) ? 0xff000000 : 0xffffffff;
                        }
                    }
                    bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                // The bitmap is null after a `WriterException`, so the image view is left empty.
                imgQR.setImageBitmap(bitmap);
                new AlertDialog.Builder(wrapper)
                        .setTitle(address)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(com.gallalio.android.usbdualcamerapro.R.string.back, forwarder)
                        .setNeutralButton(com.gallalio.android.usbdualcamerapro.R.string.learn_more, new StoreLinkClickListener(act, 0))
                        .setView(view)
                        .create().show();
                break;
            }
            case 1: {
                AudioFormatView audioView = (AudioFormatView) local1;
                AudioConfig currentFormat = (AudioConfig) local2;
                int DEFAULT_STATE = MainActivity.DEFAULT_STATE;
                Integer selectedRate = (Integer) audioView.sampleRateSpinner.getSelectedItem();
                Integer selectedChannel = (Integer) audioView.channelSpinner.getSelectedItem();
                Integer selectedBit = (Integer) audioView.bitSpinner.getSelectedItem();

                AudioConfig newFormat = null;
                // A format is built only when channel and bit depth are both selected. A missing
                // sample rate becomes 0.
                if (selectedChannel != null && selectedBit != null) {
                    if (selectedRate == null) {
                        newFormat = new AudioConfig(selectedBit, 0, selectedChannel);
                    } else {
                        newFormat = new AudioConfig(selectedBit, selectedRate, selectedChannel);
                    }
                }

                // The code continues when the selection is incomplete or differs from the current
                // format in any field. An identical selection does nothing.
                if (newFormat == null || currentFormat.channelCount != newFormat.channelCount ||
                        currentFormat.format != newFormat.format ||
                        currentFormat.sampleRate != newFormat.sampleRate) {
                    USBCameraService service = act.cameraService;
                    if (service == null) return;
                    // When no restart is allowed, the toast tells the user whether a connected
                    // client is the reason.
                    if (!service.shouldRestartCamera()) {
                        MjpegServer server = act.cameraService.recorder;
                        if (server != null && (server.isViewerConnected() || server.isPublisherConnected())) {
                            Toast.makeText(act, com.gallalio.android.usbdualcamerapro.R.string.client_connected_cannot_control, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(act, com.gallalio.android.usbdualcamerapro.R.string.cannot_change_size, Toast.LENGTH_LONG).show();
                        }
                    } else if (newFormat != null) {
                        int newChannel = newFormat.channelCount;
                        int newRate = newFormat.sampleRate;
                        int newBit = newFormat.format;
                        USBCameraService serviceRef = act.cameraService;
                        UVCCamera primaryCamera = serviceRef.primaryCamera;
                        UVCCamera secondaryCamera = serviceRef.secondaryCamera;
                        Size targetSize = null;
                        // The primary camera's preview size is preferred, then the secondary's.
                        // The new audio fields are set on the service before the task runs, so the
                        // restart uses them.
                        if (primaryCamera != null) targetSize = primaryCamera.getPreviewSize();
                        else if (secondaryCamera != null) targetSize = secondaryCamera.getPreviewSize();

                        if (targetSize != null) {
                            USBCameraService srv = act.cameraService;
                            int mode = srv.cameraMode;
                            long frameInterval = srv.frameInterval;
                            srv.bitResolution = newBit;
                            srv.sampleRate = newRate;
                            srv.channelCount2 = newChannel;
                            // The restart reuses the current size, camera mode and frame interval.
                            srv.executeTask(new ApplyResolutionTask(srv, targetSize.width, targetSize.height, mode, frameInterval, false));
                        } else {
                            USBCameraService srv = act.cameraService;
                            // With no UVC preview size, a restart happens only through
                            // `superCamera`, via `CameraServiceTask` code 2. Otherwise the change
                            // is dropped.
                            if (srv.superCamera != null) {
                                srv.bitResolution = newBit;
                                srv.sampleRate = newRate;
                                srv.channelCount2 = newChannel;
                                srv.executeTask(new CameraServiceTask(srv, 2));
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                AudioTrack primaryTrack = (AudioTrack) local1;
                AudioTrack secondaryTrack = (AudioTrack) local2;
                int DEFAULT_STATE = MainActivity.DEFAULT_STATE;
                // Item 0 routes the primary track and any other item the secondary one, each with
                // its own dialog title.
                if (which == 0) {
                    act.updateTrackRouting(primaryTrack, act.getString(com.gallalio.android.usbdualcamerapro.R.string.audio_out_routing) + "\uD83D\uDD09" + act.getString(com.gallalio.android.usbdualcamerapro.R.string.primary), true);
                } else {
                    act.updateTrackRouting(secondaryTrack, act.getString(com.gallalio.android.usbdualcamerapro.R.string.audio_out_routing) + "\uD83D\uDD09" + act.getString(com.gallalio.android.usbdualcamerapro.R.string.secondary), true);
                }
                break;
            }
            default: {
                ArrayList<LivePushUrl> urlList = (ArrayList<LivePushUrl>) local1;
                ArrayList<String> activePublisherList = (ArrayList<String>) local2;
                int DEFAULT_STATE = MainActivity.DEFAULT_STATE;
                // The chosen entry's address is built and then checked. Invalid addresses are
                // ignored.
                String streamAddress = AppUtils.buildUrl(urlList.get(which));
                if (AppUtils.isValidUrl(streamAddress)) {
                    // Publishing is toggled per address: an active one is stopped, otherwise
                    // `fabAction3` is disabled while the connection starts.
                    if (activePublisherList.contains(streamAddress)) {
                        act.cameraService.stopPublisher(streamAddress);
                    } else {
                        act.fabAction3.setEnabled(false);
                        Toast.makeText(act, com.gallalio.android.usbdualcamerapro.R.string.connecting, Toast.LENGTH_SHORT).show();
                        act.cameraService.startStreaming(streamAddress);
                    }
                }
                break;
            }
        }
    }
}
