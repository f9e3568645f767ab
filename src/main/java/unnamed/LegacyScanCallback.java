/*
 * Scan callback for older platforms: it parses each advertisement and stores matching iBeacons in
 * the manager's scannedBeacons for the next one-second batch.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

    private BleScanManager bleManager;

    LegacyScanCallback(BleScanManager bleManager){
        this.bleManager = bleManager;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BeaconScanResult beaconResult;

        if ((beaconResult = BleScanManager.parseBeacon(scanRecord, device, rssi)) != null) {
            // 过滤后添加到集合
            if (BleScanManager.filterUuids[0].equalsIgnoreCase((beaconResult.uuid))) {
                this.bleManager.scannedBeacons.put(beaconResult.address, beaconResult);
            }
        }
    }
}
