/*
 * One parsed iBeacon advertisement: UUID, major, minor, device address and signal strength.
 */
package unnamed;

public final class BeaconScanResult {

	public String uuid;
	public int major;
	public int minor;
	public String address;
	public int rssi;
}
