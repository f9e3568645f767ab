/*
 * Encodes a parameter map as key=value pairs joined by &, with each key and value URI-encoded, and
 * runs an HttpPostTask carrying that body and the response listener on a shared cached thread
 * pool, so the caller returns at once.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HttpExecutor {
	 private static ExecutorService executor = Executors.newCachedThreadPool();

	 public static void sendRequest(Context context, String url, HttpResponseListener callback, Map params) {
        StringBuffer params_sb = new StringBuffer();
        // Pair order follows the map's iteration order.
        for (Object key : params.keySet()) {
            if (params_sb.length() != 0) {
                params_sb.append("&");
            }
            params_sb.append(Uri.encode(String.valueOf(key))).append("=").append(Uri.encode(String.valueOf(params.get(key))));
	    }
		executor.execute(new HttpPostTask(url, params_sb, context, callback));
	}
}
