package unnamed;

import java.util.List;

/**
 * Receives each non-empty one-second batch of BeaconScanResult objects from the scan timer.
 */
public interface ScanResultsListener {
    void onScanResults(List beaconScanResults);
}
