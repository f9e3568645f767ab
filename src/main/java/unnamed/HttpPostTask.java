/*
 * Sends a UTF-8 POST body to a URL on whatever thread runs this task, then hands the outcome to
 * the listener through a ResponseDispatcher, which delivers it on the main looper. On HTTP 200 the
 * response lines are joined and sent as a message with code 0. Any other status, a malformed URL
 * or an I/O failure goes through postError instead.
 */
package unnamed;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class HttpPostTask implements Runnable {

    private String url;
    private StringBuffer body;
    private HttpResponseListener callback;
    private Context context;

    HttpPostTask(String urlStr, StringBuffer body, Context context, HttpResponseListener callback) {
        this.url = urlStr;
        this.body = body;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HttpURLConnection conn = null;
        try {
            URL httpUrl = new URL(this.url);
            conn = (HttpURLConnection) httpUrl.openConnection();

            //set header
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            // The length is counted in UTF-8 bytes rather than chars, to match the writer below;
            // for example "é" is one char but two bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(this.body.toString().getBytes("UTF-8").length));

            conn.setRequestMethod("POST");
            // Both timeouts are in milliseconds: 5 s to connect and 8 s per read. Exceeding either
            // raises an IOException, which the catch below handles.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);

            conn.setDoInput(true);
            // Output must be enabled before getOutputStream is called, or the body cannot be sent.
            conn.setDoOutput(true);

            //write the post body
            PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            out.write(body.toString());
            out.flush();
            // Closing the writer finishes the request body, which must be done before
            // getResponseCode reads the reply.
            out.close();

            // Any status other than 200 takes the error branch, including other 2xx codes such as
            // 201.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // 定义BufferedReader输入流来读取URL的响应
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                StringBuffer resultBuf = new StringBuffer();
                // readLine drops line terminators, so a reply of "a\nb" arrives as "ab".
                while ((line = in.readLine()) != null)
                    resultBuf.append(line);

                in.close();
                is.close();

                // success result is delivered on the main thread with what == 0
                ResponseDispatcher dispatcher = new ResponseDispatcher(context, callback);
                Message msg = Message.obtain();
                msg.obj = resultBuf.toString();
                msg.what = 0;
                dispatcher.handler.sendMessage(msg);
            } else {
                new ResponseDispatcher(
                        context, callback)
                        .postError(new NetworkErrorException("response err code:" + conn.getResponseCode()));
            }
        } catch (MalformedURLException ex) {
            if (callback != null)
                new ResponseDispatcher(context, callback).postError(ex);
        } catch (IOException ex) {
            if (callback != null)
                new ResponseDispatcher(context, callback).postError(ex);
        } finally {
            // This runs after success and after every caught failure, so the connection is
            // released on every path.
            if (conn != null)
                conn.disconnect();
        }
    }
}
