package com.jalmevia.missouri.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part where Robolectric's media store falls short of a phone's (registered in
 * robolectric.properties): scanning a file answers a URI that opens that very file, as a phone's
 * scan does for a camera intent's file:// output (Robolectric's media provider refuses a _data
 * value), and getBitmap decodes the picture (Robolectric's own answers a blank 100x100 bitmap).
 */
@Implements(MediaStore.class)
public class HostMediaStore extends ShadowMediaStore {

    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }

    @Implements(MediaStore.Images.Media.class)
    public static class ImagesMedia {

        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream input = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(input);
            }
        }
    }
}
