/*
 * Stand-in for the iBeacons around the phone, which can't be had here: it builds each beacon's
 * advertisement (flags, then Apple's iBeacon manufacturer data: 4C 00 02 15, the UUID, major, minor
 * and tx power) and hands it, as the radio would, to the scan callbacks that Robolectric's Bluetooth
 * shadows hold: ShadowBluetoothLeScanner's ScanCallbacks as ScanResults, and ShadowBluetoothAdapter's
 * LeScanCallbacks on the legacy path.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class Beacons {

    public static final String UUID_FILTERED = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";

    private static final byte TX_POWER = -59;

    private Beacons() {
    }

    public static byte[] advertisement(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        return ByteBuffer.allocate(30)
                .put(new byte[] {2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put(TX_POWER)
                .array();
    }

    /** One frame of the beacon at address, with the UUID that the library scans for. */
    public static void send(String address, int major, int minor, int rssi) {
        send(address, advertisement(UUID_FILTERED, major, minor), rssi);
    }

    /** Hands the bytes, heard at rssi, to every scan callback that the shadows hold. */
    public static void send(String address, byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // Every frame reaches every callback whatever filter its scan was started with, unlike
            // Android, which delivers only frames that match the scan's filters.
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device,
                        ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos()));
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, advertisement);
        }
    }
}
