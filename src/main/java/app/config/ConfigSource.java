/*
 * Base for one named remote config: subclasses supply the name, and the value is fetched through a
 * ConfigFetcher built from the constructor's connection settings.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.crash.AppUtils;

import java.util.Map;

public abstract class ConfigSource {

    public ConfigFetcher fetcher;

    public ConfigSource(String baseUrl, String appKey, String secret, String channel) {
        fetcher = new ConfigFetcher(baseUrl, appKey, secret, channel);
    }

    /**
     * Every subclass shares the same preferences file, so keys stored there must not clash between
     * configs.
     */
    public SharedPreferences getPreferences() {
        return AppUtils.context.getSharedPreferences("config_base_data", Context.MODE_PRIVATE);
    }

    public abstract String getConfigName();

    /**
     * Makes a blocking network request; returns null when the fetch fails, and "" when the
     * response lacks this config's key.
     */
    public String getConfigValue() {
        String configName = getConfigName();
        Map<String, String> config = fetcher.fetchConfigs(configName);
        if (config != null) {
            return config.get(configName);
        }
        return null;
    }

}
