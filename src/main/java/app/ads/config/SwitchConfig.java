/*
 * Carries an on/off switch, an install-day count and a sub-show count, built from values or from
 * JSON. toString writes back the same three keys that the JSON constructor reads.
 */
package app.ads.config;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchConfig {

    public boolean switcher = true;
    public int installDay = 3;
    public int showSubCount = 1;

    public SwitchConfig(boolean switcher, int installDay, int showSubCount) {
        this.switcher = switcher;
        this.installDay = installDay;
        this.showSubCount = showSubCount;
    }

    /**
     * Missing keys give false and 0, not the field initializers, because both constructors
     * overwrite every field.
     */
    public SwitchConfig(JSONObject json) {
        switcher = json.optBoolean("switcher");
        installDay = json.optInt("install_day");
        showSubCount = json.optInt("show_sub_count");
    }

    @NonNull
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("switcher", this.switcher);
            json.put("install_day", this.installDay);
            json.put("show_sub_count", this.showSubCount);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.toString();
    }
}
