/*
 * Receives the parsed station list after a successful beacon download.
 */
package unnamed;

import java.util.List;

public interface StationsListener {
	public void onStationsLoaded(List stations);
}
