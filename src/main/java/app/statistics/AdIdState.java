/*
 * Process-wide holder for the advertising id and a fetching flag, shared by AdvertisingId and the
 * AdIdFetcher thread; the volatile fields let callers see the fetch thread's writes.
 */
package app.statistics;

import android.content.Context;

/**
 * 广告id同步状态
 */
public class AdIdState {

    //单例
    public static AdIdState instance;
    public Context context;
    public volatile boolean fetching = false;      //线程的状态。true表示正在取广告id，其他表示未在运行
    public volatile String adId = null;        //广告id

    public AdIdState(Context context) {
        this.context = context;
    }

    public static synchronized AdIdState getInstance(Context context) {
        if (instance == null) {
            instance = new AdIdState(context);
        }
        return instance;
    }
}
