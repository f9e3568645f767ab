/*
 * Turns dispatched message codes into listener calls on the looper it was built with.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainThreadHandler extends Handler {

    private HttpResponseListener callback;

    MainThreadHandler(ResponseDispatcher dispatcher, Looper mainLooper, HttpResponseListener callback) {
        super(mainLooper);
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Code 0 carries the response text in obj, and code 1 calls onFailure without passing on
        // its exception. Other codes are ignored.
        if (msg.what == 0)
            callback.onResponse(msg.obj.toString());
        else if (msg.what == 1)
            callback.onFailure();
    }
}
