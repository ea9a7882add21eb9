/*
 * Describes an action event like ActionEvent, with the same eight fields and keys plus an extra
 * otherData string written under "od". Its packet type is 5. Its event code is 59, the same code
 * that EventUploader passes when it loads pending and cached records and reports results.
 */
package stats.event;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailedActionEvent extends StatsEvent {
    public String operation = "";
    public String objectName = "";
    public String action = "";
    public String eventName = "";
    public String sampleRate = "1";
    public String tableName = "";
    public String marketName = "";
    public String objectId = "";
    public String otherData = "";

    public DetailedActionEvent() {
        this.packetType = 5;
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
            // otherData defaults to empty, so "od" is always present even when nothing extra was
            // set.
            json.put("od", this.otherData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public int getEventCode() {
        return 59;
    }
}
