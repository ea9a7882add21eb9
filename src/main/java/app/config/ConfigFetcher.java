/*
 * Fetches named remote configuration values with one signed GET request. The requested names are
 * joined by commas, device details are packed as URL-safe Base64 JSON, and both go into a query
 * string with the app key and a timestamp. That same path and query are signed with the secret
 * into the X-Auth-Token header. A successful response yields a map from each requested name to its
 * value; any failure is reported and gives null.
 */
package app.config;

import android.util.Base64;

import app.crash.AppUtils;
import app.crash.PackageUtils;
import app.crash.Tools;
import app.crash.sign.TokenEncoder;
import app.http.log.HttpErrorReporter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class ConfigFetcher {

    public String baseUrl;
    public String appKey;
    public String channel;
    public String secret;

    public ConfigFetcher(String baseUrl, String appKey, String secret, String channel) {
        this.appKey = appKey;
        this.baseUrl = baseUrl;
        this.channel = channel;
        this.secret = secret;
    }

    public Map<String, String> fetchConfigs(String... configNameArray) {
        StringBuffer configNameFlatBuffer = new StringBuffer();
        // Commas go only between names, so ("a", "b") gives "a,b" and an empty array gives an
        // empty list.
        for (int i = 0; i < configNameArray.length; i++) {
            String configName = configNameArray[i];
            if (i > 0) {
                configNameFlatBuffer.append(",");
            }
            configNameFlatBuffer.append(configName);
        }

        String configNameFlat = configNameFlatBuffer.toString();

        // If building the device JSON fails, this stays null and the %s below writes the text
        // "null" into the query.
        String deviceParams = null;
        try {
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("cversion_number", PackageUtils.getVersionCode(AppUtils.context.getPackageName()));
            deviceJson.put("country", Locale.getDefault().getCountry());
            deviceJson.put("channel", channel);
            deviceJson.put("lang", Locale.getDefault().getLanguage());
            deviceJson.put("aid", Tools.androidId);
            // Without a no-wrap flag Android's encoder can insert line breaks in its output, which
            // the next replace removes so the value fits on one query line.
            byte[] deviceBytes = Base64.encode(deviceJson.toString().getBytes(), Base64.URL_SAFE);
            deviceParams = new String(deviceBytes, "utf-8");
            deviceParams = deviceParams.replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Locale.US keeps the timestamp in ASCII digits; the timestamp is in milliseconds.
        String configParams = String.format(Locale.US,
                "app_key=%s&config_names=%s&device=%s&timestamp=%d",
                appKey, configNameFlat, deviceParams, System.currentTimeMillis());

        String apiPath = "/api/v4/configurations";
        String api = baseUrl + apiPath + "?" + configParams;

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");

        // The signed text repeats the exact path and query sent in the URL, so any change to
        // either must be made in both places or the token will not match.
        String formatUrl = String.format("GET\n%s\n%s\n", apiPath, configParams);

        // The request line is signed with the secret for the X-Auth-Token header.
        String authToken = TokenEncoder.encode(AppUtils.sign(secret, formatUrl));
        builder.addHeader("X-Auth-Token", authToken);
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            clientBuilder.addInterceptor(logging);
            clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(15L, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            builder.url(api);
            Call call = client.newCall(builder.build());
            Response response = call.execute();
            // A redirect is treated as a failure but, unlike other failures, is not reported.
            if (response.isSuccessful() && !response.isRedirect()) {
                Map<String, String> flusied = new HashMap<>();
                String jsonString = response.body().string();
                JSONObject data = new JSONObject(jsonString);
                data.toString();
                // Every requested name gets an entry; optString gives "" for a key the JSON lacks,
                // so a missing value shows as empty rather than absent.
                for (String configName : configNameArray) {
                    String configValue = data.optString(configName);
                    flusied.put(configName, configValue);
                }
                return flusied;
            } else {
                response.close();
                if (!response.isRedirect()) {
                    HttpErrorReporter.Companion.reportError(api, response.message(), response.code(), "CONFIG");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are reported with the code -200 in place of an HTTP status.
            HttpErrorReporter.Companion.reportError(api, e.getMessage(), -200, "CONFIG");
        }
        return null;
    }
}
