package com.jalmevia.missouri.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalmevia.missouri.models.SFArt;
import com.jalmevia.missouri.utils.SFUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows one piece of art in the middle, at the art's size, turned in steps of 90 degrees.
 */
public class SFArtView extends FrameLayout {

    private final ImageView artImage;

    public SFArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        artImage = new ImageView(context);
        addView(artImage);
    }

    /** Null shows none. Art bundled as a drawable named like its media file shows offline. */
    public void setArt(SFArt art) {
        // Cleared first, so null art or a reused view shows nothing of the last art and no old
        // rotation.
        artImage.setImageDrawable(null);
        artImage.setRotation(0);
        if (art == null) {
            return;
        }
        // Width and height go through getDensityPixels before use as the image's size, centred in
        // the frame.
        artImage.setLayoutParams(new LayoutParams(SFUtils.getDensityPixels(art.getWidth(), getContext()),
                SFUtils.getDensityPixels(art.getHeight(), getContext()), Gravity.CENTER));
        URL url = null;
        try {
            url = new URL(art.getMedia());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A malformed media string leaves url null, and null is still passed on.
        SFUtils.loadRemoteImage(getContext(), url, artImage, true);
    }

    public void rotateArtLeft() {
        // Rotation is not wrapped; four left turns give -360.
        artImage.setRotation(artImage.getRotation() - 90);
    }

    public void rotateArtRight() {
        artImage.setRotation(artImage.getRotation() + 90);
    }

    /** The art as shown, at the view's size, transparent elsewhere. */
    public Bitmap getCanvasBitmap() {
        // Call only after layout: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the children, so the image appears at its current rotation.
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
