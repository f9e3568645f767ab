/*
 * Starts the station beacon download: the key and map id are sent as parameters through
 * HttpExecutor, and the reply goes to a BeaconResponseCallback that either delivers the parsed
 * stations or schedules a retry.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public final class BeaconFetcher {
	static Handler mainHandler = new Handler();

	public static void fetchBeacons(Context context, String key, String mapId, StationsListener listener) {
		Map request = new HashMap();
		request.put("key", key);
        request.put("mapId", mapId);
        HttpExecutor.sendRequest(context, "http://beacons.example/index.php?r=beacon/getbeacon", new BeaconResponseCallback(mapId,listener,context,
				key), request);
	}
}
