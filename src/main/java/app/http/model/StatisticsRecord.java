/*
 * Carries one statistics event as the fields stored in statistics_table: a random UUID id, the
 * event's JSON text, a millisecond timestamp, the event code as protocol, and a status that starts
 * at 0.
 */
package app.http.model;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import stats.event.StatsEvent;

/**
 * 数据中间类
 */
public class StatisticsRecord {

    public String id;
    public String json;
    public long timestamp;
    public int protocol;
    public int status = 0;

    public StatisticsRecord() {
    }

    /**
     * new record
     */
    public StatisticsRecord(StatsEvent statsEvent) {
        // Each call makes a fresh UUID, so two records built from the same event get different
        // ids.
        id = UUID.randomUUID().toString();
        json = statsEvent.toJson().toString();
        timestamp = System.currentTimeMillis();
        protocol = statsEvent.getEventCode();
        status = 0;
    }

    public StatisticsRecord(String json, long timestamp, int protocol, int status) {
        id = UUID.randomUUID().toString();
        this.json = json;
        this.timestamp = timestamp;
        this.protocol = protocol;
        this.status = status;
    }


    @NonNull
    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("status", status);
            jsonObject.put("protocol", protocol);
            jsonObject.put("json", json);
            jsonObject.put("timestamp", timestamp);
            return jsonObject.toString();
        } catch (JSONException e) {
            // If any put throws, this falls back to Object's default text instead of passing the
            // exception on.
            return super.toString();
        }
    }
}
