/*
 * Singleton that carries app and device settings and hands out the advertising id, reading an id
 * cached in preferences or otherwise starting a background fetch.
 */
package app.statistics;

import android.content.Context;
import android.text.TextUtils;

/**
 * 广告id
 */
public class AdvertisingId {

    public static final AdvertisingId instance = new AdvertisingId();
    public Context context;
    public String adId;
    public String deviceModel;
    public String serverUrl;
    public String packageName;
    public String channel;
    public int versionCode;
    public String version;
    public String[] tags;

    public String appKey;

    public String sessionId;

    public String abType;


    /**
     * 公开取得广告id的方法
     */
    public String getAdId() {
        if (TextUtils.isEmpty(adId)) {//无缓存
            Context context = this.context;
            AdIdState idState = AdIdState.getInstance(context);
            idState.adId = PrefsStore.getInstance(idState.context).getPrefs().getString("google_ads_id", "UNABLE-TO-RETRIEVE");
            if (TextUtils.isEmpty(idState.adId)) {
                idState.adId = "UNABLE-TO-RETRIEVE";
            }
            String id = idState.adId;
            //    判断本地缓存
            boolean isIdGet = false;    //本地缓存的状态
            if (!TextUtils.isEmpty(idState.adId)) {
                if (!("UNABLE-TO-RETRIEVE".equals(idState.adId))) {
                    isIdGet = true;
                }
            }
            // When only the placeholder is stored, no id is returned yet: a fetch thread is
            // started unless one is already running, and since it writes to preferences, a later
            // call reads the real id.
            if (isIdGet) { //本地缓存了
                this.adId = id;
            } else if (!idState.fetching) { //未在获取
                // 开启获取线程
                idState.fetching = true;
                AdIdFetcher mGetAdIdThread = new AdIdFetcher(idState);
                mGetAdIdThread.start();
            }
        }
        // Null or empty until a cached id has been found; once set, later calls skip the
        // preference lookup.
        return this.adId;
    }

}
