/*
 * Counts activity starts and stops to detect when the app comes to the foreground. At that moment
 * it resumes five upload workers and deletes rows with status 1 from the app's content provider.
 * The count lives inside the lifecycle callbacks object, so the callbacks should be registered
 * with the Application before any activity starts for the count to match. Nothing happens unless
 * the listener field has been set.
 */
package app.statistics;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

import app.http.AttributionTracker;
import app.http.ServiceBinding;
import app.crash.AppUtils;
import stats.upload.UploadWorker;

/**
 * 应用前后台监视者
 */

public class ForegroundMonitor {

    //回调监听
    public ForegroundListener listener;

    /**
     * Only a ServiceBinding listener triggers the foreground work below.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Number of started but not yet stopped activities; only a move from 0 to 1 triggers work,
        // e.g. start A (1, triggers), start B (2), stop A (1), no trigger.
        int activityCount = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            ++activityCount;
            //计数器从0变成1
            if (activityCount == 1) {
                // The listener must be a ServiceBinding, or the cast below throws
                // ClassCastException.
                if (listener != null) {
                    ServiceBinding agent = (ServiceBinding) listener;
                    String message = "应用切到前台 onFront context=" + agent.application.getApplicationContext();
                    // The work runs only when the tracker's report switch is on; otherwise the
                    // foreground event is ignored.
                    if (AppUtils.isSwitchOn(agent.tracker.reportSwitch)) {
                        AttributionTracker manager = agent.tracker;
                        ((UploadWorker) manager.launchHandler).resume();
                        ((UploadWorker) manager.conversionHandler).resume();
                        ((UploadWorker) manager.sessionHandler).resume();
                        ((UploadWorker) manager.installHandler).resume();
                        ((UploadWorker) manager.eventHandler).resume();
                        //删除状态为1的记录
                        Cursor cursor = AppUtils.context.getContentResolver()
                                .query(AppUtils.getContentUri(), null, "status=?", new String[]{"1"}, null);
                        if (cursor != null) {
                            // Each matching row is deleted by its _id, one at a time.
                            while (cursor.moveToNext()) {
                                String id = cursor.getString(cursor.getColumnIndex("_id"));
                                AppUtils.context.getContentResolver().delete(AppUtils.getContentUri(), "_id=?", new String[]{id});
                            }
                            cursor.close();
                        }
                    }
                }
            }
        }

        // Decrementing on stop brings the count back to 0 once every activity has stopped, which
        // arms the next foreground trigger.
        @Override
        public void onActivityStopped(Activity activity) {
            //计数器减一
            --activityCount;
        }

        //未用的生命周期
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };


    public interface ForegroundListener {
    }

}
