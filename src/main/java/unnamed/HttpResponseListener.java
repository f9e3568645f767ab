/*
 * Receives a request's response body, or a call signalling that the request failed.
 */
package unnamed;

public interface HttpResponseListener {
	 void onResponse(String response);

	 void onFailure();
}
