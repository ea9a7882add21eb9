/*
 * Sends stats events in batches through AppUtils.reportStats and routes the outcome through a
 * callback. uploadBatch wraps each event in a StatisticsRecord, joins their ids into a
 * comma-separated string and passes records, JSON bodies and ids on. On success, record statuses
 * are updated. When the callback's onReportsLoaded reports offline, records are saved to
 * ReportCache. uploadCached later resends two sources: pending records loaded from AppUtils for
 * code 59, and records held in ReportCache, which are deleted once an upload result arrives.
 * Callers learn results only through the optional ResultListener and FailureListener.
 */
package stats.upload;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.AppUtils;
import app.statistics.ReportCache;
import stats.event.StatsEvent;
import stats.listener.FailureListener;
import stats.listener.ResultListener;
import app.http.model.StatisticsRecord;
import app.callback.ReportCallback;

public class EventUploader extends UploadWorker {
    public FailureListener failureListener;
    public ResultListener resultListener;
    /**
     * The context is used only to reach the ReportCache instance.
     */
    public Context context;

    public EventUploader(Context context) {
        this.context = context;
    }

    @Override
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void setFailureListener(FailureListener failureListener) {
        this.failureListener = failureListener;
    }

    @Override
    public boolean uploadBatch(List<StatsEvent> events) {
        events.size();
        ArrayList<JSONObject> jsons = new ArrayList<>();
        ArrayList<StatisticsRecord> records = new ArrayList<>();
        StringBuffer idSb = new StringBuffer();

        for (StatsEvent event : events) {
            StatisticsRecord record = new StatisticsRecord(event);
            records.add(record);
            // Each id is followed by a comma, so ids 3 and 7 give "3,7,". The later split(",")
            // drops the trailing empty string and yields ["3", "7"].
            idSb.append(record.id + ",");
            jsons.add(event.toJson());
        }

        boolean isOnline = AppUtils.isUploadAllowed(records);
        String ids = idSb.toString();
        // ids is empty only for an empty event list, in which case nothing is reported.
        if (!TextUtils.isEmpty(ids)) {
            AppUtils.reportStats(isOnline, records, jsons, ids, new ReportCallback() {
                @Override
                public void onUploadResult(boolean result, String ids, String errorMsg) {
                    if (result) {
                        // After a successful upload, the ids get status 1 unless hasAllRecords
                        // returns true for them.
                        String[] idArr = ids.split(",");
                        boolean isDelete = AppUtils.hasAllRecords(idArr);
                        if (!isDelete) {
                            AppUtils.updateRecordStatus(idArr, 1);
                        }
                    }

                    if (resultListener != null) {
                        // The listener hears "success" on every onUploadResult, whether result is
                        // true or false.
                        resultListener.onResult(59, "success");
                    }
                }

                @Override
                public void onFailure(String errorId, String errorMsg) {
                    if (failureListener != null) {
                        failureListener.onError(errorMsg);
                    }
                }

                @Override
                public void onReportsLoaded(boolean isOnline, ArrayList<StatisticsRecord> records) {
                    StringBuilder idSb = new StringBuilder();
                    for (StatisticsRecord record : records) {
                        idSb.append(record.id + ",");
                    }

                    if (!isOnline) {
                        for (StatisticsRecord record : records) {
                            // Offline records are saved to ReportCache, which uploadCached reads
                            // back with loadReports(59).
                            ReportCache.getInstance(context).saveReport(record);
                        }
                    } else {
                        // Online records get status 2.
                        AppUtils.updateRecordStatus(idSb.toString().split(","), 2);
                    }

                    if (resultListener != null) {
                        resultListener.onResult(59, "failure");
                    }
                }
            });
        }

        // Always returns true; the real outcome reaches callers only through the listeners.
        return true;
    }

    @Override
    public void uploadCached() {

        // First pass: resend pending records for code 59 from their stored JSON strings, with the
        // online flag fixed to true.
        ArrayList<StatisticsRecord> actions = AppUtils.loadPendingRecords(59);

        if (actions.size() > 0) {
            ArrayList<JSONObject> jsons = new ArrayList<>();
            StringBuffer idSb = new StringBuffer();

            try {
                for (StatisticsRecord action : actions) {
                    idSb.append(action.id + ",");
                    jsons.add(new JSONObject(action.json));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String ids = idSb.toString();
            if (!TextUtils.isEmpty(ids)) {
                AppUtils.reportStats(true, actions, jsons, ids, new ReportCallback() {
                    @Override
                    public void onReportsLoaded(boolean isHandle, ArrayList<StatisticsRecord> records) {
                    }

                    @Override
                    public void onUploadResult(boolean result, String ids, String errorMsg) {
                        // Unlike uploadBatch, this callback does not check result before updating
                        // status.
                        String[] idArr = ids.split(",");
                        boolean isDelete = AppUtils.hasAllRecords(idArr);
                        if (!isDelete) {
                            AppUtils.updateRecordStatus(idArr, 1);
                        }
                    }

                    @Override
                    public void onFailure(String errorId, String errorMsg) {
                        if (failureListener != null) {
                            failureListener.onError(errorMsg);
                        }
                    }
                });
            }
        }

        // Second pass: resend records that onReportsLoaded saved to ReportCache while offline.
        ArrayList<StatisticsRecord> savedRecords = ReportCache.getInstance(context).loadReports(59);
        if (savedRecords != null && savedRecords.size() > 0) {
            ArrayList<JSONObject> jsons = new ArrayList<>();
            StringBuffer idSb = new StringBuffer();
            try {
                for (StatisticsRecord action : savedRecords) {
                    idSb.append(action.id + ",");
                    jsons.add(new JSONObject(action.json));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String ids = idSb.toString();
            if (!TextUtils.isEmpty(ids)) {
                AppUtils.reportStats(true, savedRecords, jsons, ids, new ReportCallback() {
                    @Override
                    public void onReportsLoaded(boolean isHandle, ArrayList<StatisticsRecord> records) {

                    }

                    @Override
                    public void onUploadResult(boolean result, String ids, String errorMsg) {
                        // Every id in the batch is removed from the cache on any upload result,
                        // including false.
                        String[] idArr = ids.split(",");
                        for (int i = 0; i < idArr.length; i++) {
                            ReportCache.getInstance(context).deleteReport(idArr[i], 59);
                        }
                    }

                    @Override
                    public void onFailure(String errorId, String errorMsg) {

                    }
                });

            }
        }
    }
}
