/*
 * Wraps another ReportCallback and passes each callback on to it unchanged, holding the record
 * list it was built with. A null delegate makes every callback a no-op.
 */
package app.http;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ReportCallback;
import app.http.model.StatisticsRecord;

public final class DelegatingListener implements ReportCallback {
    public final ArrayList items;
    public final ReportCallback delegate;

    public DelegatingListener(ArrayList records, ReportCallback callback) {
        this.items = records;
        this.delegate = callback;
    }

    @Override
    public void onReportsLoaded(boolean success, ArrayList<StatisticsRecord> reports) {
        // Each record's toString() is parsed as a JSON object; the first record that is not valid
        // JSON ends the loop through the catch. Delegation below still runs either way.
        if (reports != null && !reports.isEmpty()) {
            JSONArray array = new JSONArray();
            try {
                Iterator items = reports.iterator();
                while (items.hasNext()) {
                    StatisticsRecord record = (StatisticsRecord) items.next();
                    array.put(new JSONObject(record.toString()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch (reports.get(0).protocol) {
                case 19:
                case 45:
                case 59:
                case 104:
                    array.toString();
                    break;
                case 105:
                    array.toString();
                    break;
                default:
                    break;
            }
        }
        // The delegate receives the original success flag and list, not the JSON array built
        // above.
        if (delegate != null) {
            delegate.onReportsLoaded(success, reports);
        }
    }

    @Override
    public void onUploadResult(boolean success, String reportName, String file) {
        if (items != null && !items.isEmpty()) {
            int protocol = ((StatisticsRecord) this.items.get(0)).protocol;
        }
        if (delegate != null) {
            delegate.onUploadResult(success, reportName, file);
        }
    }

    @Override
    public void onFailure(String file, String excode) {
        if (items != null && !items.isEmpty()) {
            int protocol = ((StatisticsRecord) this.items.get(0)).protocol;
        }
        if (delegate != null) {
            delegate.onFailure(file, excode);
        }
    }
}
