/*
 * Helpers for parsing a JSON asset, converting dp and sp units to pixels, and loading an image
 * into an ImageView with Picasso. The image comes from a URL, or from a bundled drawable when the
 * URL's file name matches one. The short loadRemoteImage overloads funnel into the eight-argument
 * version, which uses getResId to find drawables by reflection.
 */
package com.jalmevia.missouri.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.jalmevia.missouri.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SFUtils {

    /**
     * Reads the asset into a byte array sized by available() and parses it as UTF-8; an
     * IOException, such as a missing asset, is printed and yields null, while malformed JSON is
     * thrown as JSONException.
     */
    public static JSONObject loadJSONFromAsset(final Context context, final String fileName) throws JSONException {
        JSONObject json = null;
        try {

            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            if (buffer != null) {
                json = new JSONObject(new String(buffer, "UTF-8"));
            }

            return json;

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

    }

    public static int getDensityPixels(final int units, final Context context) {
        // Uses the system display metrics from Resources.getSystem(), not the passed context's;
        // the cast truncates the float result toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, units, Resources.getSystem().getDisplayMetrics());
    }

    public static float getDensityPixels(final float units, final Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, units, Resources.getSystem().getDisplayMetrics());
    }

    public static float getScalarPixels(final float units, final Context context) {
        // sp units also scale with the system font-size setting, unlike dp.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, units, Resources.getSystem().getDisplayMetrics());
    }

    public static void loadRemoteImage(final Context context, final URL url, final ImageView imageView, final int placeholder, final boolean preLoaded, final int width, final int height, final int ratio) {
        if (url == null) {
            if (placeholder != -1) {
                imageView.setImageResource(placeholder);
            }
        } else {
            String urlString = url.toString();
            // Check if image url is from preloaded resources
            int resourceId = 0;
            // Example: a URL ending in /icons/Logo.PNG gives the candidate Logo.PNG, which becomes
            // logo once the extension is cut and the name lowercased; logo is then looked up as a
            // field of R.drawable.
            if (preLoaded && urlString.contains("/")) {
                String[] components = urlString.split("/");
                String imageNameCandidate = components[components.length - 1];
                if (imageNameCandidate.contains(".")) {
                    imageNameCandidate = imageNameCandidate.substring(0, imageNameCandidate.lastIndexOf('.')).toLowerCase();
                }
                resourceId = getResId(imageNameCandidate, R.drawable.class);
            }

            Picasso imageLoader = Picasso.with(context);
            RequestCreator creator;
            // getResId returns -1 when no drawable matches, so only a found id, which is above
            // zero, replaces the network load.
            if (resourceId > 0) {
                creator = imageLoader.load(resourceId);
            } else {
                creator = imageLoader.load(urlString);
            }
            if (placeholder > -1) creator = creator.placeholder(placeholder);
            // Both sizes are divided by ratio: width 200, height 100 and ratio 2 give resize(100,
            // 50). The short overloads pass -1 for all three, so they skip resizing.
            if (width > -1 && height > -1) creator = creator.resize(width / ratio, height / ratio);
            creator.into(imageView);
        }
    }

    public static void loadRemoteImage(final Context context, final URL url, final ImageView imageView, final int placeholder, final boolean preLoaded) {
        loadRemoteImage(context, url, imageView, placeholder, preLoaded, -1, -1, -1);
    }

    public static void loadRemoteImage(final Context context, final URL url, final ImageView imageView, final boolean preLoaded) {
        loadRemoteImage(context, url, imageView, -1, preLoaded, -1, -1, -1);
    }

    private static int getResId(String variableName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(variableName);
            // R.drawable fields are static, so getInt ignores the object passed to it; any
            // failure, including a name with no matching field, ends in -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
