/*
 * Binds a handler to the context's main looper, so results sent from a worker thread reach the
 * listener on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class ResponseDispatcher {

    Handler handler;

    public ResponseDispatcher(Context context, HttpResponseListener callback) {
        Looper mainLooper = context.getMainLooper();
        handler = new MainThreadHandler(this, mainLooper, callback);
    }

    /**
     * Tags the exception with code 1, which the handler maps to onFailure.
     */
    public final void postError(Exception e) {
        Message msg = Message.obtain();
        msg.obj = e;
        msg.what = 1;
        handler.sendMessage(msg);
    }

}
