/*
 * A known beacon with map coordinates, a floor group and a rolling RSSI history filled by
 * calculatePosition, from which estimateDistance derives a distance.
 */
package unnamed;

import java.util.LinkedList;

public final class StationBeacon {
	public double posX;
	public double posY;
	public LinkedList rssiHistory = new LinkedList();
	private int averageRssi = 0;
	private double distance = 0;
	public int major;
	public int minor;
	public int txPower = -59;
	public int groupId = 1;

	/**
	 * Averages the non-zero samples with integer division and applies a path-loss curve; e.g. an
	 * average of -70 gives ratio 70/59 ≈ 1.186 and a distance of about 4.13, and an all-zero
	 * history gives 0, which calculatePosition skips.
	 */
	public final double estimateDistance() {
		int value = 0;
		int count = 0;
		int i = 0;
		while (i < this.rssiHistory.size()) {
			if (((Integer) this.rssiHistory.get(i)).intValue() != 0) {
				value += ((Integer) this.rssiHistory.get(i)).intValue();
				count++;
			}
			i++;
		}
		if (count != 0) {
			this.averageRssi = value / count;
		} else {
			this.averageRssi = 0;
		}
		double ratio = (double) this.averageRssi / txPower;
		double accuracy = 0.96D + Math.pow(Math.abs(this.averageRssi), 3.0D) % 10.0D / 150.0D;
		if (ratio < 1.0D) {
			this.distance =
					Math.pow(ratio, 9.98D) * accuracy;
		} else {
			this.distance = (0.89978D * Math.pow(ratio, 9.0D) * accuracy + 0.103D);
		}

		return this.distance;
	}
}
