/*
 * Downloads a notification thumbnail and scales it to a square icon sized from the screen density;
 * any failure yields null.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;

class ThumbnailDownloader {
    private int iconSize;

    ThumbnailDownloader(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displaymetrics);
        // 64 times scaledDensity, which also reflects the user's font scale. Example: 2.0 gives
        // 128 pixels per side.
        iconSize = (int) (64 * displaymetrics.scaledDensity);
    }

    Bitmap downloadThumbnail(String url) {
        try {
            InputStream is = new URL(url).openStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, null);
                // Scales to a square without keeping the aspect ratio. A stream that doesn't
                // decode gives a null bitmap; the scale call then throws, and null is returned.
                bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
                return bitmap;
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
