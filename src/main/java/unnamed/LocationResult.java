/*
 * Output of calculatePosition: coordinates, floor and the nearest estimated station distance.
 */
package unnamed;

public final class LocationResult {
	public double posX;
	public double posY;
	public int floor;

	public double distance;
}
