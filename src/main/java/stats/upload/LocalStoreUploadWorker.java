/*
 * Uploads statistics events tagged with the code 45. Instead of AppUtils.cacheFailedRecords, it
 * keeps records in ReportCache, reached through the Context given to the constructor. uploadBatch
 * builds records and a comma-terminated id string and hands them to AppUtils.reportStats, whose
 * callback sets status, saves records to ReportCache or notifies the listeners. uploadCached first
 * resends the pending records for 45 loaded through AppUtils, then resends the records that
 * ReportCache holds for 45 and deletes each reported id from it.
 */
package stats.upload;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ReportCallback;
import app.crash.AppUtils;
import app.http.model.StatisticsRecord;
import app.statistics.ReportCache;
import stats.event.StatsEvent;
import stats.listener.FailureListener;
import stats.listener.ResultListener;

/**
 * 上传日志，未能上传的日志保存到本地缓存内
 */
public class LocalStoreUploadWorker extends UploadWorker {

    public ResultListener resultListener;
    public FailureListener failureListener;
    /**
     * Used only to reach ReportCache.getInstance.
     */
    public Context context;

    public LocalStoreUploadWorker(Context context) {
        this.context = context;
    }

    @Override
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void setFailureListener(FailureListener listener) {
        this.failureListener = listener;
    }

    /**
     * 上传日志，未能上传时保存到本地缓存内
     *
     * @param events 具体日志
     */

    @Override
    public boolean uploadBatch(List<StatsEvent> events) {
        int counts = events.size();
        ArrayList<JSONObject> list = new ArrayList<>();
        ArrayList<StatisticsRecord> records = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // A single pass fills records, ids and JSON, so the records list and the JSON list share
        // their order.
        for (StatsEvent event : events) {
            StatisticsRecord record = new StatisticsRecord(event);
            records.add(record);
            sb.append(record.id + ",");
            list.add(event.toJson());
        }
        //是否可以直接上传
        boolean canAllowUpload = AppUtils.isUploadAllowed(records);
        String ids = sb.toString();
        // ids is empty only for an empty events list, which therefore makes no report.
        if (!TextUtils.isEmpty(ids)) {
            AppUtils.reportStats(canAllowUpload, records, list, ids, new ReportCallback() {
                @Override
                public void onUploadResult(boolean success, String id, String msg) {
                    if (success) {
                        // split drops the trailing empty piece, so "a,b," yields the two ids a and
                        // b.
                        String[] strings = id.split(",");
                        boolean needUpload = AppUtils.hasAllRecords(strings);
                        if (!needUpload) {
                            //记录状态
                            AppUtils.updateRecordStatus(strings, 1);
                        }
                    }
                    // "success" reaches the listener for either value of success, since this call
                    // follows the if rather than sitting in it.
                    if (resultListener != null) {
                        resultListener.onResult(45, "success");
                    }
                }

                @Override
                public void onFailure(String id, String msg) {
                    if (failureListener != null) {
                        failureListener.onError(msg);
                    }
                }

                @Override
                public void onReportsLoaded(boolean hasAll, ArrayList<StatisticsRecord> reports) {
                    StringBuilder sb = new StringBuilder();
                    for (StatisticsRecord record : reports) {
                        sb.append(record.id + ",");
                    }
                    ArrayList<StatisticsRecord> localReports = reports;
                    // When hasAll is false, each record is saved to ReportCache one at a time;
                    // otherwise their ids get status 2.
                    if (!hasAll) {
                        //未上传，先缓存
                        for (StatisticsRecord report : localReports) {
                            ReportCache.getInstance(context).saveReport(report);
                        }
                    } else {
                        //记录上传失败的状态
                        AppUtils.updateRecordStatus(sb.toString().split(","), 2);
                    }
                    if (resultListener != null) {
                        resultListener.onResult(45, "failure");
                    }
                }
            });
        }
        // true is returned on every path, so UploadWorker.run never re-adds this batch to pending.
        return true;

    }

    @Override
    public void uploadCached() {
        //加载当前协议的数据库数据
        ArrayList<StatisticsRecord> dbReports = AppUtils.loadPendingRecords(45);
        // The database records and the ReportCache records go out as two separate reports, each
        // with its own callback.
        if (dbReports.size() > 0) {
            ArrayList<JSONObject> list = new ArrayList<>();
            StringBuffer sb = new StringBuffer();
            // A JSONException ends the loop. With three records and a bad second one, ids holds
            // two ids and list holds one object, while all three records are still passed on.
            try {
                for (StatisticsRecord record : dbReports) {
                    sb.append(record.id + ",");
                    JSONObject jsonObject = new JSONObject(record.json);
                    list.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String ids = sb.toString();
            if (!TextUtils.isEmpty(ids)) {
                // These records are sent with true rather than through AppUtils.isUploadAllowed.
                AppUtils.reportStats(true, dbReports, list, ids, new ReportCallback() {
                    @Override
                    public void onUploadResult(boolean success, String id, String msg) {
                        // The status check runs here for either value of success.
                        String[] strings = id.split(",");
                        //修改状态
                        boolean needUpload = AppUtils.hasAllRecords(strings);
                        if (!needUpload) {
                            AppUtils.updateRecordStatus(strings, 1);
                        }
                    }

                    @Override
                    public void onFailure(String id, String msg) {
                        if (failureListener != null) {
                            failureListener.onError(msg);
                        }
                    }

                    @Override
                    public void onReportsLoaded(boolean hasAll, ArrayList<StatisticsRecord> reports) {

                    }

                });
            }
        }

        // 上传本地缓存内的日志，成功后删除
        ArrayList<StatisticsRecord> records = ReportCache.getInstance(context).loadReports(45);
        // A null or empty result from loadReports skips this second report.
        if (records != null && records.size() > 0) {
            ArrayList<JSONObject> list = new ArrayList<>();
            StringBuffer sb = new StringBuffer();
            try {
                for (StatisticsRecord record : records) {
                    sb.append(record.id + ",");
                    JSONObject jsonObject = new JSONObject(record.json);
                    list.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String ids = sb.toString();
            if (!TextUtils.isEmpty(ids)) {
                // Only onUploadResult removes these records from ReportCache; onFailure leaves
                // them in place.
                AppUtils.reportStats(true, records, list, ids, new ReportCallback() {
                    @Override
                    public void onUploadResult(boolean success, String id, String msg) {
                        // Each id is deleted from ReportCache under code 45 for either value of
                        // success. "a,b," splits into a and b.
                        String[] strings = id.split(",");
                        for (int i = 0; i < strings.length; i++) {
                            ReportCache.getInstance(context).deleteReport(strings[i], 45);
                        }
                    }

                    @Override
                    public void onFailure(String id, String msg) {

                    }

                    @Override
                    public void onReportsLoaded(boolean hasAll, ArrayList<StatisticsRecord> reports) {

                    }

                });
            }
        }

    }

}
