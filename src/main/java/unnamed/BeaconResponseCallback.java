/*
 * Parses the beacon download reply into StationBeacon objects and hands them to the
 * StationsListener, or schedules a retry after 3 seconds when the reply cannot be parsed. It keeps
 * the original request arguments so that BeaconRetryTask can repeat the same fetch.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeaconResponseCallback implements HttpResponseListener {
	final String mapId;
	final StationsListener listener;
	final Context context;
	final String key;

	 BeaconResponseCallback(String mapId, StationsListener listener, Context context, String key) {
		this.mapId = mapId;
		this.listener = listener;
		this.context = context;
		this.key = key;
	}

	@Override
	 public final void onResponse(String response) {
		List beaconList = new ArrayList();
		try {
			JSONArray data = new JSONArray();
			Log.w("Tag", response);
			JSONObject d = new JSONObject(response);
			JSONArray beaList=d.getJSONArray("data");
			for (int i=0;i<beaList.length(); i++) {
			    // An entry with a missing or mistyped field is skipped on its own instead of
			    // failing the whole reply.
			    try {
                    JSONObject b = beaList.getJSONObject(i);
                    StationBeacon bea = new StationBeacon();
                    bea.major = b.getInt("major");
                    bea.minor = b.getInt("minor");
                    bea.groupId = b.getInt("groupId");
                    bea.posX = b.getDouble("posX");
                    bea.posY = b.getDouble("posY");
                    if (bea.major > 0 ) {
                        beaconList.add(bea);
                        data.put(b);
                    }
                } catch (Exception e) {
			        e.printStackTrace();
                }

			}
			JSONObject request = new JSONObject();
			request.put("mapId", mapId);
			request.put("company", "fengmap");
			request.put("beacons", data);

		} catch (Exception e) {
		    e.printStackTrace();
		    onFailure();
		    return;
		}
		// This is called even when no entry survived, which empties the station list.
		listener.onStationsLoaded(beaconList);
	}

	 
	@Override
	public final void onFailure() {
		// Each failure handled here schedules another fetch, so retries continue every 3 seconds
		// for as long as replies keep failing.
		BeaconFetcher.mainHandler.postDelayed(new BeaconRetryTask(this), 3000);
	}
}
