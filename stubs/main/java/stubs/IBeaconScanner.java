/*
 * Scans with Android's Bluetooth LE scanner, turns Apple manufacturer data into IBeacon values and
 * passes each one to the listener given to start, dropping other advertisements. start first stops
 * any earlier scan, and it does nothing when Bluetooth is off or the adapter is missing, which
 * isScanning then shows as false.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Part of the beacon SDK stand-ins (Kontakt and Estimote): scans with Android's Bluetooth LE API
 * and parses iBeacon advertisements for both.
 */
public class IBeaconScanner {

    private static final int APPLE_COMPANY_ID = 0x004C;

    public interface Listener {
        void onIBeacon(IBeacon beacon);
    }

    /** One iBeacon advertisement: proximity UUID, major, minor, measured power and the RSSI it came with. */
    public static class IBeacon {
        public final UUID uuid;
        public final int major;
        public final int minor;
        public final int measuredPower;
        public final int rssi;

        IBeacon(UUID uuid, int major, int minor, int measuredPower, int rssi) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.measuredPower = measuredPower;
            this.rssi = rssi;
        }

        public String key() {
            return uuid + "/" + major + "/" + minor;
        }
    }

    /** Apple's manufacturer data: 0x02 0x15, 16-byte UUID, major, minor, measured power; null for anything else. */
    public static IBeacon parse(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xffff;
        int minor = buffer.getShort() & 0xffff;
        return new IBeacon(uuid, major, minor, buffer.get(), result.getRssi());
    }

    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanCallback callback;

    public IBeaconScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return callback != null;
    }

    public void start(final Listener listener) {
        stop();
        scanner = isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                IBeacon beacon = parse(result);
                if (beacon != null) {
                    listener.onIBeacon(beacon);
                }
            }
        };
        scanner.startScan(callback);
    }

    public void stop() {
        if (callback != null) {
            scanner.stopScan(callback);
            callback = null;
        }
    }
}
