/*
 * Repeats a beacon fetch with the same context, key, map id and listener, creating a fresh
 * response callback for the new attempt.
 */
package unnamed;

final class BeaconRetryTask implements Runnable {

	private BeaconResponseCallback callback;
	
	BeaconRetryTask(BeaconResponseCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		BeaconFetcher.fetchBeacons(this.callback.context, this.callback.key, this.callback.mapId, this.callback.listener);
	}
}
