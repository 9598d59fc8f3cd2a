package com.jalmevia.missouri;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.jalmevia.missouri.host.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** What the tests share: the API server stand-in, a phone's settings, the main looper, beacon advertisements. */
public final class AppTestSupport {

    private AppTestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The API server stand-in on the port that rootUrl names. */
    public static ApiServer startServer() throws Exception {
        // The port comes from rootUrl so the app's requests reach this server. A URL with no port
        // gives -1.
        int port = URI.create(app().getString(R.string.rootUrl)).getPort();
        return new ApiServer(port, new File("stubs/host/api"));
    }

    /** Runs the main looper, with the clock moving, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is real time, while each turn advances the looper's clock by 50 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails the test when the condition still does not hold at the deadline.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** What a phone has: "mock_location" is "0", an Android id, Bluetooth on. */
    public static void phone() {
        Settings.Secure.putString(app().getContentResolver(), "mock_location", "0");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static ActivityController<MainActivity> launchMain(Intent intent) {
        phone();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static WebView engine(MainActivity activity) {
        return activity.findViewById(R.id.web_engine);
    }

    /** The page navigating to an app URL. */
    public static void navigate(MainActivity activity, String url) {
        // Calls the client directly, as a page navigation would.
        shadowOf(engine(activity)).getWebViewClient().shouldOverrideUrlLoading(engine(activity), url);
    }

    /** An iBeacon advertisement reaching the scans that are running. */
    public static void advertise(UUID uuid, int major, int minor, int rssi) {
        // 30 bytes: a 9-byte prefix, a 16-byte UUID, 2 bytes each for major and minor, and 1 byte
        // more.
        ByteBuffer data = ByteBuffer.allocate(30);
        data.put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // Major and minor keep only their low 16 bits.
        data.putShort((short) major).putShort((short) minor).put((byte) -59);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The rssi given here is passed beside the one in the record.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(data.array()), rssi, 0);
        // Iterates over a copy, so callbacks that start or stop scans cannot disturb the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
