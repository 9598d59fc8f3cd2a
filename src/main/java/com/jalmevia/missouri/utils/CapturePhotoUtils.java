/*
 * Two static bitmap helpers. One draws an optional overlay over a background into a new bitmap.
 * The other stores a bitmap in the shared image collection as a JPEG and removes the entry again
 * if writing fails.
 */
package com.jalmevia.missouri.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Log;

import java.io.OutputStream;

public class CapturePhotoUtils {

    /**
     * The background with the overlay (which may be null) drawn over it, stretched to the
     * background's size.
     */
    public static Bitmap overlay(Bitmap background, Bitmap overlay) {
        // A new bitmap is made, so neither input is changed. The size comes from the background,
        // so a 500×500 overlay on a 1080×1920 background is stretched to 1080×1920 without keeping
        // its aspect ratio.
        Bitmap combined = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(background, 0, 0, null);
        if (overlay != null) {
            canvas.drawBitmap(overlay, null, new Rect(0, 0, background.getWidth(), background.getHeight()), null);
        }
        return combined;
    }

    /**
     * Adds the picture to the gallery as a JPEG and returns the new entry's URI as a string, or
     * null when that fails.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, title);
        values.put(Images.Media.DESCRIPTION, description);
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, which is why only this value is
        // divided by 1000.
        values.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        try {
            // The row is created before any bytes are written, so if a later step throws, the
            // catch deletes that row.
            url = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream imageOut = cr.openOutputStream(url);
            try {
                // JPEG quality 90 on a 0–100 scale.
                source.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
            } finally {
                // Closing in finally releases the stream even if compress throws.
                imageOut.close();
            }
        } catch (Exception e) {
            Log.e("CapturePhotoUtils", "Failed to insert image", e);
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }
        return url != null ? url.toString() : null;
    }
}
