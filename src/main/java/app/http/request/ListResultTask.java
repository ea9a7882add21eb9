/*
 * Runnable posted to the main thread once a RetryRequest has used up its retries. It hands the
 * request's notify flag and collected records to onReportsLoaded.
 */
package app.http.request;

import java.util.ArrayList;

public class ListResultTask implements Runnable {

    private final ResponseHandler handler;
    private final boolean success;
    private final ArrayList items;

    public ListResultTask(ResponseHandler handler, boolean success, ArrayList items) {
        this.handler = handler;
        this.success = success;
        this.items = items;
    }

    @Override
    public void run() {
        handler.listener.onReportsLoaded(success, items);
    }
}
