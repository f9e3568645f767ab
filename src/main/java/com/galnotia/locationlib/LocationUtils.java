/*
 * Wires indoor positioning together: the constructor starts an asynchronous download of station
 * beacons and builds a BLE scanner whose per-second batches go to ScanResultsHandler, while an
 * orientation listener keeps the latest heading. init starts the sensor and the scan, and destory
 * stops both; constructing alone only starts the download. The instance holds the shared state:
 * the station list, the last accepted position, the heading, the floor vote counters, the
 * first-fix flag and a lock. The static accessors expose that state to the helper classes, and
 * ScanResultsHandler reads and updates it while holding the lock.
 */
package com.galnotia.locationlib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galnotia.locationlib.ble.PositionListener;

import java.util.ArrayList;
import java.util.List;

import unnamed.BeaconFetcher;
import unnamed.BleScanManager;
import unnamed.LocationResult;
import unnamed.OrientationSensorListener;
import unnamed.ScanResultsHandler;
import unnamed.StationBeaconUpdater;

public class LocationUtils {

    private BleScanManager mBleManager; //蓝牙扫描逻辑
    /**
     * Filled in place by StationBeaconUpdater once the download succeeds; while it is empty, every
     * scan round reports status 1 with zero coordinates.
     */
    private List stationBeaconLIst = new ArrayList();
    private SensorEventListener mOrientationSensorEventListener = new OrientationSensorListener(this);
    private SensorManager mSensorManager;
    private Sensor mOrientationSensor;
    /**
     * Latest azimuth from the orientation sensor, attached to every position callback.
     */
    private float mDirection;
    private PositionListener listener;
    /**
     * Last accepted position, starting at (0, 0) on floor 1; calculatePosition always replaces a
     * stored (0, 0) with a new estimate.
     */
    private LocationResult position;
    private final Object lock = new Object();
    /**
     * Vote counters for a pending floor change, indexed by floor number, so only floors 0 to 29
     * can be switched to.
     */
    private int[] floorArray = new int[30];
    /**
     * True until the first fix with non-zero coordinates; while set, the position comes from a
     * single matched station rather than from smoothing.
     */
    private boolean isFirsLocation = true;

    /**
     * description : 实例化locationUtils
     * @param context : 调用上下文
     * @param key : fengmap的key
     * @param mapId : fengmap 的mapId
     * @param listener : 回调
     */
    public LocationUtils(Context context, String key, String mapId, PositionListener listener) {
        this.listener = listener;
        position = new LocationResult();
        position.posX = 0;
        position.posY = 0;
        position.floor = 1;

        // getSystemService may return null, in which case there is no orientation sensor and init
        // and destory skip it.
        this.mSensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        if (mSensorManager != null) {
            mOrientationSensor = this.mSensorManager.getDefaultSensor(
                    Sensor.TYPE_ORIENTATION);
        }
        this.mBleManager = new BleScanManager(context, new ScanResultsHandler(this));
        // The download starts here, independently of init, so stations may already be loaded
        // before scanning begins.
        BeaconFetcher.fetchBeacons(context, key, mapId, new StationBeaconUpdater(this));
    }

    /**
     * description : 开启方向和蓝牙扫描
     */
    public void init() {
        if (mOrientationSensor != null) {
            mSensorManager.registerListener(mOrientationSensorEventListener, mOrientationSensor, SensorManager
                    .SENSOR_DELAY_FASTEST);
        }
        mBleManager.startScan();
    }

    /**
     * description : 关闭方向和蓝牙扫描
     */
    public void destory() {
        if (mOrientationSensor != null) {
            mSensorManager.unregisterListener(mOrientationSensorEventListener);
        }
        mBleManager.stopScan();
    }

    public static Object getLock(LocationUtils locationUtils){
        return locationUtils.lock;
    }

    public static List getStationBeacons(LocationUtils locationUtils){
        return locationUtils.stationBeaconLIst;
    }

    public static float getDirection(LocationUtils locationUtils){
        return locationUtils.mDirection;
    }

    public static PositionListener getListener(LocationUtils locationUtils){
        return locationUtils.listener;
    }

    public static LocationResult getPosition(LocationUtils locationUtils){
        return locationUtils.position;
    }

    public static boolean isFirstLocation(LocationUtils locationUtils){
        return locationUtils.isFirsLocation;
    }

    /**
     * Ends the first-fix phase, so later rounds go through smoothing and floor voting.
     */
    public static boolean clearFirstLocation(LocationUtils locationUtils, boolean clearFlag){
        locationUtils.isFirsLocation = false;
        return false;
    }

    /**
     * Euclidean distance, e.g. (0, 0) to (3, 4) gives 5.
     */
    public static double distance(double x1, double y1, double x2, double y2){
        double dx,dy;
        dx=Math.abs(x1-x2);
        dy=Math.abs(y1-y2);
        return Math.sqrt(dx*dx+dy*dy);
    }

    /**
     * Zeroes every floor counter, so a pending floor change must restart its vote.
     */
    public static void resetFloorCounts(LocationUtils locationUtils) {
        for (int i=0; i<locationUtils.floorArray.length; i++) {
            locationUtils.floorArray[i] = 0;
        }
    }

    public static int[] getFloorArray(LocationUtils locationUtils){
        return locationUtils.floorArray;
    }

    public static float setDirection(LocationUtils locationUtils, float mDirection){
        return locationUtils.mDirection = mDirection;
    }

}
