/*
 * Hosts a single-page web app in a full-screen WebView and acts as the native bridge for it. The
 * page drives the activity through custom URL schemes such as tel:, map:, addtocalendar:, modal:,
 * addbeacon: and updatecanusebeacon:, which shouldOverrideUrlLoading intercepts. The activity
 * answers by loading "javascript:" calls back into the main view. Links opened as modals appear in
 * a dialog holding a second WebView; that dialog shares the wb, dialog and currentURL fields and
 * the trackURLs log, which is posted to the server when the modal's close button is pressed. On
 * Android 4.3 and later, beacon rules sent by the page are kept in beaconsMap and checked on each
 * beacon sighting, which can raise a local notification whose tap reopens this activity with a
 * "bid" extra. Play Services registration, file uploads with a camera option, geolocation prompts
 * and JS dialogs are handled alongside.
 */
package com.jalmevia.missouri;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.connection.OnServiceBoundListener;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.manager.BeaconManager;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.jalmevia.missouri.activity.SFMakerActivity;
import com.jalmevia.missouri.gcm.RegistrationIntentService;
import com.jalmevia.missouri.utils.SFPreferences;
import com.sellelor.lib.WhamController;
import com.sellelor.lib.activity.WhamActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity; most state lives in fields because web callbacks, dialogs and lifecycle methods
 * all reach it. Calls on beaconManager sit behind the same SDK check used in startBeacons, because
 * below Android 4.3 no manager is ever created.
 */
public class MainActivity extends Activity {

    /**
     * Registered for local "REGISTRATION_COMPLETE" broadcasts in registerReceiver and unregistered
     * in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards against registering the receiver twice, because both onCreate and onResume call
     * registerReceiver before any onPause has run.
     */
    private boolean isReceiverRegistered;

    /**
     * Request code handed to the Play Services error dialog when the user can resolve the problem.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created only by startBeacons on API 18 and later; otherwise it stays null, and onDestroy
     * sets it back to null.
     */
    private BeaconManager beaconManager;

    private Context mContext;

    /**
     * rootUrl prefixes the web app pages and is the origin trusted for geolocation; the three api
     * fields together form the base path of the Ion POST endpoints.
     */
    private String rootUrl;
    private String apiRoot;
    private String apiVersion;
    private String apiString;
    /**
     * Value last sent by the page through updateapid: or heartbeat:; each Ion endpoint URL appends
     * it as the nid query parameter, so it is null until one of those schemes arrives.
     */
    private String nid;


    /**
     * engine is the main full-screen view; wb always points at the WebView of the most recently
     * built modal dialog, so the back, forward and reload buttons act on that one.
     */
    private WebView engine;
    private WebView wb;

    private final String deviceToken = null;
    /**
     * ANDROID_ID, filled by loadWebView and also used in the notification page URLs built in
     * onCreate.
     */
    private static String deviceUUID;
    /**
     * Dialog built in onCreate for a notification launch; the in-app browser clients below look up
     * its progress bar.
     */
    private Dialog dialog;
    private Boolean shouldRefreshOnReturn = true;  // Skips the resume refresh after returning from a file chooser

    // Used for uploading files
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    /**
     * Both request codes equal 1; onActivityResult tells them apart by SDK level, not by value.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending upload callbacks: the single-Uri one comes from older WebViews and the array one
     * from onShowFileChooser; each is cleared after its value is delivered.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" URI string of the temp file the camera was asked to write to, used when the result
     * intent carries no data.
     */
    private String mCameraPhotoPath;

    /**
     * True when the page that opened the file chooser has a URL ending in "#fancam"; a chosen
     * photo then goes to SFMakerActivity instead of back to the page.
     */
    private boolean fromFanCam = false;

    // Beacon related
    private final HashMap<String,HashMap<String, String>> beaconsMap = new HashMap<String, HashMap<String, String>>();

    // URL log of in-app URLs
    private String currentURL = "";
    /**
     * Visit log for modal browsing, keyed by a timestamp string; each value holds "type" ("open",
     * "beforeload" or "loaded"), "url" and "tx".
     */
    private final HashMap<String,HashMap<String, String>> trackURLs = new HashMap<String, HashMap<String, String>>();

