/*
 * Holds the type and source arrays of a style's channel object and tests them against the current
 * user's attribution. isTypeMatched accepts when any type entry is 0 or equals the tracker's
 * channel user type value. isSourceMatched additionally needs a source entry equal, ignoring case,
 * to the stored media source.
 */
package app.ads.config;

import android.text.TextUtils;

import app.http.AttributionTracker;

import attribution.user.UserTypeStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelConfig {

    public JSONArray types;
    public JSONArray sources;

    /**
     * A null object leaves both arrays null, so both match methods return false.
     */
    public ChannelConfig(JSONObject jsonConfig) {
        if (jsonConfig != null) {
            types = jsonConfig.optJSONArray("type");
            sources = jsonConfig.optJSONArray("source");
        }
    }

    public boolean isTypeMatched() {
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                int type = types.optInt(i);

                // 0 matches every user type
                if (type == 0 || type == AttributionTracker.getInstance().getChannelUserType().getValue()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isSourceMatched() {
        if (isTypeMatched()) {
            if (sources != null) {
                UserTypeStore attribution = UserTypeStore.getInstance(AttributionTracker.getInstance().application.getApplicationContext());

                if (TextUtils.isEmpty(attribution.mediaSource)) {
                    // An empty in-memory media source is reloaded from the af_use_info preferences
                    // and cached on the store. If none is stored, channel stays null and
                    // equalsIgnoreCase never matches.
                    attribution.mediaSource = attribution.context.getSharedPreferences("af_use_info", 4).getString("mediaSource", null);
                }
                String channel = attribution.mediaSource;

                for (int i = 0; i < sources.length(); i++) {
                    String source = sources.optString(i);

                    if (source.equalsIgnoreCase(channel)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
