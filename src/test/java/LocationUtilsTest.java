/*
 * Robolectric tests of LocationUtils that feed it a loopback BeaconServer, reached through the JVM
 * proxy properties, and made-up iBeacon frames from Beacons, then check every PositionListener
 * callback as a five-number array. setUp readies the server, the proxy, Bluetooth and an
 * orientation sensor, and tearDown undoes each of these after destory. Most tests run in the same
 * order: start builds the object and waits for the server's answer, init begins scanning,
 * Beacons.send delivers frames, and round ends a second so the BLE thread reports. Only round
 * makes the clock move, so each round yields at most one callback.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import com.galnotia.locationlib.LocationUtils;
import com.galnotia.locationlib.ble.PositionListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import unnamed.StationBeacon;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    private static final String KEY = "app key=é&1"; // characters that a form body must encode
    private static final String MAP = "1001";
    /**
     * Sent as the first value of the orientation event and expected back as the fourth number, the
     * direction, of each position.
     */
    private static final float DIRECTION = 90f;
    // beacons heard near stations of map 1001
    private static final String A = "00:11:22:33:44:01"; // 10001/1 at (10, 10), floor 1
    private static final String B = "00:11:22:33:44:02"; // 10001/2 at (30, 10), floor 1
    private static final String D = "00:11:22:33:44:04"; // 10002/1 at (15, 20), floor 2
    private static final String E = "00:11:22:33:44:05"; // 10002/2 at (25, 20), floor 2

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can put SDK_INT back after the legacy test lowers it through reflection.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /** Each callback as {posX, posY, floor, direction, posStatus}. */
    private final List<double[]> positions = new CopyOnWriteArrayList<>();
    /**
     * Callbacks pass floor and status as numbers, so they are stored as doubles to compare whole
     * arrays with one assertArrayEquals.
     */
    private final PositionListener listener =
            (posX, posY, floor, direction, posStatus) -> positions.add(new double[] {posX, posY, floor, direction, posStatus});
    private BeaconServer server;
    private SensorManager sensorManager;
    private LocationUtils locationUtils;

    @Before
    public void setUp() throws Exception {
        server = new BeaconServer("stubs/beacons.json");
        // With these proxy properties, the library's plain HTTP request goes to the local server
        // and not out to the network.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without this sensor, init would have no orientation sensor to listen to, and no
        // direction events could be sent.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    @After
    public void tearDown() {
        // Null when a test failed before start or the constructor assigned it.
        if (locationUtils != null) {
            locationUtils.destory();
        }
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void loadsTheMapsStationsFromTheServer() throws Exception {
        start(MAP);

        List<String> stations = new ArrayList<>();
        for (Object station : LocationUtils.getStationBeacons(locationUtils)) {
            StationBeacon s = (StationBeacon) station;
            stations.add(s.major + "/" + s.minor + " floor " + s.groupId + " at " + s.posX + "," + s.posY);
        }
        assertEquals(Arrays.asList("10001/1 floor 1 at 10.0,10.0", "10001/2 floor 1 at 30.0,10.0",
                "10001/3 floor 1 at 20.0,30.0", "10002/1 floor 2 at 15.0,20.0", "10002/2 floor 2 at 25.0,20.0"),
                stations);
        // One request only, and the decoded key equals KEY exactly, so its space, é, & and = were
        // form-encoded correctly on the way.
        assertEquals(1, server.received.size());
        assertEquals(KEY, server.received.get(0).get("key"));
        assertEquals(MAP, server.received.get(0).get("mapId"));
    }

    @Test
    public void fetchesAgainThreeSecondsAfterAFailedRequest() throws Exception {
        // Binding a free loopback port and closing it at once leaves a port that refuses
        // connections, so the first fetch fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        locationUtils = new LocationUtils(context, KEY, MAP, listener);
        // A nonzero next task time on the main looper means a retry has been scheduled.
        await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertTrue(LocationUtils.getStationBeacons(locationUtils).isEmpty());

        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Three seconds of main-looper time run the retry, which now reaches the live server and
        // loads the 5 stations of map 1001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> LocationUtils.getStationBeacons(locationUtils).size() == 5);
        assertEquals(MAP, server.received.get(0).get("mapId"));
    }

    @Test
    public void reportsPositionFloorAndDirectionEverySecond() throws Exception {
        start(MAP);
        locationUtils.init();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {DIRECTION, 0, 0}).setTimestamp(1).build());

        Beacons.send(A, 10001, 1, -60);
        Beacons.send(B, 10001, 2, -70);
        round();
        // A at -60 beats B at -70, and the first position is exactly A's station (10, 10) on floor
        // 1.
        assertArrayEquals(new double[] {10, 10, 1, DIRECTION, 0}, positions.get(0), 1e-9);
        // walking from A toward B
        for (int rssi = -62; rssi >= -70; rssi -= 2) {
            Beacons.send(A, 10001, 1, rssi);
            Beacons.send(B, 10001, 2, -130 - rssi);
            round();
            double[] previous = positions.get(positions.size() - 2);
            double[] now = positions.get(positions.size() - 1);
            assertTrue(now[0] > previous[0] && now[0] < 30);
            assertArrayEquals(new double[] {10, 1, DIRECTION, 0}, Arrays.copyOfRange(now, 1, 5), 1e-9);
        }
        // By the last round B is 10 dB louder, and x has passed the midpoint 20 of the way from 10
        // to 30.
        assertTrue(positions.get(positions.size() - 1)[0] > 20);
    }

    @Test
    public void reportsNotLocatedWithoutStations() throws Exception {
        // The data file holds no map 9999, so the server answers an empty list and LocationUtils
        // has no stations.
        start("9999");
        locationUtils.init();

        for (int i = 0; i < 2; i++) {
            Beacons.send(A, 10001, 1, -60);
            Beacons.send(B, 10001, 2, -70);
            round();
        }
        // Each round still reports, once, as zeros with status 1.
        assertEquals(2, positions.size());
        for (double[] position : positions) {
            assertArrayEquals(new double[] {0, 0, 0, 0, 1}, position, 0);
        }
    }

    @Test
    public void takesAnotherFloorOnlyOnTheFifthRoundInARowThatHearsIt() throws Exception {
        start(MAP);
        locationUtils.init();
        Beacons.send(A, 10001, 1, -60);
        round();

        for (int i = 1; i <= 5; i++) {
            Beacons.send(A, 10001, 1, -75);
            Beacons.send(D, 10002, 1, -60);
            Beacons.send(E, 10002, 2, -62);
            round();
            // Index 0 is the first round that heard only A, so round i is at index i.
            double[] now = positions.get(i);
            if (i < 5) {
                assertArrayEquals(new double[] {0, 0, 0, 0, 1}, now, 0);
            } else {
                assertEquals(2, now[2], 0);
                assertEquals(0, now[4], 0);
                // D and E lie at y 20 on floor 2, so y is 20 and x lies between their x values 15
                // and 25.
                assertEquals(20, now[1], 1e-9);
                assertTrue(now[0] > 15 && now[0] < 25);
            }
        }
    }

    @Test
    public void leavesOutOtherUuidsAndFramesThatAreNoIBeacon() throws Exception {
        start(MAP);
        locationUtils.init();

        // Each of these three frames is louder than B's, and the result is B's exact station, so
        // none of them was counted; direction is 0 since no sensor event was sent.
        Beacons.send(A, Beacons.advertisement("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 10001, 1), -40);
        byte[] notIBeacon = Beacons.advertisement(Beacons.UUID_FILTERED, 10001, 1);
        // Byte 7 is the 0x02 type byte of the 4C 00 02 15 prefix.
        notIBeacon[7] = 0x10;
        Beacons.send("00:11:22:33:44:06", notIBeacon, -45);
        Beacons.send("00:11:22:33:44:07", new byte[] {2, 0x01, 0x06}, -30);
        Beacons.send(B, 10001, 2, -70);
        round();
        assertArrayEquals(new double[] {30, 10, 1, 0, 0}, positions.get(0), 1e-9);
    }

    @Test
    public void destoryStopsTheSensorTheScanAndTheRounds() throws Exception {
        start(MAP);
        locationUtils.init();
        Beacons.send(A, 10001, 1, -60);
        round();
        // Taken before destory, since a thread that has ended no longer shows up in
        // Thread.getAllStackTraces.
        HandlerThread rounds = bleThread();

        locationUtils.destory();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        rounds.join(5000);
        assertFalse(rounds.isAlive());
        // A frame and two seconds after destory must add no callback.
        Beacons.send(A, 10001, 1, -60);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals(1, positions.size());

        // round looks up the newest BLE thread, so after this second init it drives whichever
        // round thread is running now.
        locationUtils.init();
        Beacons.send(A, 10001, 1, -60);
        round();
        assertEquals(2, positions.size());
        assertEquals(0, positions.get(1)[4], 0);
    }

    @Test
    public void scansThroughTheLegacyCallbackBelowLollipop() throws Exception {
        // 19 is below Lollipop; B's position then shows frames got through the callbacks that
        // Beacons.send hands them to on this SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        start(MAP);
        locationUtils.init();

        Beacons.send(B, 10001, 2, -60);
        round();
        assertArrayEquals(new double[] {30, 10, 1, 0, 0}, positions.get(0), 1e-9);
    }

    /** Creates LocationUtils as an app does and waits until the server's answer has been handled. */
    private void start(String mapId) throws InterruptedException {
        locationUtils = new LocationUtils(context, KEY, mapId, listener);
        // Polls until some log under the tag "Tag" appears.
        await(() -> !ShadowLog.getLogsForTag("Tag").isEmpty());
    }

    /** The end of a second of scanning: the clock moves on 1 s and the BLE thread runs its round. */
    private static void round() {
        // The clock moves first so that the round, posted with a delay, is due when the looper
        // idles.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(bleThread().getLooper()).idle();
    }

    /** The newest thread that BleScanManager started for its rounds. */
    private static HandlerThread bleThread() {
        HandlerThread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "BLE".equals(thread.getName())
                    && (newest == null || thread.getId() > newest.getId())) {
                newest = (HandlerThread) thread;
            }
        }
        return newest;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about five seconds, each running the main looper's due
        // tasks so the library's posted work can happen.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within those polls.
        assertTrue(done.getAsBoolean());
    }
}