    /**
     * Sets up the activity in a fixed order. loadWebView must run before the extras are read
     * because it fills deviceUUID, which the notification URLs embed. startBeacons must run here
     * because onStart, which comes next, calls beaconManager.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for starting SFMakerActivity and for SFPreferences from callbacks that run outside
        // this method.
        mContext = getBaseContext();

        // Check for any during this session available segment updates
        WhamController.getInstance(this).checkForLightshowUpdates();

        // Get urls from strings.xml
        rootUrl = getResources().getString(R.string.rootUrl);
        apiRoot = getResources().getString(R.string.apiRoot);
        apiVersion = getResources().getString(R.string.apiVersion);
        apiString = getResources().getString(R.string.apiString);

        // Notifications setup
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // Registers now; onResume will find isReceiverRegistered set and skip the second
        // registration.
        registerReceiver();

        // The registration service starts only when Play Services is usable; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        setContentView(R.layout.activity_main);

        // The main view's WebViewClient routes every navigation through the custom-scheme
        // dispatcher below.
        engine = (WebView) findViewById(R.id.web_engine);
        engine.setWebChromeClient(webChromeClientEngine);
        engine.setWebViewClient(webViewClientEngine);
        engine.getSettings().setJavaScriptEnabled(true);

        // Allow third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(engine, true);
        }

        engine.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Loads the start page and records that the first load has happened.
        loadWebView();

        // Setup iBeacons
        startBeacons();

        // Extras come from notification taps: "bid" from a beacon notification raised by this
        // class, and "mid" or a JSON "com.parse.Data" payload from push messages.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey("bid") || extras.containsKey("mid") || extras.containsKey("com.parse.Data")) {

                String url = "";

                // Keys are tested in order and each later match overwrites url; with both "bid"
                // and "mid" present, the push page wins.
                if (extras.containsKey("bid"))
                    url = rootUrl + "individual-beacon-notification.php?uuid=" + deviceUUID + "&platform=Android&bid=" + extras.getString("bid");

                if (extras.containsKey("mid"))
                    url = rootUrl + "individual-push-notification.php?uuid=" + deviceUUID + "&platform=Android&mid=" + extras.getString("mid");

                if (extras.containsKey("com.parse.Data")) {
                    try {
                        // A payload without "mid" makes getString throw JSONException, which is
                        // caught, so url keeps any value set from "bid" or "mid".
                        JSONObject json = new JSONObject(extras.getString("com.parse.Data"));

                        String mid = json.getString("mid");
                        if (mid != null && !mid.isEmpty()){
                            url = rootUrl + "individual-push-notification.php?uuid=" + deviceUUID + "&platform=Android&mid=" + mid;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The opening URL is logged as type "open" before any page loads.
                currentURL = url;
                trackURL("open", currentURL);

                dialog = new Dialog(this);

                // No need for a title, we're making a custom one
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.web_modal);
                dialog.setTitle(R.string.app_name);

                // Not cancelable, so the back key and outside taps never close this modal; only
                // the close button dismisses it.
                dialog.setCancelable(false);

                // Back on key-up steps back in the modal's history; on its first page the key is
                // not consumed, and since the dialog is not cancelable nothing happens.
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean isCaught = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if(wb.canGoBack()) {
                                    wb.goBack();
                                    isCaught = true;
                                }
                            }
                        }
                        return isCaught;
                    }
                });

                // With no usable URL, for example a payload that lacked "mid", the dialog is still
                // built but never shown and nothing is loaded.
                if (!url.isEmpty())
                    dialog.show();

                // From here on the shared wb field refers to this dialog's WebView.
                wb = (WebView) dialog.findViewById(R.id.webview);
                wb.getSettings().setJavaScriptEnabled(true);

                // Allow third-party cookies
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(wb, true);
                }

                wb.getSettings().setLoadWithOverviewMode(true);
                wb.getSettings().setUseWideViewPort(true);
                wb.getSettings().setBuiltInZoomControls(true);

                // These clients refer to the dialog field, so they depend on it having been set
                // above.
                wb.setWebViewClient(webViewClient);
                wb.setWebChromeClient(webChromeClient);

                if (!url.isEmpty())
                    wb.loadUrl(url);

                ((ProgressBar)dialog.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);

                final Button backBtn = (Button) dialog.findViewById(R.id.backBtn);
                backBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(wb.canGoBack()) {
                            wb.goBack();
                        }

                    }
                });

                final Button forwardBtn = (Button) dialog.findViewById(R.id.forwardBtn);
                forwardBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(wb.canGoForward()) {
                            wb.goForward();
                        }

                    }
                });

                final Button reloadBtn = (Button) dialog.findViewById(R.id.reloadBtn);
                reloadBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reloads from currentURL, with any "modal:" prefix removed, rather than
                        // calling wb.reload().
                        wb.loadUrl(currentURL.replace("modal:", ""));
                    }
                });

                final Button exportBtn = (Button) dialog.findViewById(R.id.exportBtn);
                exportBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Only a beacon notification page is handed to an external viewer; on any
                        // other page this button does nothing.
                        if (currentURL.contains(rootUrl + "individual-beacon-notification.php")) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL.replace("modal:", "")));
                            startActivity(browserIntent);
                        }
                    }
                });

                final Button closeBtn = (Button) dialog.findViewById(R.id.closeBtn);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Dismissing first, then posting the visit log, then telling the main page
                        // the share window closed without a post.
                        dialog.dismiss();

                        // Send the tracked URLs to the server
                        ionSendUrlTrack();

                        engine.loadUrl("javascript:closedShareWindow('false')");
                    }
                });

            }
        }

    }

    /**
     * Reconnects beacon monitoring when the stored preference allows it; a missing preference
     * counts as "true".
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String canUseBeacon = persistent.getString("canUseBeacon", "true");

            if (canUseBeacon.equals("true")) {
                // Nothing happens while Bluetooth is off, since beaconConnect would do nothing in
                // that case either.
                if (beaconManager.isBluetoothEnabled()) {
                    beaconConnect();
                } // else user can't use beacons afterall if android device bluetooth is off
            }
        }
    }

    /**
     * Paired with registerReceiver; clearing the flag lets onResume register again.
     */
    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    /**
     * Re-registers the receiver, notifies the page of the resume unless a file chooser was just
     * closed, and resumes beacon monitoring.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerReceiver();

        // Set false by each file-chooser entry point, so the return from the chooser skips
        // onAndroidResume once and the flag is restored for the next resume.
        if (shouldRefreshOnReturn) {
            engine.loadUrl("javascript:onAndroidResume()");
        } else {
            shouldRefreshOnReturn = true;

        }

        // If the manager is already connected, connect is called again and monitoring restarts in
        // its bound callback; a RemoteException from connect is rethrown unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (beaconManager.isBluetoothEnabled()) {
                if (!beaconManager.isConnected()) {
                    beaconConnect();
                } else {
                    try {
                        beaconManager.connect(new OnServiceBoundListener() {
                            @Override
                            public void onServiceBound() {
                                try {
                                    beaconManager.startMonitoring();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * On API 18 and later, stops monitoring and unbinds only when connected, then drops the
     * manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (beaconManager.isConnected()) {
                beaconManager.stopMonitoring();
                beaconManager.disconnect();
            }
            beaconManager = null;
        }

    }

    /**
     * Delivers the file-chooser result to the WebView callback that is waiting for it; other
     * request codes go to the superclass on Lollipop and later and are ignored below it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {

                Uri[] results = null;
                if(resultCode == RESULT_OK) {
                    // A camera capture that wrote to EXTRA_OUTPUT usually returns no data URI, so
                    // the temp photo path is used instead; a gallery pick returns the chosen URI.
                    if (intent == null || intent.getDataString() == null) {
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }

                }

                // For a fan-cam page the WebView callback receives null, which ends its pending
                // upload, and the photo is passed to SFMakerActivity as both the Uri array and the
                // absolute path string.
                if(results != null && results.length>0 && fromFanCam){

                    mFilePathCallback.onReceiveValue(null);

                    // Pass the user to fan cam app now that we have the photo.
                    Intent i = new Intent(mContext, SFMakerActivity.class);
                    i.putExtra("filePath", results);

                    i.putExtra("absolutePath", mCameraPhotoPath);
                    startActivity(i);

                } else {
                    mFilePathCallback.onReceiveValue(results);
                }
                // Cleared so the next onShowFileChooser does not cancel a callback that was
                // already answered.
                mFilePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            // A cancelled or failed pick still delivers null, so the callback always receives a
            // value.
            if(requestCode == FILE_CHOOSER_RESULT_CODE && mUploadMessage != null){
                Uri uploadResult = null;
                if(intent != null && resultCode == RESULT_OK) {
                    uploadResult = intent.getData();
                }
                mUploadMessage.onReceiveValue(uploadResult);
                mUploadMessage = null;
            } // else - if anything went wrong, we're doing nothing...
        }
    }

    //------------------------------------------------------------------------------------
    //  GCM SETUP
    //------------------------------------------------------------------------------------

    private void registerReceiver(){
        // Registers at most once between pauses, using the local broadcast manager that onPause
        // unregisters from.
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("REGISTRATION_COMPLETE"));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A resolvable problem shows the
     * library's error dialog; any other problem finishes the activity; both cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    //------------------------------------------------------------------------------------
    //  END GCM SETUP
    //------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------
    //  PHONE INFORMATION
    //------------------------------------------------------------------------------------

    private String getDeviceName() {
        // Builds a readable model name; startsWith is case-sensitive. For example, manufacturer
        // "HTC" with model "HTC One" gives "HTC One", while manufacturer "samsung" with model
        // "SM-G900F" gives "Samsung SM-G900F".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, so "lge" becomes "Lge";
     * null or empty input gives "".
     */
    private String capitalize(String s) {
        String returnString = "";
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);

