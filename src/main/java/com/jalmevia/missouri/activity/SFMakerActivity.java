/*
 * Shows a picked photo, lets the user draw on it or lay art over it, flattens the result into one
 * bitmap, saves it to the media store and uploads it as a multipart POST. onCreate loads the image
 * Uris into makerImageView and starts two Ion requests: one fills the brush palette, the other
 * groups art by category for the art picker. setCurrentCanvasState decides which overlays and
 * buttons show and what the done button does. In the draw and art states, done flattens the active
 * overlay into the image and returns to the default state, where the same button uploads.
 * UploadFileToServer sends the POST off the UI thread and finishes the activity with RESULT_OK
 * only after a 200 reply.
 */
package com.jalmevia.missouri.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jalmevia.missouri.R;
import com.jalmevia.missouri.models.SFArt;
import com.jalmevia.missouri.utils.AndroidMultiPartEntity;
import com.jalmevia.missouri.utils.CapturePhotoUtils;
import com.jalmevia.missouri.utils.SFPreferences;
import com.jalmevia.missouri.utils.SFUtils;
import com.jalmevia.missouri.views.SFArtView;
import com.jalmevia.missouri.views.SFDrawingView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFMakerActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult so that only the art picker's reply is read as an art choice.
     */
    private static final int ADD_ART_REQUEST_CODE = 1;
    /**
     * Brush button sizes: the selected brush is drawn larger than the rest, and both values pass
     * through SFUtils.getDensityPixels before being used as layout width and height.
     */
    private final static int SELECTED_BRUSH_DIAMETER = 36;
    private final static int UNSELECTED_BRUSH_DIAMETER = 30;

    private Context mContext;
    private Activity mActivity;
    private Button btnDone;

    private HorizontalScrollView vColorPaletteScrollView;
    private LinearLayout vNavButtonsContainer;
    private LinearLayout vArtButtonsContainer;
    private RelativeLayout vProgressBarContainer;
    private SFDrawingView vDrawing;
    private SFArtView vArt;
    private LinearLayout vColorPaletteLayout;
    private View vSelectedBrush;
    private ImageView makerImageView;

    /**
     * The flattened image to save and upload; it stays null until done is pressed or the upload
     * captures the view as it is.
     */
    private Bitmap _backgroundBitmap;
    private ProgressBar mProgress;
    /**
     * Disk path of the saved media store entry, read by the upload task to build its file part.
     */
    private String _filePath;
    private Button mRotatePicture;

    /**
     * Sent with the upload as "true" or "false"; they are set only when done is pressed in the art
     * or draw state, and nothing in this class clears them.
     */
    private boolean didAddArt = false;
    private boolean didDraw = false;
    /**
     * Byte length of the multipart body, stored before the request runs so the progress listener
     * can turn bytes into a percentage.
     */
    private long totalSize = 0;
    private String apiRoot;
    private String apiVersion;
    private String apiString;
    private String nid;

    /**
     * Art grouped by category name, each key mapping to an array of art objects; it stays null
     * until the art request has finished and been parsed.
     */
    private JSONObject _fanCamArtObject;

    /**
     * The value kept in _currentCanvasState picks which overlay is visible and which listener the
     * done button carries.
     */
    private final static int DEFAULT_CANVAS_STATE = 0;
    private final static int DRAW_CANVAS_STATE = 1;
    private final static int ART_CANVAS_STATE = 2;
    private final static int UPLOAD_CANVAS_STATE = 3;
    private int _currentCanvasState = DEFAULT_CANVAS_STATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker);
        mActivity = this;
        // The base context is what the requests, toasts, preference lookup and palette buttons are
        // built with.
        mContext = mActivity.getBaseContext();

        apiRoot = getResources().getString(R.string.apiRoot);
        apiVersion = getResources().getString(R.string.apiVersion);
        apiString = getResources().getString(R.string.apiString);
        nid = SFPreferences.getNID(mContext);
        makerImageView = (ImageView) findViewById(R.id.makerImageView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        vColorPaletteScrollView = (HorizontalScrollView) findViewById(R.id.color_palette_scrollview);
        vColorPaletteLayout = (LinearLayout) findViewById(R.id.color_palette);
        vNavButtonsContainer = (LinearLayout) findViewById(R.id.navButtons);
        vArtButtonsContainer = (LinearLayout) findViewById(R.id.artButtons);

        vProgressBarContainer = (RelativeLayout) findViewById(R.id.progress_bar_container);
        vDrawing = (SFDrawingView) findViewById(R.id.drawingView);
        vArt = (SFArtView) findViewById(R.id.artView);

        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        btnDone = (Button) findViewById(R.id.done_button);
        mRotatePicture = (Button) findViewById(R.id.rotatePicture);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // The intent must carry a Parcelable array of image Uris under "filePath". Each one is
        // decoded in turn and replaces the previous image, so only the last readable one stays
        // shown; a Uri that fails to read is logged and skipped.
        Parcelable[] results = intent.getParcelableArrayExtra("filePath");
        for (Parcelable result : results) {
            Uri uri = (Uri)result;
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                if ((bitmap.getWidth() >= 4096) || (bitmap.getHeight() >= 4096)) {
                    // Scale down so the longer side is 4096, keeping the aspect ratio
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        // Example: 8000x6000 takes this branch, newHeight = 6000 * (4096 / 8000) =
                        // 3072, giving 4096x3072; a square image takes the else branch.
                        int newHeight = (int) (bitmap.getHeight() * (4096f / bitmap.getWidth()));
                        bitmap = Bitmap.createScaledBitmap(bitmap, 4096, newHeight, true);
                    } else {
                        int newWidth = (int) (bitmap.getWidth() * (4096f / bitmap.getHeight()));
                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, 4096, true);
                    }
                }
                makerImageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The default state hides the palette and art views before the two requests start; their
        // replies arrive asynchronously and in either order.
        setCurrentCanvasState(DEFAULT_CANVAS_STATE);
        ionGetFanCamColorPalette();
        ionGetFanCamArt();
    }

    private void ionGetFanCamColorPalette() {
        // Posts platform, OS release and the device's ANDROID_ID, with nid in the query string;
        // the reply may be a JSON object or a bare array.
        Ion.with(getBaseContext())
                .load(apiRoot + "/" + apiVersion + "/" + apiString + "/get_fancam_palette.php?nid=" + nid)
                .setBodyParameter("platform", "Android")
                .setBodyParameter("version", Build.VERSION.RELEASE)
                .setBodyParameter("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // getJSONObjectResponse passes a null result through as null, so the
                            // fallback below also covers a request that produced no body.
                            JSONObject jsonObject = getJSONObjectResponse(result);
                            // A failed request, an empty palette or an object without "aObjects"
                            // falls back to the bundled asset.
                            JSONArray jArray = (jsonObject == null) ? null : jsonObject.optJSONArray("aObjects");
                            if ((jArray == null) || (jArray.length() == 0)) {
                                jArray = getDefaultFanCamColorPalette().optJSONArray("aObjects");
                            }
                            // Each array entry is a color string or "erase"; the palette row is
                            // rebuilt from it.
                            updateColorPaletteView(jArray);
                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }
                });
    }

    private void ionGetFanCamArt() {
        Ion.with(getBaseContext())
                .load(apiRoot + "/" + apiVersion + "/" + apiString + "/get_fancam_art.php?nid=" + nid)
                .setBodyParameter("platform", "Android")
                .setBodyParameter("version", Build.VERSION.RELEASE)
                .setBodyParameter("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            JSONObject jsonObject;
                            // Unlike the palette, art falls back to the bundled asset only when
                            // the body is null or empty; a body that fails to parse throws, which
                            // leaves _fanCamArtObject null and keeps the add-art button inert.
                            if ((result == null) || (result.length() == 0)) {
                                jsonObject = getDefaultFanCamArt();
                            } else {
                                jsonObject = getJSONObjectResponse(result);
                            }
                            // Regrouped by category so the picker and onActivityResult can look
                            // art up by category.
                            _fanCamArtObject = parseFanCamServerResponse(jsonObject);
                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Closes with no result set, so any drawing or art not yet uploaded is dropped.
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen the same way as back.
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private void handleColorPick(String colorString) {
        // The eraser is turned off first, so after erasing, picking a color paints again.
        vDrawing.setErase(false);
        vDrawing.setColor(Color.parseColor(colorString));
    }

    private void handleEraseButton() {
        vDrawing.setErase(true);
    }

    /**
     * Palette buttons carry their color string as the view tag. "erase" in any letter case selects
     * the eraser; any other tag is handed to Color.parseColor as a color.
     */
    private final View.OnClickListener brushOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            selectNewBrush(v);
            String clickedString = v.getTag().toString();
            if (clickedString.equalsIgnoreCase("erase")) {
                handleEraseButton();
            } else {
                handleColorPick(clickedString);
            }
        }
    };

    private final View.OnClickListener doneButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The drawing cache holds what makerImageView currently shows, including any rotation;
            // the copy is taken because the cache bitmap is released by destroyDrawingCache.
            makerImageView.setDrawingCacheEnabled(true);
            makerImageView.buildDrawingCache();
            Bitmap bitmap = makerImageView.getDrawingCache();
            Bitmap background = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            makerImageView.destroyDrawingCache();
            Bitmap canvasBitmap = null;

            // Only the art and draw states have an overlay; in any other state canvasBitmap stays
            // null and is passed to overlay as it is.
            if (_currentCanvasState == ART_CANVAS_STATE) {
                canvasBitmap = vArt.getCanvasBitmap();
                didAddArt = true;
            } else if (_currentCanvasState == DRAW_CANVAS_STATE) {
                canvasBitmap = vDrawing.getCanvasBitmap();
                didDraw = true;
            }

            Bitmap combined = CapturePhotoUtils.overlay(background, canvasBitmap);
            makerImageView.setImageBitmap(combined);

            // Storing the combined image means the upload uses it rather than re-capturing the
            // view, and a later draw round starts from it because makerImageView now shows it.
            _backgroundBitmap = combined;
            setCurrentCanvasState(DEFAULT_CANVAS_STATE);
        }
    };

    private final View.OnClickListener uploadButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // If done was never pressed, the upload captures the picture as currently shown.
            if (_backgroundBitmap == null) {
                makerImageView.setDrawingCacheEnabled(true);
                makerImageView.buildDrawingCache();
                Bitmap bitmap = makerImageView.getDrawingCache();
                _backgroundBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                makerImageView.destroyDrawingCache();
            }
            // Saving to the camera roll...
            ContentResolver cr = getContentResolver();
            // insertImage returns a content Uri string; it is resolved to a file path because the
            // multipart body needs a File.
            String url = CapturePhotoUtils.insertImage(cr, _backgroundBitmap,"title", "description");
            _filePath = getRealPathFromUri(mContext, Uri.parse(url));
            Toast.makeText(mActivity, "Saved photo to camera roll " + _filePath, Toast.LENGTH_SHORT).show();
            // The task reads _filePath, didAddArt and didDraw from its background thread, so they
            // must be set before this point.
            new UploadFileToServer().execute();
        }
    };


    public final View.OnClickListener rotatePictureButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //Get our bitmap from image view
            Bitmap bmp = ((BitmapDrawable) makerImageView.getDrawable()).getBitmap();
            //Set rotation parameters
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            //Rotate bitmap
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            //Set rotated bitmap to our image view
            makerImageView.setImageBitmap(bmp);
        }
    };


    /**
     * Groups art objects by their "category" string. For example,
     * {"a":{"id":"1","category":"hats"},"b":{"id":"2","category":"hats"}} becomes
     * {"hats":[{"id":"1",...},{"id":"2",...}]}. Within a category, order follows the keys()
     * iteration. An object with no category is filed under the empty string.
     */
    private JSONObject parseFanCamServerResponse(JSONObject jsonResponse) throws JSONException {
        JSONObject fanCamRootObj = new JSONObject();
        // A bare array reply comes wrapped under "aObjects"; its art objects are keyed by position.
        JSONArray bareArray = jsonResponse.optJSONArray("aObjects");
        if (bareArray != null) {
            jsonResponse = new JSONObject();
            // Positions become the string keys "0", "1", and so on, so the loop below can treat
            // both reply shapes the same way.
            for (int i = 0; i < bareArray.length(); i++) jsonResponse.put(String.valueOf(i), bareArray.get(i));
        }
        Iterator<String> keys = jsonResponse.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value must be a JSON object, because optJSONObject gives null for anything
            // else.
            JSONObject artObj = jsonResponse.optJSONObject(key);
            String categoryName = artObj.optString("category");
            if (fanCamRootObj.has(categoryName)) {
                JSONArray jsonArray = fanCamRootObj.optJSONArray(categoryName);
                jsonArray.put(artObj);
            } else {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(artObj);
                fanCamRootObj.put(categoryName, jsonArray);
            }
        }

        return fanCamRootObj;
    }

    /**
     * Gives callers a single shape: text starting with "[" is wrapped as {"aObjects": [...]},
     * other text is parsed as an object, and null stays null. Text with leading whitespace before
     * "[" takes the object path and throws JSONException.
     */
    private JSONObject getJSONObjectResponse(String response) throws JSONException {
        JSONObject jsonObject;
        if (response == null) {
            jsonObject = null;
        } else if (response.startsWith("[")) {
            JSONArray jsonArray = new JSONArray(response);
            jsonObject = new JSONObject();
            jsonObject.put("aObjects", jsonArray);
        } else {
            jsonObject = new JSONObject(response);
        }
        return jsonObject;
    }

    private JSONObject getDefaultFanCamColorPalette() throws JSONException {
        // Bundled palette used when the server gives no usable list; it must hold an "aObjects"
        // array.
        return SFUtils.loadJSONFromAsset(mContext, "fancam_palette.json");
    }

    private JSONObject getDefaultFanCamArt() throws JSONException {
        return SFUtils.loadJSONFromAsset(mContext, "fancam_art.json");
    }

    private void updateColorPaletteView(JSONArray colorPaletteArray) {
        if (vColorPaletteLayout != null) {
            // The row is rebuilt from scratch on each call. An entry whose color string fails to
            // parse throws inside the try, so only that button is skipped.
            vColorPaletteLayout.removeAllViews();
            for (int i=0; i<colorPaletteArray.length(); i++) {
                try {
                    String color = colorPaletteArray.optString(i);
                    ImageButton imageButton = new ImageButton(mContext);
                    int btnDiameter = SFUtils.getDensityPixels(UNSELECTED_BRUSH_DIAMETER, mContext);
                    imageButton.setLayoutParams(getBrushLayoutParams(btnDiameter));
                    imageButton.setTag(color);
                    imageButton.setOnClickListener(brushOnClickListener);
                    Drawable d;
                    if (color.equalsIgnoreCase("erase")) {
                        d = ResourcesCompat.getDrawable(getResources(), R.drawable.draw_eraser, null);
                    } else if (color.equalsIgnoreCase("#ffffff")) {
                        GradientDrawable shape = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.brush_bordered, null);
                        shape.setColor(Color.parseColor(color));
                        d = shape;
                        // The white entry starts as the selected, enlarged brush; if several white
                        // entries exist, the last one wins. Only its size changes here, not
                        // vDrawing's color.
                        selectNewBrush(imageButton);
                    } else {
                        GradientDrawable shape = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.brush, null);
                        shape.setColor(Color.parseColor(color));
                        d = shape;
                    }
                    imageButton.setBackground(d);
                    vColorPaletteLayout.addView(imageButton);
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }
        }
    }

    private void deselectOldBrush() {
        // Shrinks the previously selected button back to the normal size.
        if (vSelectedBrush != null) {
            int btnDiameter = SFUtils.getDensityPixels(UNSELECTED_BRUSH_DIAMETER, mContext);
            vSelectedBrush.setLayoutParams(getBrushLayoutParams(btnDiameter));
        }
    }

    private void selectNewBrush(View v) {
        // The old brush must be shrunk before vSelectedBrush is overwritten; otherwise it would
        // stay enlarged.
        deselectOldBrush();
        vSelectedBrush = v;
        int btnDiameter = SFUtils.getDensityPixels(SELECTED_BRUSH_DIAMETER, mContext);
        vSelectedBrush.setLayoutParams(getBrushLayoutParams(btnDiameter));
    }

    private LinearLayout.LayoutParams getBrushLayoutParams(int brushDiameter) {
        // A weight of 0 keeps each button at its fixed size in the scrolling row; the horizontal
        // margins also pass through getDensityPixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(brushDiameter, brushDiameter, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        int margin = SFUtils.getDensityPixels(6, mContext);
        layoutParams.setMargins(margin, 0, margin, 0);
        return layoutParams;
    }

    public void drawButtonClicked(View v) {
        // Shows the palette and drawing view, and switches done to flattening the drawing.
        setCurrentCanvasState(DRAW_CANVAS_STATE);
    }

    public void addArtButtonClicked(View v) {
        Intent i = new Intent(mContext, SFAddArtActivity.class);
        // Until the art download has finished and been read, there is no art to pick from.
        if (_fanCamArtObject == null) return;
        // The picker receives the whole grouped art map as one JSON string under "art".
        i.putExtra("art", _fanCamArtObject.toString());
        startActivityForResult(i, ADD_ART_REQUEST_CODE);
    }

    public void rotateArtLeftButtonClicked(View v) {
        vArt.rotateArtLeft();
    }

    public void rotateArtRightButtonClicked(View v) {
        vArt.rotateArtRight();
    }

    public void removeArtButtonClicked(View v) {
        // Returns to the default state, which hides the art view without flattening it into the
        // picture.
        setCurrentCanvasState(DEFAULT_CANVAS_STATE);
    }

    private void setCurrentCanvasState (int canvasState) {
        _currentCanvasState = canvasState;
        // Unknown values fall through to the default layout. Each case sets the visibility of the
        // palette, nav buttons, art buttons, drawing view, art view and done button.
        switch (_currentCanvasState) {
            case DEFAULT_CANVAS_STATE:
            default:
                vColorPaletteScrollView.setVisibility(View.INVISIBLE);
                vNavButtonsContainer.setVisibility(View.VISIBLE);
                vArtButtonsContainer.setVisibility(View.INVISIBLE);
                vDrawing.setVisibility(View.INVISIBLE);
                vArt.setVisibility(View.INVISIBLE);
                btnDone.setVisibility(View.VISIBLE);
                // In the default state, the done button becomes the upload button.
                btnDone.setOnClickListener(uploadButtonOnClickListener);
                btnDone.setText(R.string.upload);
                mRotatePicture.setOnClickListener(rotatePictureButtonClicked);
                break;
            case DRAW_CANVAS_STATE:
                vColorPaletteScrollView.setVisibility(View.VISIBLE);
                vNavButtonsContainer.setVisibility(View.INVISIBLE);
                vArtButtonsContainer.setVisibility(View.INVISIBLE);
                vDrawing.setVisibility(View.VISIBLE);
                vArt.setVisibility(View.INVISIBLE);
                btnDone.setVisibility(View.VISIBLE);
                btnDone.setOnClickListener(doneButtonOnClickListener);
                btnDone.setText(getString(R.string.done));
                mRotatePicture.setVisibility(View.GONE);
                break;
            case ART_CANVAS_STATE:
                vColorPaletteScrollView.setVisibility(View.INVISIBLE);
                vNavButtonsContainer.setVisibility(View.INVISIBLE);
                vArtButtonsContainer.setVisibility(View.VISIBLE);
                vDrawing.setVisibility(View.INVISIBLE);
                vArt.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.VISIBLE);
                btnDone.setOnClickListener(doneButtonOnClickListener);
                btnDone.setText(getString(R.string.done));
                mRotatePicture.setVisibility(View.GONE);
                break;
            case UPLOAD_CANVAS_STATE:
                // While uploading, every control is hidden so the picture can't change mid-send.
                vColorPaletteScrollView.setVisibility(View.INVISIBLE);
                vNavButtonsContainer.setVisibility(View.INVISIBLE);
                vArtButtonsContainer.setVisibility(View.INVISIBLE);
                vDrawing.setVisibility(View.INVISIBLE);
                vArt.setVisibility(View.INVISIBLE);
                btnDone.setVisibility(View.INVISIBLE);
                mRotatePicture.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == ADD_ART_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            // The picker replies with an id and a category; the id is matched ignoring case, and
            // only within that category's array.
            String artID = data.getStringExtra("selectedArtID");
            String category = data.getStringExtra("selectedArtCategory");
            SFArt artToShow = null;
            // _fanCamArtObject is non-null here because the picker is only launched after it has
            // been set.
            if (_fanCamArtObject.has(category)) {
                JSONArray artItems = _fanCamArtObject.optJSONArray(category);
                for (int i=0; i<artItems.length(); i++) {
                    JSONObject obj = artItems.optJSONObject(i);
                    if (obj.optString("id").equalsIgnoreCase(artID)) {
                        artToShow = new SFArt(obj);
                        break;
                    }
                }
            }
            if (artToShow != null) {
                setCurrentCanvasState(ART_CANVAS_STATE);
            } else {
                Toast.makeText(mActivity, "There was a problem loading your art. Please try again.", Toast.LENGTH_SHORT).show();
            }
            // Runs in both branches, passing whatever the lookup produced to the art view.
            displayArt(artToShow);
        }
    }

    private void displayArt(SFArt art) {
        vArt.setArt(art);
    }

    /**
     * Reads the DATA column of the media store row behind contentUri. moveToFirst assumes one row
     * exists, and the finally block closes the cursor even when the column lookup throws.
     */
    private static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Upload File to server using AsyncTask
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        // Set once the server has answered 200.
        private boolean uploaded = false;

        @Override
        protected void onPreExecute() {
            // The bar is reset and shown on the UI thread before the background work starts.
            mProgress.setProgress(0);
            vProgressBarContainer.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each progress report re-applies the upload state, which hides the controls as soon
            // as bytes start moving.
            setCurrentCanvasState(UPLOAD_CANVAS_STATE);
            vProgressBarContainer.setVisibility(View.VISIBLE);
            mProgress.setProgress(progress[0]);
            Log.d("", progress[0] + "%");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread; the returned string goes to onPostExecute.
            return uploadFile();
        }

        private String uploadFile() {
            String responseString;
            HttpClient httpclient = new DefaultHttpClient();
            // The target is a string resource with nid appended directly.
            HttpPost httppost = new HttpPost(getString(R.string.fancam_upload_url) + nid);
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // Example: 250000 of 1000000 bytes gives (250000 / 1000000.0) *
                                // 100 = 25. The sleep runs on the sending thread, so each reported
                                // chunk is held back 50 ms.
                                int progress = (int) ((num / (float) totalSize) * 100);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                publishProgress(progress);
                            }
                        });

                File sourceFile = new File(_filePath);
                // Adding file data to http body
                entity.addPart("media", new FileBody(sourceFile));
                // Extra parameters for the server
                entity.addPart("platform", new StringBody("Android"));
                entity.addPart("uuid", new StringBody(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                entity.addPart("didAddArt", new StringBody(String.valueOf(didAddArt)));
                entity.addPart("didDraw", new StringBody(String.valueOf(didDraw)));

                // The length is measured after all parts are added and before execute, because the
                // listener reads it while the body streams.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                // Only status 200 counts as success, and its body becomes the result. Any other
                // status gives an error message, and an IOException gives its own text.
                if (statusCode == 200) {
                    responseString = EntityUtils.toString(r_entity);
                    uploaded = true;
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }
            } catch (IOException e) {
                responseString = e.toString();
            } finally {
                // Releases the client's connections on every path, including failures.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The reply text is logged only; success is taken from the uploaded flag.
            Log.e("", "Response from server: " + result);

            try {
                // Leaves the finished bar visible for 500 ms before it is hidden.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            vProgressBarContainer.setVisibility(View.INVISIBLE);
            setCurrentCanvasState(DEFAULT_CANVAS_STATE);
            // Only a 200 reply closes the maker with RESULT_OK; after a failure it stays open so
            // the picture can be sent again.
            if (uploaded) {
                Toast.makeText(mContext, "Successfully uploaded to FanCam!", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(mContext, "Upload to FanCam failed, please try again.", Toast.LENGTH_SHORT).show();
            }
            // After a failure, the default state is back, so the upload button can be pressed
            // again with the same saved file.
            super.onPostExecute(result);
        }
    }
}
