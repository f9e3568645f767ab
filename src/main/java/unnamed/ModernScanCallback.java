/*
 * Scan callback for API 21 and later, doing the same parsing and UUID filtering as
 * LegacyScanCallback before storing into scannedBeacons. BleScanManager constructs it only when
 * isLollipopOrLater is true, which is why the new-API lint warning is suppressed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

@SuppressLint("NewApi")
final class ModernScanCallback extends ScanCallback {

    private BleScanManager bleManager;

    ModernScanCallback(BleScanManager bleManager){
        this.bleManager = bleManager;
    }

    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        BeaconScanResult beaconResult;

        // Results without a scan record are skipped, since parseBeacon needs its bytes.
        if (result != null && result.getScanRecord() != null) {
            beaconResult = BleScanManager.parseBeacon(result.getScanRecord().getBytes(), result.getDevice(), result.getRssi());
            if (beaconResult != null) {
                // 过滤后添加到集合
                if (BleScanManager.filterUuids[0].equalsIgnoreCase((beaconResult.uuid))) {
                    this.bleManager.scannedBeacons.put(beaconResult.address, beaconResult);
                }
            }
        }
    }

}
