/*
 * Uploads statistics events tagged with the code 105 and reports each outcome to optional
 * listeners. uploadBatch turns each event into a new StatisticsRecord, builds a comma-terminated
 * id string, and hands records, JSON and ids to AppUtils.reportStats, whose callback sets status,
 * caches records or notifies the listeners. uploadCached reloads the pending records for 105
 * through AppUtils, rebuilds their JSON from the stored text and reports them again.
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

public class BuilderUploadWorker extends UploadWorker {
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
        StringBuilder sb = new StringBuilder();
        // Records, ids and JSON are filled in the same pass, so the records list and the JSON list
        // line up by index.
        for (StatsEvent event : events) {
            StatisticsRecord record = new StatisticsRecord(event);
            records.add(record);
            sb.append(record.id);
            sb.append(",");
            list.add(event.toJson());
        }
        //是否可以直接上传
        boolean canAllowUpload = AppUtils.isUploadAllowed(records);
        String ids = sb.toString();

        // An empty events list leaves ids empty, so no report call is made for it.
        if (!TextUtils.isEmpty(ids)) {
            AppUtils.reportStats(canAllowUpload, records, list, ids, new ReportCallback() {
                @Override
                public void onUploadResult(boolean success, String id, String msg) {
                    if (success) {
                        // The trailing comma leaves an empty last piece, which split drops: "a,b,"
                        // gives two ids.
                        String[] strings = id.split(",");
                        boolean needUpload = AppUtils.hasAllRecords(strings);
                        if (!needUpload) {
                            //记录状态
                            AppUtils.updateRecordStatus(strings, 1);
                        }
                    }
                    // The listener gets "success" whether success was true or false, because this
                    // call is outside the if.
                    if (resultListener != null) {
                        resultListener.onResult(105, "success");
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
                    // These ids come from the reports handed to this callback, not from the batch
                    // built in uploadBatch.
                    StringBuilder sb = new StringBuilder();
                    for (StatisticsRecord record : reports) {
                        sb.append(record.id);
                        sb.append(",");
                    }
                    ArrayList<StatisticsRecord> localReports = reports;
                    // A false hasAll sends the records to AppUtils.cacheFailedRecords; a true one
                    // marks their ids with status 2.
                    if (!hasAll) {
                        //未上传，先缓存
                        AppUtils.cacheFailedRecords(localReports);
                    } else {
                        //记录上传失败的状态
                        AppUtils.updateRecordStatus(sb.toString().split(","), 2);
                    }
                    if (resultListener != null) {
                        resultListener.onResult(105, "failure");
                    }
                }
            });
        }
        // The result is true on every path, so UploadWorker.run never re-queues the batch.
        return true;
    }

    @Override
    public void uploadCached() {
        //加载当前协议的数据库数据
        ArrayList<StatisticsRecord> dbReports = AppUtils.loadPendingRecords(105);
        if (dbReports.size() > 0) {
            ArrayList<JSONObject> list = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            // A JSONException stops the loop partway. With records r1, r2 and r3 and a bad r2, ids
            // is "r1,r2," while list holds only r1's JSON, and dbReports still carries all three.
            try {
                for (StatisticsRecord record : dbReports) {
                    sb.append(record.id);
                    sb.append(",");
                    JSONObject jsonObject = new JSONObject(record.json);
                    list.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String ids = sb.toString();
            if (!TextUtils.isEmpty(ids)) {
                // Stored records are sent with true in place of a fresh AppUtils.isUploadAllowed
                // check.
                AppUtils.reportStats(true, dbReports, list, ids, new ReportCallback() {

                    @Override
                    public void onUploadResult(boolean success, String id, String msg) {
                        // The hasAllRecords check and the status 1 update run for either value of
                        // success.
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
