/*
 * Per-second timer on the BLE scan thread. Each message snapshots and clears scannedBeacons under
 * the manager's lock, passes a non-empty snapshot to the listener on this same thread, then
 * schedules itself again one second later until stopScan removes pending messages.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public final   class ScanResultHandler extends Handler {
	 private BleScanManager bleManager;

	public ScanResultHandler(BleScanManager bleManager, Looper loop){
		super(loop);
         this.bleManager = bleManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        List beacons = new ArrayList();

        synchronized (bleManager.lock) {
            try {
                beacons.addAll(bleManager.scannedBeacons.values());
                bleManager.scannedBeacons.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // A second with no matching beacon produces no callback at all, so listeners hear nothing
        // for that round.
        if (beacons.size() > 0) {
            bleManager.listener.onScanResults(beacons);
        }
        sendMessageDelayed(obtainMessage(), 1000);
    }
}
