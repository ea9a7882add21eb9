/*
 * Central hub for attribution and statistics reporting, shared as one lazily created instance
 * whose public handler, listener, context and application fields are filled in from outside before
 * use. The user-type getters read through the UserTypeStore singleton and reload a field from the
 * "af_use_info" preferences while it still holds its empty or unknown value. newEventBuilder hands
 * the shared result and failure listeners to each new builder. setAbType records the AB type on
 * AdvertisingId and then calls sendLaunchEvent, which queues a DeviceEvent on installHandler, one
 * second late on first boot.
 */
package app.http;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.statistics.AdvertisingId;
import app.statistics.PrefsStore;
import attribution.user.ChannelUserType;
import attribution.user.ConversionListener;
import attribution.user.UseType;
import attribution.user.UserTypeCallback;
import attribution.user.UserTypeStore;
import app.crash.AppUtils;
import stats.event.DeviceEvent;
import stats.listener.FailureListener;
import stats.listener.ResultListener;
import stats.listener.UploadController;
import stats.upload.UploadWorker;

public class AttributionTracker {
    public static AttributionTracker instance;
    public UploadController launchHandler;
    public UploadController conversionHandler;
    public UploadController sessionHandler;
    public UploadController installHandler;
    public UploadController eventHandler;
    public FailureListener channelConfig;
    public ResultListener appConfig;
    public Application application;
    public ConversionListener conversionListener;
    public Context context;
    public Handler handler = new Handler();
    /** While off, ForegroundMonitor neither resumes the workers nor purges sent rows. */
    public boolean reportSwitch = true;
    /**
     * Base URL of the statistics server (the Application sets it); each protocol posts to
     * serverUrl + "stats/" + protocol.
     */
    public String serverUrl = "";

    /**
     * Created on the first call; every later call returns that same object with whatever fields
     * were assigned to it.
     */
    public static AttributionTracker getInstance() {
        if (instance == null) {
            instance = new AttributionTracker();
        }
        return instance;
    }

    /**
     * Each builder gets its own uploaders, but all of them share appConfig as result listener and
     * channelConfig as failure listener, so those fields must be assigned before this is called or
     * the builders carry null listeners.
     */
    public EventBuilder newEventBuilder() {
        EventBuilder builder = new EventBuilder(this.context);
        builder.sender.resultListener = appConfig;
        builder.config.resultListener = appConfig;
        builder.config.failureListener = builder.sender.failureListener = channelConfig;
        return builder;
    }

    /**
     * Reloads from preferences only while the cached campaign is null or empty; a conversion with
     * no campaign stores "", so the reload also yields "" and the method returns "". Needs
     * application to be set.
     */
    public String getCampaign() {
        UserTypeStore store = UserTypeStore.getInstance(application.getApplicationContext());
        if (TextUtils.isEmpty(store.campaign)) {
            store.campaign = store.context.getSharedPreferences("af_use_info", Context.MODE_MULTI_PROCESS)
                    .getString("Campaign", null);
        }
        return store.campaign;
    }

    public ChannelUserType getChannelUserType() {
        return UserTypeStore.getInstance(application.getApplicationContext()).getChannelUserType();
    }

    public UseType getUseType() {
        UserTypeStore store = UserTypeStore.getInstance(application.getApplicationContext());
        // A missing "UseType" key reads as -100, which matches no constant and maps back to
        // Type_Unknow, so the reload repeats on each call until a value has been written.
        if (store.useType == UseType.Type_Unknow) {
            store.useType = UseType.fromValue(store.context.getSharedPreferences("af_use_info", Context.MODE_MULTI_PROCESS)
                    .getInt("UseType", -100));
        }
        return store.useType;
    }

    /**
     * The callback is dropped silently unless a conversion listener exists and
     * AppUtils.isAvailable(context) holds. Adding under listener.lock, the lock held while
     * callbacks are notified, keeps the add from overlapping that loop; a callback already present
     * is not added twice.
     */
    public void addCallback(UserTypeCallback callback) {
        if (conversionListener != null && AppUtils.isAvailable(context)) {
            ConversionListener listener = conversionListener;
            synchronized (listener.lock) {
                if (!listener.callbacks.contains(callback)) {
                    listener.callbacks.add(callback);
                }
            }
        }
    }

    public void setAbType(String type) {
        AdvertisingId advertisingId = AdvertisingId.instance;
        // An empty type, or an AdvertisingId without a context, leaves the stored "ab_type"
        // unchanged, yet the launch event below is still sent. AdvertisingId.instance must already
        // exist.
        if (!TextUtils.isEmpty(type)) {
            Context idContext = advertisingId.context;
            if (idContext != null) {
                advertisingId.abType = type;
                PrefsStore.getInstance(idContext).putString("ab_type", advertisingId.abType);
            }
        }
        sendLaunchEvent();
    }

    public final void sendLaunchEvent() {
        // A missing flag counts as first boot. The flag is cleared right away, before the delayed
        // enqueue runs, so a second call within that second takes the immediate branch.
        // installHandler must be an UploadWorker, or the cast throws ClassCastException.
        if (PrefsStore.getInstance(context).getBoolean("is_first_boot", true)) {
            // 延迟上报
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceEvent event = new DeviceEvent();
                    ((UploadWorker) installHandler).enqueue(event);
                }
            }, 1000);
            PrefsStore.getInstance(context).getPrefs().edit().putBoolean("is_first_boot", false).apply();
        } else {
            DeviceEvent event = new DeviceEvent();
            ((UploadWorker) installHandler).enqueue(event);
        }
    }
}
