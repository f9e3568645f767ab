/*
 * Turns each one-second batch into a reported position and holds the LocationUtils lock for the
 * whole update. Before the first fix it accepts the position of the strongest known beacon;
 * afterwards it smooths the new point against the stored one and changes floor only after repeated
 * votes. Each path ends with exactly one onPositionChange call: status 0 with the stored position,
 * or status 1 with zeros.
 */
package unnamed;

import com.galnotia.locationlib.LocationUtils;

import java.util.List;

public final class ScanResultsHandler implements ScanResultsListener {

	private LocationUtils locationUtils;

	public ScanResultsHandler(LocationUtils locationUtils){
		this.locationUtils = locationUtils;
	}


	@Override
	public final void onScanResults(List scanResults) {
		synchronized (LocationUtils.getLock(locationUtils)) {
			// Stations are not downloaded yet, so the round reports not located.
			if (LocationUtils.getStationBeacons(locationUtils).size() == 0)  {
				LocationUtils.getListener(locationUtils).onPositionChange(0, 0, 0, LocationUtils.getDirection(locationUtils),1);
				return;
			}
			LocationResult results = BleScanManager.calculatePosition(LocationUtils.getPosition(locationUtils).posX, LocationUtils.getPosition(locationUtils).posY,
					LocationUtils.getPosition(locationUtils).floor, LocationUtils.getStationBeacons(locationUtils), scanResults, LocationUtils.isFirstLocation(locationUtils));
			if (LocationUtils.isFirstLocation(locationUtils)) {
				// A zero coordinate on either axis counts as no fix, so the first-fix phase
				// continues.
				if (results.posX != 0 && results.posY != 0) {
					LocationUtils.clearFirstLocation(locationUtils, false);
					LocationUtils.getPosition(locationUtils).posX = results.posX;
					LocationUtils.getPosition(locationUtils).posY = results.posY;
					LocationUtils.getPosition(locationUtils).floor = results.floor;
					LocationUtils.getListener(locationUtils).onPositionChange(LocationUtils.getPosition(locationUtils).posX, LocationUtils.getPosition(locationUtils).posY, LocationUtils.getPosition(locationUtils).floor, LocationUtils.getDirection(locationUtils),0);
				} else {
					LocationUtils.getListener(locationUtils).onPositionChange(0, 0, 0, LocationUtils.getDirection(locationUtils),1);
				}
				return;
			}

			// 距离过远时直接采用新位置，否则与旧位置取平均
			double percent;
			// Jumps over 10 units are taken as they are; closer ones are averaged 50/50, e.g.
			// stored (4, 4) and new (6, 8) are 4.47 apart and give (5, 6).
			if (LocationUtils.distance(LocationUtils.getPosition(locationUtils).posX, LocationUtils.getPosition(locationUtils).posY, results.posX, results.posY) > 10) {
				percent = 0;
			} else {
				percent = 0.5;
			}

			double posX = (results.posX * (1 - percent)) + (LocationUtils.getPosition(locationUtils).posX * percent);
			double posY = (results.posY * (1 - percent)) + (LocationUtils.getPosition(locationUtils).posY * percent);
			// A round is accepted only when some station on the chosen floor was estimated nearer
			// than 12; otherwise it reports status 1 and leaves the floor counters alone.
			if (results.distance < 12) {
				// On the same floor, any pending floor change is cancelled and the smoothed point
				// is accepted.
				if (results.floor == LocationUtils.getPosition(locationUtils).floor) {
					LocationUtils.resetFloorCounts(locationUtils);
					LocationUtils.getPosition(locationUtils).posX = posX;
					LocationUtils.getPosition(locationUtils).posY = posY;
					LocationUtils.getListener(locationUtils).onPositionChange(LocationUtils.getPosition(locationUtils).posX, LocationUtils.getPosition(locationUtils).posY, LocationUtils.getPosition(locationUtils).floor, LocationUtils.getDirection(locationUtils),0);
					return;
				}

				if (results.floor < 0 || results.floor >= LocationUtils.getFloorArray(locationUtils).length) {
					LocationUtils.getListener(locationUtils).onPositionChange(0, 0, 0, LocationUtils.getDirection(locationUtils),1);
					return;
				}
				// Counting the new floor while resetting all others means a switch needs five
				// rounds for that floor that pass the distance check, with none for another floor
				// in between; the four rounds before the switch report status 1.
				int count = LocationUtils.getFloorArray(locationUtils)[results.floor] + 1;
				LocationUtils.resetFloorCounts(locationUtils);
				LocationUtils.getFloorArray(locationUtils)[results.floor] = count;
				if (count > 4) {
					LocationUtils.getPosition(locationUtils).posX = posX;
					LocationUtils.getPosition(locationUtils).posY = posY;
					LocationUtils.getPosition(locationUtils).floor = results.floor;
					LocationUtils.resetFloorCounts(locationUtils);
					LocationUtils.getListener(locationUtils).onPositionChange(LocationUtils.getPosition(locationUtils).posX, LocationUtils.getPosition(locationUtils).posY, LocationUtils.getPosition(locationUtils).floor, LocationUtils.getDirection(locationUtils),0);
					return;
				}
			}
			LocationUtils.getListener(locationUtils).onPositionChange(0, 0, 0, LocationUtils.getDirection(locationUtils),1);
		}
	}

}
