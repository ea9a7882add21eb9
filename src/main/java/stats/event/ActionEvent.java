/*
 * Describes one user action as a stats event with a packet type of 6 and an event code of 104. Its
 * eight string fields default to empty, except the sample rate, which defaults to "1". toJson adds
 * them under two-letter keys to the common fields that StatsEvent writes.
 */
package stats.event;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionEvent extends StatsEvent {
    public String operation = "";
    public String objectName = "";
    public String action = "";
    public String eventName = "";
    public String sampleRate = "1";
    public String tableName = "";
    public String marketName = "";
    public String objectId = "";

    public ActionEvent() {
        this.packetType = 6;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("op", this.operation);
            json.put("oj", this.objectName);
            json.put("ac", this.action);
            json.put("et", this.eventName);
            json.put("sr", this.sampleRate);
            json.put("tb", this.tableName);
            json.put("mk", this.marketName);
            json.put("ob", this.objectId);
        } catch (JSONException e) {
            // A JSONException is only printed, so the caller still gets the object with the keys
            // that were put before the failure.
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public int getEventCode() {
        return 104;
    }
}
