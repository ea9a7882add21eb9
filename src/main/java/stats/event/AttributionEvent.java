/*
 * Describes an attribution stats event with a packet type of 2 and an event code of 45, carrying
 * four string fields that default to empty.
 */
package stats.event;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionEvent extends StatsEvent {
    public String afSource = "";
    public String afAppId = "";
    public String gaClientId = "";
    public String referrer = "";

    public AttributionEvent() {
        this.packetType = 2;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            // Drops the "at" key, which the base toJson fills from appToken, so this packet
            // carries the four attribution keys in its place.
            json.remove("at");

            json.put("af", this.afSource);
            json.put("aa", this.afAppId);
            json.put("ga", this.gaClientId);
            json.put("re", this.referrer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public int getEventCode() {
        return 45;
    }
}
