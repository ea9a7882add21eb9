/*
 * Wraps an HttpRequest as both a Runnable for the executor and a Delayed for RequestDispatcher's
 * retry queue. The constructor fills the request's url, callback and UTF-8 body. run sends the
 * request, and on any exception it sets executeAt to 3 seconds ahead and offers itself to the
 * retry queue, where retryWorker takes it once getDelay is zero or less.
 */
package app.http.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import app.callback.CallbackMarker;
import app.http.model.StatisticsRecord;

public class RetryRequest implements Runnable, Delayed {


    public String body;
    public int retryCount;
    public String method;
    public HttpRequest request;
    public String tag;
    public boolean notify;
    public ArrayList<StatisticsRecord> results;
    public long executeAt;
    public CallbackMarker callback;


    public RetryRequest(boolean notify, ArrayList<StatisticsRecord> results,
                        String url, String tag, String body, String method,
                        HttpRequest request, CallbackMarker callback) {
        this.request = request;
        this.tag = tag;
        this.body = body;
        this.method = method;
        this.notify = notify;
        this.results = results;
        this.callback = callback;

        request.url = url;
        request.callback = callback;
        try {
            // UTF-8 is always supported by Java, so the catch never runs, but a null body throws
            // from this constructor.
            request.body = body.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(Delayed o) {
        // Ordering by remaining delay puts the request with the earliest executeAt at the head of
        // the DelayQueue.
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // With executeAt at now + 3000, this returns 3000 in milliseconds and falls to zero.
        // executeAt starts at 0, so an entry offered before run has set it is available at once.
        return unit.convert(executeAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        try {
            // notify is passed as send's success argument, and tag is passed as the name reported
            // to SuccessTask.
            request.send(notify, method, tag);
        } catch (Exception e) {
            // schedule a retry in 3 seconds
            RequestDispatcher dispatcher = RequestDispatcher.instance;
            executeAt = System.currentTimeMillis() + 3000L;
            dispatcher.retryQueue.offer(this);
        }
    }
}
