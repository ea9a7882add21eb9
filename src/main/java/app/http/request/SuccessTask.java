/*
 * Runnable posted to a ResponseHandler's main-thread Handler. It delivers the success flag, the
 * request name and the response text to the listener's onUploadResult.
 */
package app.http.request;

public class SuccessTask implements Runnable {

    private final ResponseHandler handler;
    private final boolean success;
    private final String name;
    private final String response;


    public SuccessTask(ResponseHandler handler, boolean success, String name, String response) {
        this.handler = handler;
        this.success = success;
        this.name = name;
        this.response = response;
    }

    @Override
    public void run() {
        handler.listener.onUploadResult(success, name, response);
    }
}
