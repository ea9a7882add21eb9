/*
 * Connects the worker threads to the ReportCallback. It holds the listener and a Handler bound to
 * the main Looper, and HttpRequest and RequestDispatcher post SuccessTask, FailureTask and
 * ListResultTask onto that Handler. readStream is a static helper that turns a response stream
 * into text.
 */
package app.http.request;

import android.os.Handler;
import android.os.Looper;

import app.callback.CallbackMarker;
import app.callback.ReportCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResponseHandler implements CallbackMarker {


    public ReportCallback listener;

    public ResponseHandler(ReportCallback listener) {
        this.listener = listener;
    }

    public Handler mainHandler;

    {
        // The instance initializer runs for every constructor, and binding to the main Looper lets
        // the object be built on any thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each line is followed by "\n", so "a\r\nb" becomes "a\nb\n", decoded with the platform
     * default charset. A read error returns the text read so far. A null stream makes the reader
     * constructor throw, and the method then returns null.
     */
    public static String readStream(InputStream is) {
        try {
            // 读取响应数据
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            StringBuilder sb = new StringBuilder();
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.toString();
            } finally {
                // 关闭输入流
                try {
                    is.close();
                } catch (IOException e) {
                    e.toString();
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
