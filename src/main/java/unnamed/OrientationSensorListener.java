/*
 * Keeps the latest heading: the first value of each orientation event, the azimuth in degrees, is
 * stored in LocationUtils and attached to the next position callback, while accuracy changes are
 * ignored.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.galnotia.locationlib.LocationUtils;

public final class OrientationSensorListener implements SensorEventListener {

	private LocationUtils locationUtils;

	public OrientationSensorListener(LocationUtils locationUtils){
		this.locationUtils = locationUtils;
	}

	@Override
	public final void onSensorChanged(SensorEvent sensorEvent) {
		LocationUtils.setDirection(locationUtils, sensorEvent.values[0]);
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
