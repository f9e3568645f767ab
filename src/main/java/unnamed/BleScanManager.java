/*
 * Scans for BLE advertisements, keeps the iBeacon frames whose UUID matches the filter, and once a
 * second hands the collected batch to its listener; it also holds the positioning math. Scan
 * callbacks parse each advertisement with parseBeacon and store it in scannedBeacons, keyed by
 * device address. A ScanResultHandler on its own HandlerThread drains that map every second, and
 * ScanResultsHandler feeds each batch into calculatePosition together with the station list.
 * startScan and stopScan are meant to be paired; scanning records whether the timer thread exists.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class BleScanManager {
	public BluetoothAdapter bluetoothAdapter;
	public BluetoothLeScanner scanner;
	public boolean scanning;
	public HandlerThread scanThread;
	public Handler scanHandler;
	final Object lock = new Object();
	/**
	 * Keyed by device address, so within one second only the latest reading per device is kept;
	 * scan callbacks write to it and ScanResultHandler drains it under lock.
	 */
	ConcurrentHashMap scannedBeacons = new ConcurrentHashMap();
    ScanResultsListener listener;
	static String[] filterUuids = new String[]{"FDA50693-A4E2-4FB1-AFCF-C6EB07647825"};
	public ScanCallback modernCallback;
	public BluetoothAdapter.LeScanCallback legacyCallback;

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	 public BleScanManager(Context context, ScanResultsListener listener) {
		this.listener = listener;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The callback type is fixed here by platform level, and startScan and stopScan take the
		// same branch.
		if (isLollipopOrLater()) {
		    this.modernCallback = new ModernScanCallback(this);
		} else {
		    legacyCallback = new LegacyScanCallback(this);
		}
	}

	public void startScan() {
		if (bluetoothAdapter != null) {
			if (isLollipopOrLater()) {
				// getBluetoothLeScanner returns null while Bluetooth is off; then no radio scan
				// starts, but the timer thread below still does.
				scanner = bluetoothAdapter.getBluetoothLeScanner();
				// Low latency mode scans with the highest duty cycle, so more advertisements land
				// in each one-second round.
				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				if (scanner != null) {
					scanner.startScan(null, settings, modernCallback);
				}
			} else {
				bluetoothAdapter.startLeScan(legacyCallback);
			}
			// Only the first start creates the timer thread; repeat calls restart the radio scan
			// without adding another periodic message.
			if (!scanning) {
				scanning = true;
				scanThread = new HandlerThread("BLE");
				scanThread.start();
				scanHandler = new ScanResultHandler(this, scanThread.getLooper());
				// 每秒汇总一次扫描结果
				scanHandler.sendMessageDelayed(scanHandler.obtainMessage(9), 1000);
			}
		}
	}

	/**
	 * Each step is wrapped on its own, so a failure in one still lets the others run; clearing
	 * scanning lets the next startScan build a new thread and handler.
	 */
	public void stopScan() {
		try {
			if (isLollipopOrLater()) {
				if (scanner != null) {
					scanner.stopScan(modernCallback);
				}
			} else if (bluetoothAdapter != null) {
				bluetoothAdapter.stopLeScan(legacyCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (scanning && scanThread != null) {
				scanThread.quit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		scanning = false;
		try {
			if (scanHandler != null) {
				scanHandler.removeCallbacksAndMessages(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null unless the record holds the iBeacon marker at one of the offsets tried below.
	 * For a match at startByte, the 16 UUID bytes begin at startByte+4 and are formatted as
	 * 8-4-4-4-12 uppercase hex. Major and minor are big-endian 16-bit values at startByte+20 and
	 * startByte+22, so the bytes 0x01, 0x2C give 300.
	 */
	public static BeaconScanResult parseBeacon(byte[] scanRecord, BluetoothDevice device, int rssi) {

		//find the ibeacon identifier
		int startByte = 2;
		boolean beaconMatch = false;
		// Tries marker positions with startByte from 2 to 5, and only while 24 bytes from
		// startByte fit in the record, so every read below stays in bounds.
		while(startByte <= 5 && startByte + 24 <= scanRecord.length) {

			if((scanRecord[startByte+2] & 0xff) == 0x02 && //Identifies an iBeacon
					(scanRecord[startByte+3] & 0xff) == 0x15) { //Identifies correct data length
				beaconMatch = true;
				break;
			}

			startByte += 1;
		}

		if(beaconMatch) {

			//conver the UUID to string
			byte[] uuidBytes = new byte[16];
			System.arraycopy(scanRecord, startByte+4, uuidBytes, 0, 16);
		        char[] chars = new char[uuidBytes.length * 2];

				// Each byte becomes two hex digits, high nibble first; 0xA5 becomes A5.
				for(int j = 0; j < uuidBytes.length; ++j) {
					int value = uuidBytes[j] & 255;
					chars[j << 1] = HEX_CHARS[value >>> 4];
					chars[(j << 1) + 1] = HEX_CHARS[value & 15];
				}

				String hexString = new String(chars);
					
				StringBuilder uuidBuilder = new StringBuilder();
				uuidBuilder.append(hexString.substring(0, 8)).append("-").append(hexString.substring(8, 12)).
						append("-").append(hexString.substring(12, 16)).append("-").append(hexString.substring(16, 20)).
						append("-").append(hexString.substring(20, 32));
			String uuid = uuidBuilder.toString();

			//major
			int majorInt = ((scanRecord[startByte+20] & 0xff) << 8) + (scanRecord[startByte+21] & 0xff);
			//minor
			int minorInt = ((scanRecord[startByte+22] & 0xff) << 8) + (scanRecord[startByte+23] & 0xff);
				
			BeaconScanResult beacon = new BeaconScanResult();
			beacon.uuid = uuid;
			device.getName();
			beacon.address = device.getAddress();
			beacon.major = majorInt;
			beacon.minor = minorInt;
			beacon.rssi = rssi;

			return beacon;
		}
		
		return null;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}


	/**
	 * Turns one batch of scan results into a position. In first-fix mode it takes the coordinates
	 * and floor of a known station matched by the strongest reading. Otherwise it picks the floor
	 * of the strongest matched station, updates the RSSI history of every station on that floor,
	 * and averages their coordinates weighted by inverse squared estimated distance. In that mode
	 * the returned distance is the nearest estimate, at most 12, which ScanResultsHandler uses as
	 * its acceptance test.
	 */
	public static LocationResult calculatePosition(double posX, double posY, int floor, List beaconStations, List scanResults, boolean isFirst) {
		LocationResult result = new LocationResult();
		double x = 0;
		double y = 0;
		int floorId = 1;
		// Readings at or below -100 never become the strongest unless they equal it.
		int maxrssi = -100;

		int i;
        List floorStations = new ArrayList();
		// With no matching station, posX, posY and floor stay 0, which the caller reads as no fix.
		if (isFirst)  {
			result.posX = 0;
			result.posY = 0;
			for (i=0; i<scanResults.size(); i++) {
				if (((BeaconScanResult) scanResults.get(i)).rssi >= maxrssi) {
					maxrssi = ((BeaconScanResult) scanResults.get(i)).rssi;
					for (int j=0; j<beaconStations.size(); j++) {
						if (
								((BeaconScanResult) scanResults.get(i)).minor == ((StationBeacon) beaconStations.get(j)).minor &&
										((BeaconScanResult) scanResults.get(i)).major == ((StationBeacon) beaconStations.get(j)).major) {
							result.posX = ((StationBeacon) beaconStations.get(j)).posX;
							result.posY = ((StationBeacon) beaconStations.get(j)).posY;
							result.floor = ((StationBeacon) beaconStations.get(j)).groupId;
							int txPower = -59;
							double ratio = maxrssi/(double)txPower;
							// Same curve as StationBeacon.estimateDistance with txPower -59; e.g.
							// rssi -59 gives ratio 1 and a distance of about 1.02.
							double accuracy = 0.96D + Math.pow(Math.abs(maxrssi), 3.0D) % 10.0D / 150.0D;
							if (ratio < 1.0D) {
								result.distance = (Math.pow(ratio, 9.98D) * accuracy);
							} else {
								result.distance = (0.89978D * Math.pow(ratio, 9.0D) * accuracy + 0.103D);
							}
						}
					}
				}
			}
			return  result;
		}

		// The strongest matched reading decides the floor; ties go to the later entry, and with no
		// match the floor defaults to 1.
		for (i=0; i<scanResults.size(); i++) {
			for (int j=0; j<beaconStations.size(); j++) {
				if (
						((BeaconScanResult) scanResults.get(i)).minor == ((StationBeacon) beaconStations.get(j)).minor &&
								((BeaconScanResult) scanResults.get(i)).major == ((StationBeacon) beaconStations.get(j)).major) {
					if (((BeaconScanResult) scanResults.get(i)).rssi >= maxrssi) {
						maxrssi = ((BeaconScanResult) scanResults.get(i)).rssi;
						floorId = ((StationBeacon) beaconStations.get(j)).groupId;
					}
				}
			}
		}

		// Only stations on the chosen floor get their history updated or take part in the average.
		for (i=0; i<beaconStations.size(); i++) {
			if (((StationBeacon) beaconStations.get(i)).groupId == floorId) {
				floorStations.add(beaconStations.get(i));
			}
		}
		for (i=0; i<floorStations.size(); i++) {
			boolean isExist = false;
			int index = 0;
			// The oldest sample is dropped first, so the history holds at most five samples, one
			// per round.
			if (((StationBeacon) floorStations.get(i)).rssiHistory.size() == 5) {
				((StationBeacon) floorStations.get(i)).rssiHistory.removeFirst();
			}
			for (int j=0; j<scanResults.size(); j++) {
				if ((((StationBeacon) floorStations.get(i)).minor == ((BeaconScanResult) scanResults.get(j)).minor &&
						((StationBeacon) floorStations.get(i)).major == ((BeaconScanResult) scanResults.get(j)).major) &&
						(((BeaconScanResult) scanResults.get(j)).rssi > -100 && ((BeaconScanResult) scanResults.get(j)).rssi < 0)) {
					index = j;
					isExist = true;
					break;
				}
			}
			// A station not heard this round, or heard outside -100 to 0 exclusive, gets a 0
			// sample, which estimateDistance skips; after five silent rounds its estimate becomes
			// 0 and it drops out of the average.
			if (isExist) {
				((StationBeacon) floorStations.get(i)).rssiHistory.addLast(((BeaconScanResult)scanResults.get(index)).rssi);
				((StationBeacon) floorStations.get(i)).txPower = -59;
			} else {
				((StationBeacon) floorStations.get(i)).rssiHistory.addLast(0);
			}
		}
		double weightSum = 0;
		double minDistance = 12;
		// Inverse-square weighting: a station at (0, 0) estimated 1 away and one at (10, 0)
		// estimated 2 away get weights 1 and 0.25, so x = 2.5 / 1.25 = 2.
		for (i=0; i<floorStations.size(); i++) {
			double distance = ((StationBeacon) floorStations.get(i)).estimateDistance();
			if (distance != 0) {
				x += ((StationBeacon) floorStations.get(i)).posX / (distance * distance);
				y += ((StationBeacon) floorStations.get(i)).posY / (distance * distance);
				weightSum += 1 / (distance * distance);
				if (distance < minDistance)
					minDistance = distance;
			}
		}
		if (weightSum != 0) {
			x /= weightSum;
			y /= weightSum;
			double distance = Math.sqrt((x-posX) * (x-posX) + (y-posY) * (y-posY));
			// A move of 1 or less keeps the previous point to suppress jitter, while a previous
			// (0, 0) is always replaced.
			if (distance > 1 || (posX == 0 && posY == 0)) {
				posX = x;
				posY = y;
			}
			result.posX = posX;
			result.posY = posY;
			result.floor = floorId;
			result.distance = minDistance;
			return result;
		} else {
			result.posX = posX;
			result.posY = posY;
			result.floor = floor;
			result.distance = minDistance;
			return result;
		}

	}

}
