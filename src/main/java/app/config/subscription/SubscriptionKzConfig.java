/*
 * Decides whether a subscription prompt should show, from a SwitchConfig parsed from the fetched
 * "sub_kz" value or, for buying users with no parsed value, a built-in default.
 */
package app.config.subscription;

import android.text.TextUtils;

import app.ads.config.SwitchConfig;
import app.config.ConfigSource;
import app.crash.Logger;
import app.http.AttributionTracker;
import attribution.user.UseType;

import org.json.JSONObject;

public class SubscriptionKzConfig extends ConfigSource {

    /**
     * Install time in milliseconds, used to count whole days since install.
     */
    public long startTime;
    /**
     * Checked against showSubCount; nothing in this class changes it, so callers must update it.
     */
    public int showCount;
    public int violationShowCount;

    public SwitchConfig state;

    public SubscriptionKzConfig(String baseUrl, String appKey, String secret, String channel, long startTime) {
        super(baseUrl, appKey, secret, channel);
        this.startTime = startTime;
    }

    @Override
    public String getConfigName() {
        return "sub_kz";
    }

    public boolean shouldPrompt() {
        // The default is created only when no state has been parsed, so a parsed config always
        // takes precedence.
        if (state == null && AttributionTracker.getInstance().getUseType() == UseType.Type_BuyingUser) {
            state = new SwitchConfig(true, 3, 1);
            if (Logger.enabled) {
                // The result is discarded; these logging calls do not affect the decision.
                state.toString();
            }
        }
        if (state == null) {
            return false;
        } else {
            long curTime = System.currentTimeMillis();
            // Integer division gives whole days elapsed: 2.5 days since startTime gives 2, which
            // is allowed while installDay is 3.
            long intervalDay = (curTime - startTime) / (24 * 60 * 60 * 1000);
            if (intervalDay >= state.installDay) {
                if (Logger.enabled) {
                    state.toString();
                }
                return false;
            } else {
                if (Logger.enabled) {
                    state.toString();
                }
            }
            // The prompt also stops once showCount reaches showSubCount.
            if (showCount >= state.showSubCount) {
                if (Logger.enabled) {
                    state.toString();
                }
                return false;
            } else {
                if (Logger.enabled) {
                    state.toString();
                }
            }
            // Only when the day and count limits both pass does the switcher value decide.
            return state.switcher;
        }
    }

    /**
     * An empty value, or one that fails to parse, leaves any earlier state in place.
     */
    public void parseState(String configValue) {
        if (!TextUtils.isEmpty(configValue)) {
            try {
                state = new SwitchConfig(new JSONObject(configValue));
                if (Logger.enabled) {
                    state.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
