/*
 * Exercises MainActivity under Robolectric as the shell that hosts the web app. It covers the
 * start URL it builds, push registration, the custom URL schemes pages use for phone features and
 * the session, the modal browser dialog, notification extras, file choosing, JavaScript dialogs,
 * load errors and back navigation. Page actions are simulated by passing URLs to the navigate
 * helper. Results are read from the shadowed WebView's last loaded URL, started intents and shown
 * dialogs. Requests the app makes are checked against an ApiServer started fresh for each test,
 * which keeps them by script name with path, nid and form fields.
 */
package com.jalmevia.missouri;

import static com.jalmevia.missouri.AppTestSupport.app;
import static com.jalmevia.missouri.AppTestSupport.engine;
import static com.jalmevia.missouri.AppTestSupport.idleUntil;
import static com.jalmevia.missouri.AppTestSupport.launchMain;
import static com.jalmevia.missouri.AppTestSupport.navigate;
import static com.jalmevia.missouri.AppTestSupport.phone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalmevia.missouri.activity.SFMakerActivity;
import com.jalmevia.missouri.gcm.RegistrationIntentService;
import com.jalmevia.missouri.host.ApiServer;
import com.jalmevia.missouri.utils.SFPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Local API server that records requests; started before and stopped after each test.
     */
    private ApiServer server;
    /**
     * Root of all page URLs, read from the rootUrl string resource so the expectations follow its
     * value.
     */
    private String rootUrl;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        rootUrl = app().getString(R.string.rootUrl);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Last URL passed to loadUrl on the given WebView, via its Robolectric shadow; javascript:
     * calls count too, which is how callbacks into the page are checked.
     */
    private static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheStartPageOnceAsFirstLoad() {
        phone();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        String url = loaded(engine(first));
        // The start URL is index.php with uuid, platform, OS release and phone model, then
        // architecture from os.arch, and it ends with isJailbroken and firstLoad; only the first
        // launch sends firstLoad=true.
        assertTrue(url, url.startsWith(rootUrl + "index.php?uuid=a1b2c3&platform=Android&platformVersion=" + Build.VERSION.RELEASE + "&phoneModel="));
        assertTrue(url, url.contains("&architecture=" + System.getProperty("os.arch")));
        assertTrue(url, url.endsWith("&isJailbroken=false&firstLoad=true"));
        // Creating the activity also starts RegistrationIntentService, the push registration
        // tested next.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // When the start page finishes loading, the imagebutton view is hidden.
        shadowOf(engine(first)).getWebViewClient().onPageFinished(engine(first), url);
        assertEquals(View.GONE, first.findViewById(R.id.imagebutton).getVisibility());

        // A second activity in the same app sends firstLoad=false, so the first-load state
        // outlives the first activity.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(loaded(engine(second)).endsWith("&firstLoad=false"));

        // Android 6 and later have no "mock_location" setting.
        Settings.Secure.putString(app().getContentResolver(), "mock_location", null);
        // With mock_location cleared, the jailbreak flag still reads false.
        MainActivity third = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(loaded(engine(third)).endsWith("&isJailbroken=false&firstLoad=false"));
    }

    @Test
    public void pushRegistrationKeepsTheTokenAndTellsTheApp() {
        // Robolectric only records started services, so the intent launchMain started is taken
        // here and run by hand below.
        launchMain(null);
        Intent started = shadowOf(app()).getNextStartedService();
        final List<Intent> complete = new ArrayList<>();
        // Registration reports completion with a local broadcast under REGISTRATION_COMPLETE; the
        // receiver collects it so the test has something to wait on.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete.add(intent);
            }
        }, new IntentFilter(SFPreferences.REGISTRATION_COMPLETE));

        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as a first start
        // would.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        idleUntil(() -> !complete.isEmpty());

        // The token is kept in default shared preferences under GCM_TOKEN, and getDeviceToken
        // returns the same value.
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString(SFPreferences.GCM_TOKEN, null);
        assertTrue(token != null && !token.isEmpty());
        assertEquals(token, SFPreferences.getDeviceToken(app()));
    }

    @Test
    public void phoneFeaturesStartTheirIntentsAndOtherUrlsLoadInThePage() {
        MainActivity activity = launchMain(null).get();
        ShadowActivity shadow = shadowOf(activity);

        // tel: and mailto: links leave the page and start an activity with the same URI,
        // ACTION_DIAL for tel:.
        navigate(activity, "tel:5551234");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        navigate(activity, "mailto:fan@example.com");
        assertEquals("mailto:fan@example.com", shadow.getNextStartedActivity().getDataString());

        // map:/lat/lng/label becomes a geo URI that uses the coordinates as both centre and query,
        // with the label in parentheses.
        navigate(activity, "map:/38.62/-90.19/Stadium");
        assertEquals("geo:38.62,-90.19?q=38.62,-90.19(Stadium)", shadow.getNextStartedActivity().getDataString());

        // The first two segments are joined with " - " into the title, then come description,
        // location, start and end; "+" and %20 both decode to spaces, and seconds become
        // milliseconds (1700000000 gives 1700000000000).
        navigate(activity, "addtocalendar:/Game%20Day/Home+opener/Bring%20a%20sign/The%20Stadium/1700000000/1700003600");
        Intent event = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals(1700000000000L, event.getLongExtra("beginTime", 0));
        assertEquals(1700003600000L, event.getLongExtra("endTime", 0));
        assertEquals("Game Day - Home opener", event.getStringExtra("title"));
        assertEquals("Bring a sign", event.getStringExtra("description"));
        assertEquals("The Stadium", event.getStringExtra("eventLocation"));

        // Ordinary URLs under rootUrl load in the page itself and start no activity.
        navigate(activity, rootUrl + "news.php");
        assertEquals(rootUrl + "news.php", loaded(engine(activity)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void sessionKeepsTheNidAndPostsTheApid() {
        MainActivity activity = launchMain(null).get();
        // Stores a known token so the update request below has a predictable apid.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(SFPreferences.GCM_TOKEN, "token-1").commit();

        navigate(activity, "heartbeat:/42");
        assertEquals("42", SFPreferences.getNID(app()));

        // updateapid replaces the NID with 43 and posts the stored token to update-apn.php with
        // platform, OS release and uuid, carrying the new NID.
        navigate(activity, "updateapid:/43");
        assertEquals("43", SFPreferences.getNID(app()));
        idleUntil(() -> !server.received("update-apn.php").isEmpty());
        ApiServer.Request update = server.received("update-apn.php").get(0);
        assertEquals("/api/v1/exec/update-apn.php", update.path);
        assertEquals("43", update.nid);
        assertEquals("token-1", update.fields.get("apid"));
        assertEquals("Android", update.fields.get("platform"));
        assertEquals(Build.VERSION.RELEASE, update.fields.get("version"));
        assertEquals("a1b2c3", update.fields.get("uuid"));

        // restartapp reloads the start URL in the same engine.
        navigate(activity, "restartapp:");
        assertTrue(loaded(engine(activity)).startsWith(rootUrl + "index.php?uuid=a1b2c3&platform=Android"));

        // With no server to answer, the failed update is only logged.
        server.stop();
        navigate(activity, "updateapid:/44");
        // Nothing can be checked on the server, so the looper idles for a second to let the failed
        // request run out; the test passes if nothing throws in that time.
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void modalBrowserNavigatesAndReportsItsUrlsOnClose() throws Exception {
        MainActivity activity = launchMain(null).get();
        navigate(activity, "heartbeat:/42");
        // modal: followed by a URL opens a dialog with its own WebView loading that URL.
        navigate(activity, "modal:" + rootUrl + "share.php");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView modal = dialog.findViewById(R.id.webview);
        assertEquals(rootUrl + "share.php", loaded(modal));

        // The short sleeps keep the open, navigation and finish steps from all falling in the same
        // millisecond.
        Thread.sleep(5);
        WebViewClient client = shadowOf(modal).getWebViewClient();
        // Links followed inside the modal load in the modal WebView, not in the main page.
        client.shouldOverrideUrlLoading(modal, rootUrl + "next.php");
        assertEquals(rootUrl + "next.php", loaded(modal));
        Thread.sleep(5);
        // Finishing a page hides the modal's progress bar.
        client.onPageFinished(modal, rootUrl + "next.php");
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_bar).getVisibility());

        // With history available, backBtn goes back exactly once in the modal.
        shadowOf(modal).setCanGoBack(true);
        dialog.findViewById(R.id.backBtn).performClick();
        assertEquals(1, shadowOf(modal).getGoBackInvocations());
        // Reload brings back next.php even after about:blank was loaded directly, so it uses a URL
        // the modal kept from its own navigation rather than the WebView's last load.
        modal.loadUrl("about:blank");
        dialog.findViewById(R.id.reloadBtn).performClick();
        assertEquals(rootUrl + "next.php", loaded(modal));
        // exportBtn opens the modal's current URL in an outside ACTION_VIEW activity.
        dialog.findViewById(R.id.exportBtn).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(rootUrl + "next.php", browser.getDataString());

        // Closing hides the dialog, calls closedShareWindow('false') in the main page, and posts
        // the visited URLs to internal_url.php, where the urls field holds quoted "open" and
        // "loaded" entries naming share.php and next.php.
        dialog.findViewById(R.id.closeBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("javascript:closedShareWindow('false')", loaded(engine(activity)));
        idleUntil(() -> !server.received("internal_url.php").isEmpty());
        ApiServer.Request track = server.received("internal_url.php").get(0);
        assertEquals("/api/v1/app/internal_url.php", track.path);
        assertEquals("42", track.nid);
        String urls = track.fields.get("urls");
        assertTrue(urls, urls.contains("\"open\"") && urls.contains("share.php"));
        assertTrue(urls, urls.contains("\"loaded\"") && urls.contains("next.php"));
    }

    @Test
    public void modalClosePagesCallBackIntoThePage() {
        MainActivity activity = launchMain(null).get();
        // An empty modal: link opens no dialog.
        navigate(activity, "modal:");
        assertNull(ShadowDialog.getLatestDialog());

        navigate(activity, "modal:" + rootUrl + "share.php");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView modal = dialog.findViewById(R.id.webview);
        // A modalclose: link inside the modal closes the dialog and loads the URL after that
        // prefix in the main page.
        shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, "modalclose:" + rootUrl + "thanks.php");
        assertFalse(dialog.isShowing());
        assertEquals(rootUrl + "thanks.php", loaded(engine(activity)));

        // The tweet intent URL opens in the modal rather than in the main page.
        navigate(activity, "https://twitter.com/intent/tweet?text=Go");
        dialog = ShadowDialog.getLatestDialog();
        modal = dialog.findViewById(R.id.webview);
        assertEquals("https://twitter.com/intent/tweet?text=Go", loaded(modal));
        // Reaching the completion URL closes the modal and reports 'true', 'tweet' and the URL to
        // the page, with the apostrophe escaped as \' so it stays inside the single-quoted
        // JavaScript argument.
        shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, "https://twitter.com/intent/tweet/complete?it's=1");
        assertFalse(dialog.isShowing());
        assertEquals("javascript:closedTwitterShareWindow('true', 'tweet', 'https://twitter.com/intent/tweet/complete?it\\'s=1')", loaded(engine(activity)));
    }

    @Test
    public void notificationExtrasOpenTheirPageInTheModal() {
        // Each row is an extra key, its value and the page the modal must open; a plain mid and a
        // mid inside com.parse.Data JSON both lead to the push notification page, and bid leads to
        // the beacon page.
        String[][] cases = {
                {"bid", "7", "individual-beacon-notification.php?uuid=a1b2c3&platform=Android&bid=7"},
                {"mid", "5", "individual-push-notification.php?uuid=a1b2c3&platform=Android&mid=5"},
                {"com.parse.Data", "{\"mid\": \"6\"}", "individual-push-notification.php?uuid=a1b2c3&platform=Android&mid=6"},
        };
        for (String[] extra : cases) {
            // Each pass launches a new activity, and the latest dialog is the one that launch
            // opened.
            launchMain(new Intent(app(), MainActivity.class).putExtra(extra[0], extra[1]));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(rootUrl + extra[2], loaded((WebView) dialog.findViewById(R.id.webview)));
        }
    }

    @Test
    public void pickedFileReachesThePageOrTheFanCam() throws Exception {
        MainActivity activity = launchMain(null).get();
        WebView engine = engine(activity);
        WebChromeClient chrome = shadowOf(engine).getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        final Uri[][] received = {null};

        engine.loadUrl(rootUrl + "profile.php");
        // On an ordinary page the chooser call returns true and starts an ACTION_CHOOSER for
        // result; the picked URI comes back to the page callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(engine, value -> received[0] = value, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received[0]);

        // On the #fancam page, the chooser's first initial intent is a camera capture with
        // EXTRA_OUTPUT; the test writes a 300x200 JPEG there the way a camera would.
        engine.loadUrl(rootUrl + "index.php#fancam");
        chrome.onShowFileChooser(engine, value -> received[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        try (OutputStream out = app().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Result data of null means the camera photo is used: the page callback gets null, and
        // SFMakerActivity starts with that photo's URI in the filePath array, still decoding at
        // 300x200.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertNull(received[0]);
        Intent maker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SFMakerActivity.class.getName(), maker.getComponent().getClassName());
        Uri photo = (Uri) maker.getParcelableArrayExtra("filePath")[0];
        Bitmap taken = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(300, taken.getWidth());
        assertEquals(200, taken.getHeight());
    }

    @Test
    public void pageDialogsErrorsAndBack() {
        MainActivity activity = launchMain(null).get();
        WebView engine = engine(activity);
        WebChromeClient chrome = shadowOf(engine).getWebChromeClient();

        final List<String> settled = new ArrayList<>();
        // Each JsResult reports how it settled through its lambda, so settled lists the results
        // that were confirmed.
        JsResult alert = new JsResult(result -> settled.add("alert " + result.getResult()));
        // An alert shows an AlertDialog with the message and confirms its result at once, without
        // any button press.
        chrome.onJsAlert(engine, rootUrl, "Hello fans", alert);
        assertEquals("Hello fans", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("[alert true]", settled.toString());

        JsResult accepted = new JsResult(result -> settled.add("confirm " + result.getResult()));
        chrome.onJsConfirm(engine, rootUrl, "Sure?", accepted);
        // Positive confirms the first prompt; negative on the second cancels it, which
        // wasCancelled shows, and leaves settled unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsResult declined = new JsResult(result -> settled.add("declined"));
        chrome.onJsConfirm(engine, rootUrl, "Sure?", declined);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
        assertEquals("[alert true, confirm true]", settled.toString());
        assertTrue(shadowOf(declined).wasCancelled());

        final boolean[] granted = {false};
        // Geolocation for rootUrl is granted without a prompt; other origins get a dialog whose
        // negative and positive buttons deny and allow.
        chrome.onGeolocationPermissionsShowPrompt(rootUrl, (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
        final List<String> asked = new ArrayList<>();
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example/", (origin, allow, retain) -> asked.add(origin + " " + allow));
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            prompt.getButton(button).performClick();
            idleUntil(() -> !prompt.isShowing());
        }
        assertEquals("[https://elsewhere.example/ false, https://elsewhere.example/ true]", asked.toString());

        // A load error in the main page replaces it with the bundled nonetwork.htm asset.
        shadowOf(engine).getWebViewClient().onReceivedError(engine, -2, "offline", rootUrl);
        assertEquals("file:///android_asset/nonetwork.htm", loaded(engine));

        // The activity consumes Back and goes back in the page when the page has history.
        shadowOf(engine).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(engine).getGoBackInvocations());
    }
}
