import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.galnotia.locationlib.LocationUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The library's example: an app's use of LocationUtils, with Robolectric as the phone and the two
 * stand-ins in stubs/ as the beacon server and the beacons. Run it with
 * {@code mvn -q test -Dtest=LocationExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

    @Test
    public void walk() throws Exception {
        // the beacon server, reached through the JVM's proxy setting
        BeaconServer server = new BeaconServer("stubs/beacons.json");
        // Set before LocationUtils is made, so its request for the map's stations goes to the
        // local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // the phone: Bluetooth on and an orientation sensor
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager).addSensor(orientation);

        // the app
        LocationUtils locationUtils = new LocationUtils(context, "app-key", "1001",
                (posX, posY, floor, direction, posStatus) -> System.out.printf(
                        "position (%.1f, %.1f) floor %d direction %.0f status %d%n", posX, posY, floor, direction, posStatus));
        // Up to 500 passes of 10 ms, about 5 s, idling the main looper each time so the server's
        // answer can be handled; the walk goes on even if no stations came.
        for (int i = 0; i < 500 && LocationUtils.getStationBeacons(locationUtils).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        locationUtils.init();
        // Sent after init so a listener is registered; values[0] of 45 is what the callback
        // reports as direction.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {45, 0, 0}).setTimestamp(1).build());

        // walking from the beacon at (10, 10) toward the one at (30, 10), a second a step
        for (int step = 0; step < 6; step++) {
            // Beacon 1 fades from -60 to -70 while beacon 2 rises from -70 to -60, so the position
            // should move from (10, 10) toward (30, 10).
            Beacons.send("00:11:22:33:44:01", 10001, 1, -60 - 2 * step);
            Beacons.send("00:11:22:33:44:02", 10001, 2, -70 + 2 * step);
            // A second passes, then only loopers named BLE run their due round.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("BLE".equals(looper.getThread().getName())) {
                    shadowOf(looper).idle();
                }
            }
        }
        locationUtils.destory();
        server.stop();
    }
}
