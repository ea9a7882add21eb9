/*
 * Pairs a tracker with its application as a ForegroundMonitor.ForegroundListener; the constructor
 * only stores both references.
 */
package app.http;

import android.app.Application;

import app.statistics.ForegroundMonitor;

public class ServiceBinding implements ForegroundMonitor.ForegroundListener {
    public final AttributionTracker tracker;
    public final Application application;

    public ServiceBinding(AttributionTracker tracker, Application application) {
        this.tracker = tracker;
        this.application = application;
    }
}
