/*
 * Receives the downloaded stations and replaces the contents of the station list in LocationUtils
 * in place, so the new station objects start with empty RSSI histories.
 */
package unnamed;

import com.galnotia.locationlib.LocationUtils;

import java.util.List;

public final class StationBeaconUpdater implements StationsListener {

	private LocationUtils locationUtils;

	public StationBeaconUpdater(LocationUtils locationUtils){
		this.locationUtils = locationUtils;
	}

	@Override
	public final void onStationsLoaded(List stations) {
		LocationUtils.getStationBeacons(locationUtils).clear();
		LocationUtils.getStationBeacons(locationUtils).addAll(stations);
	}
}
