/*
 * Network state listener whose constructor ignores the tracker it receives.
 */
package app.http;

import app.http.monitor.NetworkStateListener;

public class StubPlugin implements NetworkStateListener {

    public StubPlugin(AttributionTracker tracker) {
    }
}
