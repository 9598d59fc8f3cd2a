/*
 * Tests the FanCam photo maker and art picker activities against the local ApiServer. It covers
 * how a picked photo is scaled and rotated, how the colour palette and art lists come from the
 * server or fall back to bundled copies, how drawings and art are merged into the photo, and how
 * the result is saved and uploaded. SFMakerActivity is started as MainActivity starts it, with the
 * photo URI in a filePath array. Tests that first call server.hold with a script name and reply
 * expect the matching fallback. setUp sets the NID to 42, which the upload must carry.
 */
package com.jalmevia.missouri.activity;

import static com.jalmevia.missouri.AppTestSupport.app;
import static com.jalmevia.missouri.AppTestSupport.idleUntil;
import static com.jalmevia.missouri.AppTestSupport.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmevia.missouri.R;
import com.jalmevia.missouri.host.ApiServer;
import com.jalmevia.missouri.utils.CapturePhotoUtils;
import com.jalmevia.missouri.utils.SFPreferences;
import com.jalmevia.missouri.views.SFArtView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FanCamTest {

    /**
     * The colour the tests expect both after drawing with palette entry 1 and at the centre where
     * art 11 is merged.
     */
    private static final int GREEN = Color.parseColor("#43a047");

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = com.jalmevia.missouri.AppTestSupport.startServer();
        phone();
        SFPreferences.setNID(app(), "42");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A photo file as the picker hands it over. */
    private static Uri photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid colour, so any green pixel found later can only come from drawing or art.
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        // Every call reuses one cache file name, so each new photo overwrites the previous one.
        File file = new File(app().getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** SFMakerActivity started the way MainActivity starts it. */
    private static SFMakerActivity maker(Uri photo) {
        Intent intent = new Intent(app(), SFMakerActivity.class).putExtra("filePath", new Parcelable[] {photo});
        // setup() takes the activity through create, start and resume, so layout happens and the
        // asynchronous palette and art loads begin.
        return Robolectric.buildActivity(SFMakerActivity.class, intent).setup().get();
    }

    private static Bitmap shown(SFMakerActivity activity) {
        // Bitmap currently shown in makerImageView; tests read it after each step to see scaling,
        // rotation and merges.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.makerImageView)).getDrawable()).getBitmap();
    }

    private static Object artOf(SFMakerActivity activity) {
        try {
            // Reads the private _fanCamArtObject by reflection; it stays null until the art reply
            // has been read.
            Field art = SFMakerActivity.class.getDeclaredField("_fanCamArtObject");
            art.setAccessible(true);
            return art.get(activity);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so the test fails without needing
            // throws clauses.
            throw new AssertionError(e);
        }
    }

    /** The art the maker hands to SFAddArtActivity once the server's art has arrived. */
    private static Intent openArtPicker(SFMakerActivity activity) {
        // Waits for the art first, because clicking before it is read starts no activity.
        idleUntil(() -> artOf(activity) != null);
        activity.addArtButtonClicked(null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void stroke(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        // A drag from fromX to toX at height y: down, one move at the midpoint, then up, 10 ms
        // apart, with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void largePhotoIsScaledTo4096AndRotates() throws Exception {
        // 5000x2000 is scaled so the longer side becomes 4096 and the ratio is kept: 2000 * 4096 /
        // 5000 = 1638.4, shown as 1638.
        SFMakerActivity activity = maker(photo(5000, 2000));
        assertEquals(4096, shown(activity).getWidth());
        assertEquals(1638, shown(activity).getHeight());

        // Rotating swaps width and height.
        activity.findViewById(R.id.rotatePicture).performClick();
        assertEquals(1638, shown(activity).getWidth());
        assertEquals(4096, shown(activity).getHeight());
    }

    @Test
    public void drawingInAPaletteColourIsMergedOntoThePhoto() throws Exception {
        SFMakerActivity activity = maker(photo(400, 300));
        LinearLayout palette = activity.findViewById(R.id.color_palette);
        // The server palette gives four entries: white first, drawn wider than the rest at the
        // start, two more, and an eraser tagged erase last.
        idleUntil(() -> palette.getChildCount() == 4);
        assertEquals("#ffffff", palette.getChildAt(0).getTag());
        assertEquals("erase", palette.getChildAt(3).getTag());
        assertTrue(palette.getChildAt(0).getLayoutParams().width > palette.getChildAt(1).getLayoutParams().width);

        // drawButtonClicked shows the palette; picking entry 1 moves the wider width to it.
        activity.drawButtonClicked(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.color_palette_scrollview).getVisibility());
        palette.getChildAt(1).performClick();
        assertTrue(palette.getChildAt(1).getLayoutParams().width > palette.getChildAt(0).getLayoutParams().width);
        View drawing = activity.findViewById(R.id.drawingView);
        int y = drawing.getHeight() / 2;
        // One stroke across the drawing view at mid height, 20 pixels in from each edge.
        stroke(drawing, 20, drawing.getWidth() - 20, y);
        // done merges the drawing onto the photo, so the middle of the stroke turns green, and the
        // nav buttons come back.
        activity.findViewById(R.id.done_button).performClick();

        assertEquals(GREEN, shown(activity).getPixel(drawing.getWidth() / 2, y));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navButtons).getVisibility());
    }

    @Test
    public void emptyServerPaletteFallsBackToTheBundledOne() throws Exception {
        // With an empty aObjects list the bundled palette is used instead; it has six entries,
        // with #e53935 third.
        server.hold("fancam_palette.json", "{\"aObjects\": []}");
        SFMakerActivity activity = maker(photo(400, 300));
        LinearLayout palette = activity.findViewById(R.id.color_palette);
        idleUntil(() -> palette.getChildCount() == 6);
        assertEquals("#e53935", palette.getChildAt(2).getTag());
    }

    @Test
    public void pickedArtIsShownRotatedAndMerged() throws Exception {
        SFMakerActivity activity = maker(photo(400, 300));
        Intent pick = openArtPicker(activity);
        // The art handed to the picker is a JSON object mapping category name to an item array,
        // here Team with two items and Cheer with one.
        JSONObject art = new JSONObject(pick.getStringExtra("art"));
        assertEquals(2, art.getJSONArray("Team").length());
        assertEquals(1, art.getJSONArray("Cheer").length());

        SFAddArtActivity picker = Robolectric.buildActivity(SFAddArtActivity.class, pick).setup().get();
        // The picker shows a ListView in which each category has a header row followed by a grid,
        // so child 1 is the Team grid.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView team = (GridView) list.getChildAt(1);
        // Waits until the second Team thumbnail has loaded before clicking it.
        idleUntil(() -> ((ImageView) team.getChildAt(1)).getDrawable() != null);
        team.performItemClick(team.getChildAt(1), 1, 1);
        idleUntil(picker::isFinishing);
        ShadowActivity result = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("11", result.getResultIntent().getStringExtra("selectedArtID"));
        assertEquals("Team", result.getResultIntent().getStringExtra("selectedArtCategory"));

        // Feeds the picker's result back to the maker, which shows the art view and loads the
        // chosen art into it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result.getResultIntent());
        SFArtView artView = activity.findViewById(R.id.artView);
        assertEquals(View.VISIBLE, artView.getVisibility());
        ImageView artImage = (ImageView) artView.getChildAt(0);
        idleUntil(() -> artImage.getDrawable() != null && artImage.getWidth() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Picasso fades the art in
        // Right, right, left leaves one net right turn of 90 degrees, so each turn is 90.
        activity.rotateArtRightButtonClicked(null);
        activity.rotateArtRightButtonClicked(null);
        activity.rotateArtLeftButtonClicked(null);
        assertEquals(90f, artImage.getRotation(), 0);

        // done merges the art where it sits, making the middle of the photo green, and hides the
        // art view again.
        activity.findViewById(R.id.done_button).performClick();
        Bitmap merged = shown(activity);
        assertEquals(GREEN, merged.getPixel(merged.getWidth() / 2, merged.getHeight() / 2));
        assertEquals(View.INVISIBLE, artView.getVisibility());
    }

    @Test
    public void emptyArtReplyFallsBackToTheBundledArt() throws Exception {
        // An empty art reply falls back to the bundled art: a single Shapes category with two
        // items.
        server.hold("fancam_art.json", "");
        JSONObject art = new JSONObject(openArtPicker(maker(photo(400, 300))).getStringExtra("art"));
        assertEquals(2, art.getJSONArray("Shapes").length());
        assertEquals(1, art.length());
    }

    @Test
    public void artNotYetReadOpensNothingAndABareArrayIsGrouped() throws Exception {
        // A reply that cannot be parsed leaves the art unread, so the art button starts nothing.
        server.hold("fancam_art.json", "[not art");
        SFMakerActivity activity = maker(photo(400, 300));
        activity.addArtButtonClicked(null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A bare array of items is grouped into categories by each item's category field.
        server.hold("fancam_art.json", "[{\"id\": \"11\", \"category\": \"Team\"}, {\"id\": \"12\", \"category\": \"Cheer\"}]");
        JSONObject art = new JSONObject(openArtPicker(maker(photo(400, 300))).getStringExtra("art"));
        assertEquals("11", art.getJSONArray("Team").getJSONObject(0).getString("id"));
        assertEquals(1, art.getJSONArray("Cheer").length());
    }

    @Test
    public void uploadSavesToTheGalleryAndPostsThePicture() throws Exception {
        SFMakerActivity activity = maker(photo(400, 300));
        View image = activity.findViewById(R.id.makerImageView);
        // With nothing added, done saves one image to the MediaStore, sets progress to 100, posts
        // to fancam_upload.php with didAddArt and didDraw false, and finishes with RESULT_OK.
        activity.findViewById(R.id.done_button).performClick();
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(1, app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());

        ApiServer.Request upload = server.received("fancam_upload.php").get(0);
        assertEquals("/api/v1/app/fancam_upload.php", upload.path);
        assertEquals("42", upload.nid);
        assertEquals("Android", upload.fields.get("platform"));
        assertEquals("a1b2c3", upload.fields.get("uuid"));
        assertEquals("false", upload.fields.get("didAddArt"));
        assertEquals("false", upload.fields.get("didDraw"));
        byte[] media = upload.files.get("media");
        Bitmap uploaded = BitmapFactory.decodeByteArray(media, 0, media.length);
        // The uploaded picture matches the image view's on-screen size.
        assertEquals(image.getWidth(), uploaded.getWidth());
        assertEquals(image.getHeight(), uploaded.getHeight());
    }

    @Test
    public void failedUploadIsToldAndTheMakerStaysOpen() throws Exception {
        // With the server stopped the upload fails: a toast says so, the activity stays open and
        // the nav buttons come back.
        server.stop();
        SFMakerActivity activity = maker(photo(400, 300));
        activity.findViewById(R.id.done_button).performClick();
        idleUntil(() -> ShadowToast.showedToast("Upload to FanCam failed, please try again."));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navButtons).getVisibility());
    }

    @Test
    public void overlayIsStretchedOverTheBackground() {
        Bitmap background = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.RED);
        Bitmap overlay = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        overlay.setPixel(1, 1, Color.BLUE);

        // The 2x2 overlay is stretched over the 4x4 background, so its pixel (1,1) covers (2,2) to
        // (3,3) and (3,3) turns blue; transparent overlay pixels leave (0,0) red, and a null
        // overlay leaves (3,3) red.
        Bitmap combined = CapturePhotoUtils.overlay(background, overlay);
        assertEquals(4, combined.getWidth());
        assertEquals(Color.RED, combined.getPixel(0, 0));
        assertEquals(Color.BLUE, combined.getPixel(3, 3));
        assertEquals(Color.RED, CapturePhotoUtils.overlay(background, null).getPixel(3, 3));
    }

    @Test
    public void artListMapsPositionsAcrossSections() throws Exception {
        // Two categories: A with one item and B with two.
        String art = "{\"A\": [{\"id\": \"1\", \"category\": \"A\"}], \"B\": [{\"id\": \"2\", \"category\": \"B\"}, {\"id\": \"3\", \"category\": \"B\"}]}";
        SFAddArtActivity picker = Robolectric.buildActivity(SFAddArtActivity.class,
                new Intent(app(), SFAddArtActivity.class).putExtra("art", art)).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();

        // Each category gives a header row and a grid row, so two categories give four rows;
        // position 2 is B's header (type 2, no item, text "B") and position 3 is B's grid (type 0,
        // its item is B's array, two cells).
        assertEquals(4, adapter.getCount());
        assertEquals(3, adapter.getViewTypeCount());
        assertEquals(2, adapter.getItemViewType(2));
        assertEquals(0, adapter.getItemViewType(3));
        assertNull(adapter.getItem(2));
        assertEquals("3", ((org.json.JSONArray) adapter.getItem(3)).getJSONObject(1).getString("id"));
        assertEquals("B", ((TextView) adapter.getView(2, null, list)).getText());
        assertEquals(2, ((GridView) adapter.getView(3, null, list)).getAdapter().getCount());
    }
}
