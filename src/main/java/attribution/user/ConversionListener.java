/*
 * Receives conversion data from AppsFlyerLib, classifies the install into a ChannelUserType and
 * UseType, and, only when the new type outranks the stored one, updates and persists
 * UserTypeStore, notifies the registered UserTypeCallbacks under lock, and queues an
 * AttributionEvent. The failure callbacks do nothing, so nothing is stored or sent when
 * attribution fails.
 */
package attribution.user;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.AppUtils;
import stats.event.AttributionEvent;
import stats.listener.UploadController;
import stats.upload.LocalStoreUploadWorker;
import stats.upload.UploadWorker;

public class ConversionListener implements AppsFlyerConversionListener {
    public List<UserTypeCallback> callbacks;
    public Context context;
    public Object lock = new Object();
    public UploadController eventHandler;

    public ConversionListener(Context applicationContext, String devKey) {
        this.context = applicationContext;
        // The callback list and the event handler exist before init registers this listener, so a
        // delivery during init finds them ready.
        this.callbacks = new ArrayList<>();
        eventHandler = new LocalStoreUploadWorker(applicationContext);
        AppsFlyerLib.getInstance().init(devKey, this, applicationContext.getApplicationContext());
    }

    /**
     * Tries currentKey, then fallbackKey when given, and returns the literal "null" when both are
     * empty. For example, with no "adset" but "adset_name" = " S ", getParam(param, "adset",
     * "adset_name") returns "S".
     */
    public final String getParam(Map<String, Object> param, String currentKey, String fallbackKey) {
        Object result = param.get(currentKey);
        if (AppUtils.isEmpty(result) && !TextUtils.isEmpty(fallbackKey)) {
            result = param.get(fallbackKey);
        }
        if (AppUtils.isEmpty(result)) {
            return "null";
        }
        return result.toString().trim();
    }

