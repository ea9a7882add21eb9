/*
 * Asks Google Play services for the advertising id on its own thread. On any failure it uses the
 * "UNABLE-TO-RETRIEVE" placeholder. It stores the result in the shared AdIdState and in
 * preferences, then clears the fetching flag so another fetch may start.
 */
package app.statistics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * 广告id获取线程.用来取广告id
 */
public class AdIdFetcher extends Thread {
    public final AdIdState state;

    public AdIdFetcher(AdIdState state) {
        super();
        this.state = state;
    }

    @Override
    public void run() {
        super.run();
        System.currentTimeMillis();

        AdvertisingIdClient.Info api;
        try {
            api = AdvertisingIdClient.getAdvertisingIdInfo(state.context);
        } catch (Throwable e) {
            api = null;
        }
        if (api != null) {
            state.adId = api.getId();
        } else {
            state.adId = "UNABLE-TO-RETRIEVE";
        }

        state.adId = state.adId;
        PrefsStore.getInstance(state.context).putString("google_ads_id", state.adId);
        System.currentTimeMillis();
        // Cleared last, after the id is saved, so a caller that sees false can read the stored
        // value.
        state.fetching = false;
    }
}
