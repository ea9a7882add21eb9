/*
 * Builds the device-description event, with a packet type of 1 and an event code of 19. The
 * constructor fills the OS version, manufacturer, model, phone type, language and user origin. It
 * reads or fills values cached on the shared AdvertisingId instance, so the file read and locale
 * lookup happen only for the first DeviceEvent built. toJson adds these six fields to the common
 * StatsEvent keys.
 */
package stats.event;

import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.text.AppResources;
import app.statistics.AdvertisingId;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEvent extends StatsEvent {
    public int phoneType;
    public int userOrigin;
    public String manufacturer;
    public String language;
    public String model;
    public String osVersion;

    public DeviceEvent() {
        this.packetType = 1;
        AdvertisingId session = AdvertisingId.instance;
        // The five tags are computed once and stored on the singleton. Each slot keeps the literal
        // "null" until it is overwritten.
        if (session.tags == null || session.tags.length == 0) {
            String[] tags = new String[]{"null", "null", "null", "null", "null"};

            try {
                FileReader fileReader = new FileReader("/proc/version");
                BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
                // Takes the third whitespace-separated token of the kernel banner; for example,
                // "Linux version 4.14.190 (...)" yields "4.14.190". On an IOException, tags[0]
                // stays "null".
                tags[0] = bufferedReader.readLine().split("\\s+")[2];
                bufferedReader.close();
            } catch (IOException ignored) {
            }

            tags[1] = Build.VERSION.RELEASE;
            tags[2] = Build.MODEL;
            tags[3] = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
            tags[4] = Build.DISPLAY;
            session.tags = tags;
        }

        // The OS version is built from "android-" and the cached release string in tags[1], not
        // from a fresh Build read.
        this.osVersion = AppResources.newBuilder("android-").append(session.tags[1]).toString();
        this.manufacturer = session.tags[3];
        this.model = session.tags[2];

        session = AdvertisingId.instance;
        int type = ((TelephonyManager) session.context.getSystemService("phone")).getPhoneType();
        boolean noPhone = type == 0;
        // getPhoneType returns 0 (PHONE_TYPE_NONE) for devices with no telephony radio. Such
        // devices are reported as 2, and every other phone type collapses to 1.
        if (noPhone) {
            type = 2;
        } else {
            type = 1;
        }

        this.phoneType = type;

        session = AdvertisingId.instance;
        // session.deviceModel holds the lower-cased language code and is filled once. API 24 and
        // above read the first entry of the locale list, while older versions read the single
        // locale field.
        if (TextUtils.isEmpty(session.deviceModel)) {
            if (Build.VERSION.SDK_INT >= 24) {
                session.deviceModel = session.context.getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase();
            } else {
                session.deviceModel = session.context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            }
        }

        this.language = session.deviceModel;
        // userOrigin is fixed at 1 for every device event.
        this.userOrigin = 1;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("os", this.osVersion);
            json.put("rm", this.manufacturer);
            json.put("md", this.model);
            json.put("mp", this.phoneType);
            json.put("la", this.language);
            json.put("uo", this.userOrigin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public int getEventCode() {
        return 19;
    }
}