    /**
     * A key whose value put rejects with JSONException is left out, and the remaining keys are
     * still added.
     */
    public final JSONObject toJson(Map map) {
        JSONObject json = new JSONObject();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            try {
                json.put(key, map.get(key));
            } catch (JSONException e) {
            }
        }
        return json;
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> param) {
        JSONObject json = toJson(param);
        StringBuilder msgBuilder = new StringBuilder("AF原始数据为： [");
        msgBuilder.append(json).append("]");
        msgBuilder.toString();
        UserTypeStore typeStore = UserTypeStore.getInstance(context);
        UseType useType = UseType.Type_BuyingUser;
        ChannelUserType userType = typeStore.channelUserType;
        boolean isFromRetailer = false;
        // A missing "from_channel" key makes toString throw; the catch leaves false. Any value
        // other than "true" (ignoring case) also gives false.
        try {
            isFromRetailer = Boolean.parseBoolean(param.get("from_channel").toString());
        } catch (Exception e) {
        }
        Object boundleId = param.get("from_boundleId");
        Object mediaSource = param.get("media_source");
        Object agency = param.get("agency");
        Object isFb = param.get("is_fb");
        Object campaign = param.get("campaign");
        ChannelUserType afUserType;
        // Branches are tested in order. A "Facebook Ads" source without is_fb passes none of the
        // first four and ends up as an organic type in the final branch. The FB test needs the
        // whole campaign to start with "xm" and contain an underscore, so "xm_spring" gives
        // Type_FBUser and "spring" gives Type_NonFBUser.
        if (!AppUtils.isEmpty(isFb) && "Facebook Ads".equals(mediaSource)) {
            if (AppUtils.isEmpty(campaign) || !Pattern.matches("xm.*_.*", campaign.toString())) {
                afUserType = ChannelUserType.Type_NonFBUser;
            } else {
                afUserType = ChannelUserType.Type_FBUser;
            }
            useType = UseType.Type_BuyingUser;
        } else if ("googleadwords_int".equals(mediaSource) && AppUtils.isEmpty(agency)) {
            afUserType = ChannelUserType.Type_AdwordsUser;
            useType = UseType.Type_BuyingUser;
        } else if (!AppUtils.isEmpty(agency)
                && (AppUtils.isEmpty(mediaSource) || "googleadwords_int".equals(mediaSource))) {
            afUserType = ChannelUserType.Type_NonAdwordsUser;
            useType = UseType.Type_BuyingUser;
        } else if (!AppUtils.isEmpty(mediaSource)
                && !mediaSource.equals("googleadwords_int")
                && !mediaSource.equals("Facebook Ads")) {
            afUserType = ChannelUserType.Type_GAUser;
            useType = UseType.Type_BuyingUser;
        } else {
            // The no-source branch tells Cap users apart by from_boundleId and from_channel; for
            // example, a bundle id with from_channel "true" gives Type_OriginCapUser, and no
            // bundle id gives Type_OriginUser.
            if (!isFromRetailer && !AppUtils.isEmpty(boundleId)) {
                afUserType = ChannelUserType.Type_NonOriginCapUser;
            } else if (isFromRetailer && !AppUtils.isEmpty(boundleId)) {
                afUserType = ChannelUserType.Type_OriginCapUser;
            } else {
                afUserType = ChannelUserType.Type_OriginUser;
            }
            useType = UseType.Type_Quqntity;
        }
        msgBuilder = new StringBuilder();
        msgBuilder.append("AF回调后用户类型为：").append(useType).append(", ").append(afUserType);
        msgBuilder.toString();
        msgBuilder = new StringBuilder();
        msgBuilder.append("当前用户类型：").append(userType).append(", af返回用户类型: ").append(afUserType);
        msgBuilder.toString();
        boolean isCover = false;
        // Strictly higher priority only. The stored type starts at Type_UnknowUser (priority -2),
        // so any first classification wins. Later, a stored Type_GAUser (2) gives way to
        // Type_AdwordsUser (4) but not to Type_OriginUser (-1) or to another GA result. A loss
        // returns before anything is persisted, notified or uploaded.
        if (afUserType.getPriority() > userType.getPriority()) {
            isCover = true;
        }
        if (!isCover) {
            return;
        }
        String cmpId = AppUtils.isEmpty(campaign) ? "" : campaign.toString();
        typeStore.campaign = cmpId;
        String mdSource = AppUtils.isEmpty(mediaSource) ? "" : mediaSource.toString();
        typeStore.mediaSource = mdSource;
        typeStore.useType = useType;
        typeStore.channelUserType = afUserType;
        new StringBuilder("用户覆盖：").append(typeStore.channelUserType).append(", ").append(typeStore.channelUserType).toString();
        // Memory is updated first, then written asynchronously with apply(). An empty campaign or
        // media source is stored as "".
        AppUtils.getPreferences(typeStore.context).edit()
                .putString("Campaign", typeStore.campaign)
                .putString("mediaSource", typeStore.mediaSource)
                .putInt("UseType", typeStore.useType.getValue())
                .putInt("ChannelUseType", typeStore.channelUserType.getValue())
                .apply();
        // Same lock as AttributionTracker.addCallback, so registration cannot change the list
        // during this loop. Callbacks run on the thread that delivers conversion data.
        synchronized (lock) {
            for (UserTypeCallback callback : callbacks) {
                callback.onUserTypeChanged();
            }
        }
        String referrer = getParam(param, "referrer", null);
        String afAppId = getParam(param, "agency", null);
        String afSource = json.toString();
        String gaClientId = "";
        // Returns the afUserType just stored, because the field is no longer unknown.
        ChannelUserType channelType = typeStore.getChannelUserType();
        if (channelType == ChannelUserType.Type_NonFBUser || channelType == ChannelUserType.Type_FBUser) {
            // Example: campaign "xm_a", no adset but adset_name "S", no adgroup fields gives
            // "utm_source=fb&utm_medium=banner&utm_campaign=xm_a&ckey_channel=S&tkey_click_id=null".
            gaClientId = "utm_source=fb&utm_medium=banner&utm_campaign=" + getParam(param, "campaign", null)
                    + "&ckey_channel=" + getParam(param, "adset", "adset_name")
                    + "&tkey_click_id=" + getParam(param, "adgroup", "adgroup_name");
        } else if (channelType == ChannelUserType.Type_AdwordsUser
                || channelType == ChannelUserType.Type_NonAdwordsUser) {
            gaClientId = "utm_source=adwords&utm_medium=banner&utm_campaign="
                    + getParam(param, "campaign", null)
                    + "&ckey_channel=&tkey_click_id=";
            if (channelType == ChannelUserType.Type_AdwordsUser) {
                afAppId = "null";
            }
        } else if (channelType == ChannelUserType.Type_GAUser) {
            gaClientId = "utm_source=" + getParam(param, "pid", "media_source")
                    + "&utm_medium=banner&utm_campaign=" + getParam(param, "campaign", null)
                    + "&tkey_click_id=" + getParam(param, "transaction_id", null)
                    + "&ckey_channel=";
        } else {
            // Organic and Cap types carry only the source, which is often "utm_source=null"
            // because these types have no media source.
            gaClientId = "utm_source=" + getParam(param, "media_source", "pid");
        }
        // afSource is the full conversion payload as JSON. eventHandler must be an UploadWorker
        // for the cast below.
        AttributionEvent event = new AttributionEvent();
        event.afSource = afSource;
        event.afAppId = afAppId;
        event.gaClientId = gaClientId;
        event.referrer = referrer;
        ((UploadWorker) this.eventHandler).enqueue(event);
    }

    @Override
    public void onConversionDataFail(String af_message) {
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> param) {
        JSONObject afOpenPayload = toJson(param);
        new StringBuilder("AF打开回调：").append(afOpenPayload).toString();
    }

    @Override
    public void onAttributionFailure(String message) {
    }
}
