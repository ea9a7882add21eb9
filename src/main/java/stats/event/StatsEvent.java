/*
 * Forms the base of every stats event. Its constructor stamps the creation time and copies
 * identity, version and country values from the shared AdvertisingId instance. On first use, each
 * of those session values is looked up from preferences, AppsFlyer, the PackageManager or
 * telephony and stored back on the singleton, so later events reuse them. Subclasses set
 * packetType in their own constructor, supply getEventCode, and call super.toJson before adding or
 * removing their own keys.
 */
package stats.event;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;

import app.text.AppResources;
import app.crash.AppUtils;
import app.statistics.AdvertisingId;
import app.statistics.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatsEvent {

    public String userId;
    public String packageName;
    public String createTime;        //2000-01-01 20:10:45
    public int packetType;
    public int channel;
    public String appToken;
    public String androidId;
    public String simCountry;        //2 digit Country Code
    public String versionCode;
    public String versionName;

    public StatsEvent() {
        // The AppUtils class object is the monitor for both PackageManager lookups below, so they
        // do not run concurrently with other code that locks on it.
        Class<AppUtils> lock = AppUtils.class;

        AdvertisingId session = AdvertisingId.instance;

        appToken = session.packageName;
        Date instDate = new Date();
        // Local time in a fixed pattern; Locale.US keeps the digits ASCII whatever the device
        // locale.
        createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(instDate);
        // packageName comes from the "statistics_package_name" preference, falling back to the
        // app's own package name. The result is cached in session.sessionId.
        if (TextUtils.isEmpty(session.sessionId)) {
            PrefsStore prefsStore = PrefsStore.getInstance(session.context);
            String defName = session.context.getPackageName();
            session.sessionId = prefsStore.getPrefs()
                    .getString(
                            "statistics_package_name",
                            defName);
        }
        packageName = session.sessionId;


        this.channel = session.versionCode;

        // userId is the AppsFlyer UID, fetched once and cached in session.appKey.
        if (TextUtils.isEmpty(session.appKey)) {
            session.appKey =
                    AppsFlyerLib.getInstance().getAppsFlyerUID(session.context);
        }
        this.userId = session.appKey;

        this.androidId = session.getAdId();

        // An empty advertising id is replaced by the literal "NULL", so "ai" is never empty.
        if (TextUtils.isEmpty(this.androidId)) {
            this.androidId = "NULL";
        }

        if (TextUtils.isEmpty(session.version)) {
            StringBuilder vName = new StringBuilder();
            Context context = session.context;
            int verCode;
            synchronized (lock) {
                // The version code stays -1 when the package lookup throws NameNotFoundException.
                // It is then stored as a string in session.version.
                verCode = -1;
                PackageManager packageManager = context.getPackageManager();

                try {
                    verCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            session.version = AppResources.appendAndBuild(vName, verCode, "");
        }

        this.versionCode = session.version;

        session = AdvertisingId.instance;

        // If the lookup fails, the version name stays "", and because isEmpty("") is true, the
        // lookup runs again for the next event.
        if (TextUtils.isEmpty(session.channel)) {
            Context context = session.context;
            String verNa;
            synchronized (lock) {
                verNa = "";
                PackageManager packageManager = context.getPackageManager();

                try {
                    verNa = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            session.channel = verNa;
        }
        this.versionName = session.channel;

        session = AdvertisingId.instance;

        // The country is the SIM's ISO code, lower-cased (e.g. "US" becomes "us"), or the default
        // locale's country when the SIM reports none. With no TelephonyManager it is left null, so
        // the lookup is retried on the next event.
        if (TextUtils.isEmpty(session.serverUrl)) {
            TelephonyManager telephonyManager = (TelephonyManager) session.context.getSystemService("phone");
            if (telephonyManager == null) {
                session.serverUrl = null;
            } else {
                session.serverUrl = telephonyManager.getSimCountryIso().toLowerCase(Locale.ROOT);
                if (TextUtils.isEmpty(session.serverUrl)) {
                    session.serverUrl = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
                }
            }
        }

        this.simCountry = session.serverUrl;
    }

    public abstract int getEventCode();

    /**
     * Writes the ten keys shared by all events. A JSONException is printed, and the partly filled
     * object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("pn", this.packetType);
            json.put("ct", this.createTime);
            json.put("pi", this.packageName);
            json.put("ui", this.userId);
            json.put("ai", this.androidId);
            json.put("vc", this.versionCode);
            json.put("vn", this.versionName);
            json.put("ch", this.channel);
            json.put("sm", this.simCountry);
            json.put("at", this.appToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
