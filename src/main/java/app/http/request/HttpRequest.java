/*
 * Sends one HTTP request carrying a byte body and reports the outcome to a ResponseHandler by
 * posting onto its main-thread Handler. The url, callback and body fields must be set before send,
 * which RetryRequest's constructor does. A 200 response posts a SuccessTask with the response
 * text. Any other status, or any exception, posts a single FailureTask and then ends in a
 * RuntimeException, which RetryRequest uses to schedule a retry.
 */
package app.http.request;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.callback.CallbackMarker;

public class HttpRequest {

    public String url;
    public CallbackMarker callback;

    public byte[] body;

    public HttpURLConnection connection;


    /**
     * The literal "POST" selects POST and every other value selects GET. The success parameter is
     * not read, and name is passed through to SuccessTask.
     */
    public void send(boolean success, String method, String name) {
        OutputStream out = null;
        BufferedOutputStream bos = null;
        boolean failureSent = false;
        try {
            URL connectUrl = new URL(url);
            connection = (HttpURLConnection) connectUrl.openConnection();

            // Connect timeout is 6000 ms, and the read timeout below is 3000 ms.
            connection.setConnectTimeout(6 * 1000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);

            connection.setReadTimeout(3 * 1000);

            /** set request params */
            connection.setDoInput(true);
            connection.setDoOutput(true);

            if (method.equals("POST")) {
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod("GET");
            }

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection",
                    "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("accept", "application/json");

            connection.connect();

            out = connection.getOutputStream();
            bos = new BufferedOutputStream(out);

            // If body is null this write throws, and the catch block reports the failure.
            bos.write(body);
            bos.flush();

            out.close();
            bos.close();
            // Only exactly 200 counts as success. For example, a 201 or 204 response takes the
            // failure branch.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream info = connection.getErrorStream();
                // When the server sends no error body, the error stream can be null, and
                // readStream then returns null.
                String reason = ResponseHandler.readStream(info);
                JSONObject object = new JSONObject();
                object.put("responseCode", code);
                object.put("data", reason);

                ResponseHandler handler = (ResponseHandler) callback;
                handler.mainHandler.post(new FailureTask(handler, object.toString(), url));
                // Setting this flag keeps the catch block from posting a second FailureTask for
                // the same attempt.
                failureSent = true;
                // This exception is caught by the block below, which rethrows to the caller.
                throw new RuntimeException("请求失败");
            } else {
                InputStream is = connection.getInputStream();
                ResponseHandler handler = (ResponseHandler) callback;
                //get http response data
                String res = ResponseHandler.readStream(is);
                handler.mainHandler.post(new SuccessTask(handler, true, name, res));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ResponseHandler handler = (ResponseHandler) callback;
            // For exceptions that have no message, the FailureTask carries a null message.
            if (!failureSent) {
                handler.mainHandler.post(new FailureTask(handler, e.getMessage(), url));
            }
            throw new RuntimeException("请求失败");
        } finally {
            // release resources
            try {
                if (out != null) {
                    out.close();
                }

                if (bos != null) {
                    bos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The connection is dropped after every attempt, whatever the outcome.
            connection.disconnect();
        }
    }
}
