/*
 * Builds a QR code for an http URL off the main thread and shows it in a dialog. doInBackground
 * turns the host, user and password into the URL, encodes it to a bit matrix and paints one pixel
 * per module. onPostExecute then shows the bitmap in an ImageView dialog; a null result shows
 * nothing.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.zxing.common.BitMatrix;

import app.ui.handlers.MainDialogClickListener;

/**
 * Encodes "http://[user:password@]host:port/" as a QR code and shows it in a dialog. The
 * arguments are the host with port, the user and the password.
 */
public final class QrTask extends AsyncTask<String, Void, Bitmap> {
    public final Context context;

    public QrTask(Context context) {
        this.context = context;
    }

    @Override
    protected final Bitmap doInBackground(String... values) {
        // A null host yields null, so no dialog appears.
        if (values[0] == null) {
            return null;
        }
        // Credentials are added only for a non-empty user, and a null password becomes empty; user
        // "a b" with a null password gives "a%20b:@".
        String credentials = TextUtils.isEmpty(values[1]) ? "" : Uri.encode(values[1]) + ":" + Uri.encode(values[2] == null ? "" : values[2]) + "@";
        try {
            BitMatrix matrix = MainDialogClickListener.encodeQr("http://" + credentials + values[0] + "/");
            // RGB_565 is enough because only black and white are painted.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            ImageView imageView = new ImageView(this.context);
            imageView.setImageBitmap(bitmap);
            new AlertDialog.Builder(this.context).setView(imageView).setPositiveButton(android.R.string.ok, null).create().show();
        }
    }
}