        returnString += Character.toUpperCase(first);
        returnString += s.substring(1);

        return returnString;
    }

    /**
     * Returns true only when the secure "mock_location" setting exists and is not "0"; loadWebView
     * sends this value as isJailbroken.
     */
    private Boolean is_jailbroken(){
        String test = Settings.Secure.getString(getContentResolver(), "mock_location");

        // Android 6 and later have no such setting: nothing is known to be altered.
        if (test != null && !test.equals("0")){
            // The device is jailbroken
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------------------
    //  END PHONE INFORMATION
    //------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------
    //  WEB ENGINE
    //------------------------------------------------------------------------------------

    private void loadWebView() {
        // Sets the static deviceUUID that the notification URLs in onCreate rely on.
        deviceUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Reads "true" until the first call has completed, then the write below makes every later
        // call, including a restartapp: reload, send "false".
        String firstLoad = persistent.getString("firstLoad", "true");
        try {
            // The model and the os.arch value are URL-encoded with the platform default charset;
            // the other values are appended as they are.
            engine.loadUrl(rootUrl + "index.php?uuid=" + deviceUUID + "&platform=Android&platformVersion=" + Build.VERSION.RELEASE + "&phoneModel=" + URLEncoder.encode(getDeviceName(), Charset.defaultCharset().name()) + "&architecture=" + URLEncoder.encode(System.getProperty("os.arch"), Charset.defaultCharset().name()) + "&isJailbroken=" + is_jailbroken() + "&firstLoad=" + firstLoad);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        persistent.edit().putString("firstLoad", "false").apply();
    }// loadWebView()

    /**
     * Creates an empty, uniquely named .jpg in the public Pictures directory for the camera to
     * fill. The name is "JPEG_", a yyyyMMdd_HHmmss stamp and "_", to which createTempFile adds
     * random digits. Failure to create the file is thrown as IOException.
     */
    private File createImageFile() throws IOException {
        // Unique file name for the camera photo
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", getResources().getConfiguration().locale).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added before each quote would be doubled too. For example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Main WebView client
    private final WebViewClient webViewClientEngine = new WebViewClient() {
        // Hides the image button view as soon as any page in the main view finishes loading.
        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.imagebutton).setVisibility(View.GONE);
        }// onPageFinished()

        @Override
        public void onReceivedError(WebView webview, int errorcode, String desc, String url) {
            // Any load error in the main view swaps in the bundled offline page.
            webview.loadUrl("file:///android_asset/nonetwork.htm");
        }// onReceivedError()

        // Dispatches on the URL prefix, first match wins. Every branch except a failed message
        // decode in addbeacon: ends at the final return true, so the WebView never navigates on
        // its own; plain URLs are loaded into the same view by the last branch.
        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public boolean shouldOverrideUrlLoading (final WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            }

            else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setData(data);
                startActivity(intent);
            }

            else if (url.startsWith("map:")) {
                // Expects "map:/lat/lng/label" so that split gives ["map:", lat, lng, label]. For
                // example, "map:/40.1/-75.2/Gate" opens "geo:40.1,-75.2?q=40.1,-75.2(Gate)". Fewer
                // segments throw ArrayIndexOutOfBoundsException.
                String[] tokens = url.split("/");
                String latitude = tokens[1];
                String longitude = tokens[2];
                String label = tokens[3];
                String uriBegin = "geo:" + latitude + "," + longitude;
                String query = latitude + "," + longitude + "(" + label + ")";
                Uri uri = Uri.parse(uriBegin + "?q=" + query);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            else if (url.startsWith("addtocalendar:")) {
                // Segments 1 to 4 are URL-decoded name, description, notes and location; segments
                // 5 and 6 are start and end times in epoch seconds.
                String[] tokens = url.split("/");

                // Assign values to args to make them clearer
                String eventName = null;
                try {
                    eventName = URLDecoder.decode(tokens[1],"UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                String eventDescription = null;
                try {
                    eventDescription = URLDecoder.decode(tokens[2],"UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                String eventNotes = null;
                try {
                    eventNotes = URLDecoder.decode(tokens[3],"UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                String eventLocation = null;
                try {
                    eventLocation = URLDecoder.decode(tokens[4],"UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                String eventStart = tokens[5];
                String eventEnd = tokens[6];

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                // Seconds are turned into the milliseconds the calendar extras expect, so 1500
                // becomes 1500000; a non-numeric segment throws NumberFormatException.
                intent.putExtra("beginTime", Long.parseLong(eventStart)*1000);
                intent.putExtra("endTime", Long.parseLong(eventEnd)*1000);
                // The event title joins the name and the description, for example "Final - Home
                // game".
                intent.putExtra("title", eventName + " - " + eventDescription);
                intent.putExtra("description", eventNotes);
                intent.putExtra("eventLocation", eventLocation);

                startActivity(intent);
            }

            else if (url.startsWith("updateapid:")) {

                // nid must be stored before ionUpdateAPID runs, because the request URL reads the
                // field.
                String[] tokens = url.split("/");
                nid = tokens[1];

                // Let other classes know about this nid
                SFPreferences.setNID(mContext, nid);

                ionUpdateAPID();

            }

            else if (url.startsWith("restartapp:")) {

                // Reloads the start page with fresh device parameters and a firstLoad of "false".
                loadWebView();

            }

            else if (url.startsWith("startwhamcity:")) {

                startActivity(new Intent(MainActivity.this, WhamActivity.class));

            }

            else if (url.startsWith("heartbeat:")) {        // Contains the nid
                String[] tokens = url.split("/");
                nid = tokens[1];

                // Let other classes know about this nid
                SFPreferences.setNID(mContext, nid);
            }

            else if (url.startsWith("beacons:")) {
                // Reads the preference with an "" default; neither outcome changes anything.
                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String canUseBeacon = persistent.getString("canUseBeacon", "");

                if (canUseBeacon.equals("false")) {
                    // Nothing to do here
                }
            }

            else if (url.startsWith("getbeacontog:")) {
                // Reports the beacon toggle state to the page and, when the preference is "true",
                // makes sure monitoring is running.
                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String canUseBeacon = persistent.getString("canUseBeacon", "true");

                if (canUseBeacon.equals("true")) {

                    // Make sure version is above Android 4.3
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        // Below 4.3 the preference is turned off for good and the local value is
                        // updated, so the final call below also reports 'false'; the page then
                        // receives two toggle calls.
                        persistent.edit().putString("canUseBeacon", "false").apply();
                        canUseBeacon = "false";

                        // Update the toggle with info from JS call
                        engine.loadUrl("javascript:setCanUseBeaconToggle('false', 'Your version of Android does not support context notifications (minimum 4.3)')");
                    } else {
                        // beaconConnect checks Bluetooth itself; an already connected manager is
                        // bound again, and monitoring restarts only when Bluetooth is on.
                        if (!beaconManager.isConnected()) {
                            beaconConnect();
                        } else {
                            if (beaconManager.isBluetoothEnabled()) {
                                try {
                                    beaconManager.connect(new OnServiceBoundListener() {
                                        @Override
                                        public void onServiceBound() {
                                            try {
                                                beaconManager.startMonitoring();
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (RemoteException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        }

                    }
                }

                // Update the toggle with info from JS call
                engine.loadUrl("javascript:setCanUseBeaconToggle('" + canUseBeacon + "', '')");
            }

            else if (url.startsWith("updatecanusebeacon:")) {

                // tokens[1] is expected to be "true" or "false"; any other value leaves the
                // preference and monitoring unchanged.
                String[] tokens = url.split("/");
                String canUseBeacon = tokens[1];

                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                // Below 4.3 the preference is forced to "false" whatever was asked, and the page
                // is told why.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    persistent.edit().putString("canUseBeacon", "false").apply();

                    // Update the toggle with info from JS call
                    engine.loadUrl("javascript:setCanUseBeaconToggle('false', 'Your version of Android does not support context notifications (minimum 4.3)')");
                } else {
                    if (canUseBeacon.equals("true")) {

                        persistent.edit().putString("canUseBeacon", "true").apply();

                        if (beaconManager.isBluetoothEnabled()) {
                            if (!beaconManager.isConnected()) {
                                beaconConnect();
                            } else {
                                try {
                                    beaconManager.connect(new OnServiceBoundListener() {
                                        @Override
                                        public void onServiceBound() {
                                            try {
                                                beaconManager.startMonitoring();
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (RemoteException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        } // else user can't use beacons afterall if android device bluetooth is off

                    } else if (canUseBeacon.equals("false")) {

                        persistent.edit().putString("canUseBeacon", "false").apply();

                        // Turning beacons off stops monitoring but keeps the service bound.
                        beaconManager.stopMonitoring();
                    }
                }
            }

            else if (url.startsWith("addbeacon:")) {        // Used to monitor for specific UUIDs

                // Returned only when the message fails to decode, in which case the WebView
                // handles the URL itself.
                boolean messageExists = false;

                // Expects "addbeacon:/uuid/major/minor/bid/message/start/end/delay/max", tokens 1
                // to 9; the message is URL-decoded and the rest are stored as the raw strings.
                String[] tokens = url.split("/");
                String bmessage;
                try {
                    bmessage = URLDecoder.decode(tokens[5],"UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    return messageExists;
                }

                // Rules are keyed by the lower-cased UUID; only the first addbeacon: for a UUID
                // creates the inner map.
                if (!beaconsMap.containsKey(tokens[1].toLowerCase())) {
                    beaconsMap.put(tokens[1].toLowerCase(), new HashMap<String, String>());
                }
                // The rule is rewritten only when its message differs from the stored one, so
                // resending the same rule keeps its sent count and last-send time; a new message
                // resets both counters to "0".
                if (!bmessage.equals(beaconsMap.get(tokens[1].toLowerCase()).get("bmessage"))) {
                    beaconsMap.get(tokens[1].toLowerCase()).put("major", tokens[2]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("minor", tokens[3]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("bid", tokens[4]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("bmessage", bmessage);
                    beaconsMap.get(tokens[1].toLowerCase()).put("starttime", tokens[6]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("endtime", tokens[7]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("delay", tokens[8]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("maxmessages", tokens[9]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("totalmessages", "0");
                    beaconsMap.get(tokens[1].toLowerCase()).put("lasttx", "0");
                    beaconsMap.get(tokens[1].toLowerCase()).put("entered", "0");
                }

                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String canUseBeacon = persistent.getString("canUseBeacon", "true");

                // After storing the rule, monitoring is started or rebound under the same
                // preference, SDK and Bluetooth checks used elsewhere.
                if (canUseBeacon.equals("true")) {
                    // Make sure this app supports this
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (beaconManager.isBluetoothEnabled()) {
                            if (!beaconManager.isConnected()) {
                                beaconConnect();
                            } else {
                                try {
                                    beaconManager.connect(new OnServiceBoundListener() {
                                        @Override
                                        public void onServiceBound() {
                                            try {
                                                beaconManager.startMonitoring();
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (RemoteException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        } // else user can't use beacons afterall if android device bluetooth is off
                    }
                }

            }

            else if (url.startsWith("modal:") || url.startsWith("https://twitter.com/intent/")) {
                // A bare "modal:" with no target is consumed and ignored.
                if (url.equals("modal:")) {
                    return true;
                } else {

                    // Each modal link builds a new dialog, and the shared wb field moves to its
                    // WebView, so the buttons and back key act on the newest modal.
                    final Dialog dialog = new Dialog(MainActivity.this);

                    // No need for a title, we're making a custom one
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.web_modal);
                    dialog.setTitle(R.string.app_name);
                    dialog.setCancelable(false);

                    // Logged as type "open" under the target URL with the "modal:" prefix removed.
                    currentURL = url.replace("modal:", "");
                    trackURL("open", currentURL);

                    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean isCaught = false;
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    if(wb.canGoBack()) {
                                        wb.goBack();
                                        isCaught = true;
                                    }
                                }
                            }

                            return isCaught;
                        }
                    });

                    dialog.show();

                    wb = (WebView) dialog.findViewById(R.id.webview);
                    wb.getSettings().setJavaScriptEnabled(true);

                    // Allow third-party cookies
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptThirdPartyCookies(wb, true);
                    }

                    wb.getSettings().setLoadWithOverviewMode(true);
                    wb.getSettings().setUseWideViewPort(true);
                    wb.getSettings().setBuiltInZoomControls(true);

                    // This modal's own client handles close signals and share completions; every
                    // other link loads in the modal and is logged.
                    wb.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView modalview, String modalurl) {
                            if (modalurl.startsWith("modalclose:")) {

                                dialog.dismiss();
                                // The remainder after "modalclose:" is trimmed and loaded in the
                                // main view, the view passed to the outer method; a target
                                // starting with "javascript:", in any letter case, is dropped.
                                String closeTarget = modalurl.replace("modalclose:", "").trim();
                                if (!closeTarget.regionMatches(true, 0, "javascript:", 0, "javascript:".length())) {
                                    view.loadUrl(closeTarget);
                                }

                            } else if (modalurl.startsWith(rootUrl + "assets/scripts/fb-closewindow.php")) {

                                // The login close page tells the main page to run fbLoginResponse,
                                // then closes the modal.
                                engine.loadUrl("javascript:fbLoginResponse()");
                                dialog.dismiss();

                            } else if (modalurl.startsWith(rootUrl + "assets/scripts/fb-close-sharewindow.php")) {

                                String postedToFB = "false";

                                // The share counts as posted only when the close URL carries a
                                // "?post_id=" query.
                                if (modalurl.contains("?post_id=")) {
                                    postedToFB = "true";
                                }

                                engine.loadUrl("javascript:closedShareWindow('" + postedToFB + "')");
                                dialog.dismiss();

                            } else if (modalurl.startsWith("https://twitter.com/intent/tweet/complete")) {

                                // The completion URL is escaped because it is placed inside a
                                // single-quoted JavaScript string.
                                engine.loadUrl("javascript:closedTwitterShareWindow('true', 'tweet', '" + escapeJs(modalurl) + "')");
                                dialog.dismiss();

                            } else if (modalurl.startsWith("https://twitter.com/intent/retweet/complete")) {

                                engine.loadUrl("javascript:closedTwitterShareWindow('true', 'retweet', '" + escapeJs(modalurl) + "')");
                                dialog.dismiss();

                            } else if (modalurl.startsWith("https://twitter.com/intent/favorite/complete")) {

                                engine.loadUrl("javascript:closedTwitterShareWindow('true', 'favorite', '" + escapeJs(modalurl) + "')");
                                dialog.dismiss();

                            } else {
                                // Becomes the URL that the reload and export buttons use.
                                currentURL = modalurl;

                                ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
                                webviewSpinner.setIndeterminate(true);
                                webviewSpinner.setVisibility(View.VISIBLE);

                                // Save in URL list first
                                trackURL("beforeload", modalurl);

                                // DOM storage is switched on only from the first link followed
                                // inside the modal.
                                modalview.getSettings().setDomStorageEnabled(true);

                                modalview.loadUrl(modalurl);
                            }
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Save in URL list on success
                            trackURL("loaded", url);

                            ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
                            webviewSpinner.setVisibility(View.GONE);
                        }
                    });
                    // Shows determinate progress while loading and hides the spinner at 100.
                    wb.setWebChromeClient(new WebChromeClient()  {
                        @Override public void onProgressChanged(WebView view, int progress) {

                            ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);

                            webviewSpinner.setIndeterminate(false);

                            if (progress < 100 && webviewSpinner.getVisibility() == ProgressBar.GONE) {
                                webviewSpinner.setVisibility(ProgressBar.VISIBLE);
                            }

                            webviewSpinner.setProgress(progress);

                            if (progress == 100) {
                                webviewSpinner.setVisibility(View.GONE);
                            }

                        }
                    });

                    // The first page loads without a "beforeload" entry; it is already logged as
                    // "open".
                    wb.loadUrl(url.replace("modal:", ""));

                    ((ProgressBar)dialog.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);

                    final Button backBtn = (Button) dialog.findViewById(R.id.backBtn);
                    backBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(wb.canGoBack()) {
                                wb.goBack();
                            }

                        }
                    });

                    final Button forwardBtn = (Button) dialog.findViewById(R.id.forwardBtn);
                    forwardBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(wb.canGoForward()) {
                                wb.goForward();
                            }

                        }
                    });

                    final Button reloadBtn = (Button) dialog.findViewById(R.id.reloadBtn);
                    reloadBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            wb.loadUrl(currentURL.replace("modal:", ""));
                        }
                    });

                    final Button exportBtn = (Button) dialog.findViewById(R.id.exportBtn);
                    exportBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Unlike the notification modal, this export always opens the current
                            // page externally.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL.replace("modal:", "")));
                            startActivity(browserIntent);
                        }
                    });

                    final Button closeBtn = (Button) dialog.findViewById(R.id.closeBtn);
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same close sequence as the notification modal: dismiss, post the
                            // visit log, then tell the page no share was posted.
                            dialog.dismiss();

                            // Send the tracked URLs to the server
                            ionSendUrlTrack();

                            engine.loadUrl("javascript:closedShareWindow('false')");
                        }
                    });
                }
            }

            else {
                // Any URL without a known prefix is loaded in the view that asked for it.
                view.loadUrl(url);
            }
            return true;
        }// shouldOverrideUrlLoading()
    };// webViewClientEngine()

    /**
     * The main view's chrome client, which handles file uploads, location prompts and JS alert and
     * confirm boxes.
     */
    private final WebChromeClient webChromeClientEngine = new WebChromeClient() {

        // File uploads on older WebViews

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            shouldRefreshOnReturn = false;
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            shouldRefreshOnReturn = false;
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // This two-argument form opens a picker for any file type; the other two forms ask for
            // images only.
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            shouldRefreshOnReturn = false;
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        }

        // File uploads on newer WebViews, offering the camera as well
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.v("MainActivity", webView.getOriginalUrl());
            // The fan-cam check uses the page's original URL, and the result is read again in
            // onActivityResult.
            fromFanCam = webView.getOriginalUrl().endsWith("#fancam");
            shouldRefreshOnReturn = false;

            // An earlier callback that was never answered is ended with null before being
            // replaced.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            // The camera option is offered only when the temp file could be created; otherwise the
            // chooser lists gallery pickers alone.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException e) {
                // Continue without the camera option
            }

            if (photoFile != null) {
                // Stored as a "file:" URI string so onActivityResult can parse it straight into a
                // Uri.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Take or Choose Image");
            // The camera intent is added as an extra initial choice beside the image pickers that
            // resolve the content intent.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // Returning true tells the WebView this activity will deliver the result through the
            // stored callback.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The app's own pages get the location; any other page asks the user first.
            Uri page = Uri.parse(origin), app = Uri.parse(rootUrl);
            // Matches on scheme and encoded authority only, so any page on the same host and port
            // as rootUrl qualifies whatever its path.
            if (app.getScheme().equals(page.getScheme()) && app.getEncodedAuthority().equals(page.getEncodedAuthority())) {
                // The final false means the grant is not remembered, so the question is asked
                // again on later requests.
                callback.invoke(origin, true, false);
                return;
            }
            // The prompt cannot be cancelled, so the callback always gets an answer through one of
            // the two buttons.
            new AlertDialog.Builder(MainActivity.this).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(origin + " wants to use your location.").setPositiveButton("Allow",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    }).setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            }).create().show();
        }

        // For JS

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // Shows the page's message in a native dialog titled with the app name.
            new AlertDialog.Builder(MainActivity.this).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(message).setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.dismiss();
                        }
                    }).show();

            // Confirmed at once, before the user taps OK, so the page's script continues without
            // waiting for the dialog.
            result.confirm();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            // Unlike alerts, this waits: "OK" confirms and "Later" cancels, and the dialog cannot
            // be dismissed any other way.
            new AlertDialog.Builder(MainActivity.this).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(message).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).create().show();


            return true;
        }
    }; // webChromeClientEngine()


    //------------------------------------------------------------------------------------
    //  END WEB ENGINE
    //------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------
    //  IN-APP BROWSER
    //------------------------------------------------------------------------------------

    // Modal webview that has navigation and a close button
    private final WebViewClient webViewClient = new WebViewClient() {
        // Client for the notification modal built in onCreate; it follows every link inside the
        // modal without logging it.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps the reload and export buttons pointed at the page being loaded.
            currentURL = url;

            ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
            webviewSpinner.setIndeterminate(true);
            webviewSpinner.setVisibility(View.VISIBLE);

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
            webviewSpinner.setVisibility(View.GONE);
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient()  {
        // Progress arrives as 0 to 100; the spinner turns determinate, reappears for any value
        // below 100 if hidden, and hides at 100.
        @Override public void onProgressChanged(WebView view, int progress) {

            ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);

            webviewSpinner.setIndeterminate(false);

            if (progress < 100 && webviewSpinner.getVisibility() == ProgressBar.GONE) {
                webviewSpinner.setVisibility(ProgressBar.VISIBLE);
            }

            webviewSpinner.setProgress(progress);

            if (progress == 100) {
                webviewSpinner.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Adds one entry to trackURLs, keyed by the current millisecond count as a string; a second
     * call with the same key replaces the first.
     */
    private void trackURL(String type, String url) {

        // Current time in miliseconds
        int ctm = (int) System.currentTimeMillis();
        String ctmS = Integer.toString(ctm);

        // Current time in seconds, padded to miliseconds
        int cts = (int) Math.floor(System.currentTimeMillis()/1000);
        String ctsS = Integer.toString(cts);
        ctsS += "000";

        trackURLs.put(ctmS, new HashMap<String, String>());
        trackURLs.get(ctmS).put("type", type);
        trackURLs.get(ctmS).put("url", url);
        trackURLs.get(ctmS).put("tx", ctsS);

    }

    //------------------------------------------------------------------------------------
    //  END IN-APP BROWSER
    //------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------
    //  BEACONS
    //------------------------------------------------------------------------------------

    private void beaconConnect () {

        // Below 4.3 no manager exists, so this only prints a message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            System.out.println("is not at least jelly bean, so forget about iBeacons");
        } else {
            if (beaconManager.isBluetoothEnabled()) {
                try {
                    // Monitoring can only start once the service is bound, so it is started from
                    // the bound callback; a RemoteException there is printed, while one from
                    // connect is rethrown unchecked.
                    beaconManager.connect(new OnServiceBoundListener() {
                        @Override
                        public void onServiceBound() {
                            try {
                                beaconManager.startMonitoring();
                            } catch (RemoteException e) {
                                System.out.println("error:" + e);
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Creates and configures the manager, then registers the listener that applies beaconsMap
     * rules; nothing is connected here, that happens in onStart and onResume.
     */
    private void startBeacons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            beaconManager = BeaconManager.newInstance(this);
            beaconManager.setMonitorPeriod(MonitorPeriod.MINIMAL);
            beaconManager.setForceScanConfiguration(ForceScanConfiguration.DEFAULT);

            beaconManager.registerMonitoringListener(new BeaconManager.MonitoringListener() {

                @Override
                public void onBeaconAppeared(Region region, BeaconDevice beacon) {
                    // Only beacons whose UUID string matches a key in beaconsMap are acted on; any
                    // other beacon is ignored.
                    if (beaconsMap.get(beacon.getProximityUUID().toString()) != null) {
                        // Current time in seconds since epoch
                        int currenttime = (int) Math.floor(System.currentTimeMillis()/1000);
                        long starttime = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("starttime"));
                        long endtime = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("endtime"));
                        // The rule is active strictly between its start and end times, in epoch
                        // seconds; the bounds themselves do not count.
                        if (starttime < currenttime && currenttime < endtime) {

                            long lasttx = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("lasttx"));
                            long delay = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("delay"));

                            // Enforces the gap between notifications. For example, with delay 60
                            // and lasttx 1000, a sighting at 1061 passes because 61 > 60, while
                            // one at 1060 is held back.
                            if ((currenttime - lasttx) > delay) {

                                long totalmessages = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("totalmessages"));
                                long maxmessages = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("maxmessages"));

                                // Stops once the per-rule limit is reached; with maxmessages 0 no
                                // notification is ever sent.
                                if (totalmessages < maxmessages) {
                                    // Set notification to trigger the app to open up your page
                                    Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
                                    notificationIntent.putExtra("bid", beaconsMap.get(beacon.getProximityUUID().toString()).get("bid"));
                                    // Using the bid's hashCode as request code gives each bid its
                                    // own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the
                                    // extras when the same bid fires again; a tap reopens this
                                    // activity with "bid", which onCreate turns into the modal
                                    // page.
                                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationIntent.getStringExtra("bid").hashCode(),notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Build notification
                                    String notificationText = beaconsMap.get(beacon.getProximityUUID().toString()).get("bmessage");
                                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                                    Notification mNotification = new Notification.Builder(getApplicationContext())
                                            .setContentTitle(getString(R.string.app_name))
                                            .setContentText(notificationText)
                                            .setContentIntent(contentIntent)
                                            .setSmallIcon(R.drawable.android_transparent_notification)
                                            .setLargeIcon(largeIcon)
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setPriority(Notification.PRIORITY_HIGH)
                                            .build();

                                    // Make a random integer from 0 - 999 so the notifications won't all overwrite each other
                                    Random randomGenerator = new Random();
                                    // Notification ids fall in 0 to 999, so two notifications
                                    // drawing the same id replace one another.
                                    int randomInt = randomGenerator.nextInt(1000);
                                    notificationManager.notify(randomInt, mNotification);

                                    // Update total messages sent for this beacon and the currenttime
                                    beaconsMap.get(beacon.getProximityUUID().toString()).put("totalmessages", Integer.toString(Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("totalmessages")) + 1));
                                    // The count is incremented and the send time recorded before
                                    // the server is told, so the next sighting sees the updated
                                    // limits.
                                    beaconsMap.get(beacon.getProximityUUID().toString()).put("lasttx", Integer.toString(currenttime));

                                    ionBeaconMessage(beaconsMap.get(beacon.getProximityUUID().toString()).get("bid"), beaconsMap.get(beacon.getProximityUUID().toString()).get("bmessage"));
                                }
                            }
                        }

                        // Stamped in milliseconds on every sighting of a known UUID, even when no
                        // notification was sent.
                        beaconsMap.get(beacon.getProximityUUID().toString()).put("entered", String.valueOf(System.currentTimeMillis()));
                    }
                }
                @Override
                public void onBeaconsUpdated(Region region, List<BeaconDevice> beacons) {
                }

                @Override
                public void onMonitorStart() {
                }

                @Override
                public void onMonitorStop() {
                }

                @Override
                public void onRegionAbandoned(Region region) {
                }

                @Override
                public void onRegionEntered(Region region) {
                }
            });
        }
    }

    //------------------------------------------------------------------------------------
    //  END BEACONS
    //------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the main view's history first and leaves the activity only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && engine.canGoBack()) {
            engine.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //------------------------------------------------------------------------------------
    //  API CALLS
    //------------------------------------------------------------------------------------

    private void ionUpdateAPID() {

        // Sends the stored GCM_TOKEN to the server; an empty string is sent if no token has been
        // stored yet.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String apid = sharedPreferences.getString("GCM_TOKEN", "");

        // Uses withResponse so the HTTP status message and code can be logged along with the body.
        Ion.with(getBaseContext())
                .load(apiRoot + "/" + apiVersion + "/exec/update-apn.php?nid=" + nid)
                .setBodyParameter("platform", "Android")
                .setBodyParameter("version", Build.VERSION.RELEASE)
                .setBodyParameter("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .setBodyParameter("apid", apid)
                .asString(Charset.defaultCharset())
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // On failure the error is printed and nothing is retried.
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        Log.v(MainActivity.class.getSimpleName(), "Message: " + result.getHeaders().message());
                        Log.v(MainActivity.class.getSimpleName(), "Code: " + result.getHeaders().code());
                        Log.v(MainActivity.class.getSimpleName(), "HTMLL :" + result.getResult().toString());
                    }// onCompleted
                });

    }

    /**
     * params[0] is the bid and params[1] the message text; the call throws if fewer than two are
     * given.
     */
    private void ionBeaconMessage(String... params) {

        String b = params[0];
        String bmsg = params[1];

        Ion.with(getBaseContext())
                .load(apiRoot + "/" + apiVersion + "/" + apiString + "/bmessage.php?nid=" + nid)
                .setBodyParameter("platform", "Android")
                .setBodyParameter("version", Build.VERSION.RELEASE)
                .setBodyParameter("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .setBodyParameter("b", b)
                .setBodyParameter("bmsg", bmsg)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.v(MainActivity.class.getSimpleName() + " - ionBeaconMessage", result + " - result");
                    }// onCompleted
                });

    }

    /**
     * Posts an exit event for the bid in params[0], with the "e" and "t" fields always sent as
     * "0".
     */
    protected void ionBeaconExit(String... params) {

        String b = params[0];

        Ion.with(getBaseContext())
                .load(apiRoot + "/" + apiVersion + "/" + apiString + "/bexit.php?nid=" + nid)
                .setBodyParameter("platform", "Android")
                .setBodyParameter("version", Build.VERSION.RELEASE)
                .setBodyParameter("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .setBodyParameter("b", b)
                .setBodyParameter("e", "0")
                .setBodyParameter("t", "0")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.v(MainActivity.class.getSimpleName() + " - ionBeaconExit", result + " - result");
                    }// onCompleted
                });

    }

    /**
     * Posts the whole visit log as one JSON object keyed by timestamp.
     */
    private void ionSendUrlTrack() {

        JSONObject urls = new JSONObject(trackURLs);
        String stringUrls = urls.toString();
        // The keys are copied before the request so that, when it succeeds, only the entries
        // actually sent are removed; entries logged while it was in flight stay for the next post,
        // and a failed post keeps everything.
        final HashMap<String, HashMap<String, String>> sent = new HashMap<String, HashMap<String, String>>(trackURLs);

        Ion.with(getBaseContext())
                .load(apiRoot + "/" + apiVersion + "/" + apiString + "/internal_url.php?nid=" + nid)
                .setBodyParameter("platform", "Android")
                .setBodyParameter("version", Build.VERSION.RELEASE)
                .setBodyParameter("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .setBodyParameter("eid", "0")
                .setBodyParameter("urls", stringUrls)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.v(MainActivity.class.getSimpleName() + " - ionSendUrlTrack", result + " - result");

                        // Drop the URLs just posted once they arrived; those tracked since wait for the next post
                        if (e == null) trackURLs.keySet().removeAll(sent.keySet());
                    }// onCompleted
                });

    }

    //------------------------------------------------------------------------------------
    //  END API CALLS
    //------------------------------------------------------------------------------------
}
