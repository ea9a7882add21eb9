/*
 * Uploads statistics events tagged with the code 19 and reports each outcome to optional
 * listeners. uploadBatch builds a new StatisticsRecord per event plus a comma-terminated id string
 * and passes them with the events' JSON to AppUtils.reportStats, whose callback sets status,
 * caches records or notifies the listeners. uploadCached loads the pending records for 19 through
 * AppUtils, parses their stored JSON and reports them again.
 */
package stats.upload;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ReportCallback;
import app.crash.AppUtils;
import app.http.model.StatisticsRecord;
import stats.event.StatsEvent;
import stats.listener.FailureListener;
import stats.listener.ResultListener;

public class PlainUploadWorker extends UploadWorker {
    public ResultListener resultListener;
    public FailureListener failureListener;

    @Override
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void setFailureListener(FailureListener listener) {
        this.failureListener = listener;
    }

    @Override
    public boolean uploadBatch(List<StatsEvent> events) {
        int counts = events.size();
        ArrayList<JSONObject> list = new ArrayList<>();
        ArrayList<StatisticsRecord> records = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // The three collections are filled in one pass, so the records list and the JSON list keep
        // matching order.
        for (StatsEvent event : events) {
            StatisticsRecord record = new StatisticsRecord(event);
            records.add(record);
            sb.append(record.id + ",");
            list.add(event.toJson());
        }
        //是否可以直接上传
        boolean canAllowUpload = AppUtils.isUploadAllowed(records);
        String ids = sb.toString();

        // ids is empty only when events is empty, and then nothing is reported.
        if (!TextUtils.isEmpty(ids)) {
            AppUtils.reportStats(canAllowUpload, records, list, ids, new ReportCallback() {
                @Override
                public void onUploadResult(boolean success, String id, String msg) {
                    if (success) {
                        // String.split drops the trailing empty piece, so an id string such as
                        // "a,b," gives two ids.
                        String[] strings = id.split(",");
                        boolean needUpload = AppUtils.hasAllRecords(strings);
                        if (!needUpload) {
                            //记录状态
                            AppUtils.updateRecordStatus(strings, 1);
                        }
                    }
                    // Because this is outside the success check, the listener hears "success" for
                    // either value of success.
                    if (resultListener != null) {
                        resultListener.onResult(19, "success");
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
                    // If hasAll is false, the records go to AppUtils.cacheFailedRecords; if true,
                    // the ids gathered above get status 2.
                    if (!hasAll) {
                        //未上传，先缓存
                        AppUtils.cacheFailedRecords(localReports);
                    } else {
                        //记录上传失败的状态
                        AppUtils.updateRecordStatus(sb.toString().split(","), 2);
                    }
                    if (resultListener != null) {
                        resultListener.onResult(19, "failure");
                    }
                }
            });
        }
        // Every path returns true, so UploadWorker.run never puts this batch back into pending.
        return true;
    }

    @Override
    public void uploadCached() {
        //加载当前协议的数据库数据
        ArrayList<StatisticsRecord> dbReports = AppUtils.loadPendingRecords(19);
        if (dbReports.size() > 0) {
            ArrayList<JSONObject> list = new ArrayList<>();
            StringBuffer sb = new StringBuffer();
            // A JSONException ends the whole loop. With three records and a bad second one, ids
            // holds two ids and list holds one object, but all three records are still passed on.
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
                // Cached records are reported with true instead of a new AppUtils.isUploadAllowed
                // check.
                AppUtils.reportStats(true, dbReports, list, ids, new ReportCallback() {
                    @Override
                    public void onUploadResult(boolean success, String id, String msg) {
                        // This status check runs whatever the value of success.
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
    }
}
