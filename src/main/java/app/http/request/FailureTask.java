/*
 * Runnable posted to a ResponseHandler's main-thread Handler so that the listener's onFailure
 * receives the error text and the request URL there.
 */
package app.http.request;

public class FailureTask implements Runnable {
    private final ResponseHandler handler;
    private final String message;
    private final String url;

    public FailureTask(ResponseHandler handler, String message, String url) {
        this.handler = handler;
        this.message = message;
        this.url = url;
    }

    @Override
    public void run() {
        handler.listener.onFailure(message, url);
    }
}
