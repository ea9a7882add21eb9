package com.dordedex.snapcam

import android.app.Application
import app.config.SubscribeConfigLoader
import app.covertoast.ToastRecords
import app.crash.AppLifecycleMonitor
import app.crash.AppUtils
import app.crash.CrashHandler
import app.crash.record.RecordEvent
import app.crash.record.count.EventType
import app.crash.record.count.LoadRecordTask
import app.http.AttributionTracker
import app.http.ServiceBinding
import app.statistics.AdvertisingId
import app.statistics.ForegroundMonitor
import app.info.AppParams
import app.info.DeviceInfoLogger
import app.info.InstallRecorder
import app.info.ParamsHolder
import app.storage.StatsTracker
import app.subscribe.ActivityEndTracker
import app.subscribe.IgnoreStringAction
import app.subscribe.NoOpAction
import app.subscribe.SubChangeObserver
import app.subscribe.billing.AppSubscribeApi
import app.subscribe.billing.SubscriptionManager
import app.subscribe3.SubscribeUploader
import app.task.Priority
import app.task.TaskExecutor
import app.themestore.ThemeStoreHelper
import attribution.user.ConversionListener
import com.appsflyer.AppsFlyerLib
import stats.upload.BufferedUploadWorker
import stats.upload.BuilderUploadWorker
import stats.upload.EventUploader
import stats.upload.PlainUploadWorker

/**
 * Starts what the app needs before its first screen: crash handling, install records, statistics
 * and attribution, the remote config, the theme-store catalog, the billing core and the
 * foreground/background trackers.
 */
class DordedexApplication : Application() {

    /** Handed to ScreenShotHelper while the app is in the foreground (ActivityEndTracker). */
    val pageTracker = ToastRecords()

    override fun onCreate() {
        super.onCreate()
        AppUtils.application = this
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
        val info = packageManager.getPackageInfo(packageName, 0)
        ParamsHolder.params = AppParams(info.versionName ?: "", info.versionCode, getString(R.string.app_name), CHANNEL, 0, 0, 0)
        SubscribeUploader.baseUrl = serverBaseUrl
        InstallRecorder()
        DeviceInfoLogger()
        AppLifecycleMonitor.addListener(ActivityEndTracker(this))

        StatsTracker.startTime = System.currentTimeMillis()
        val tracker = AttributionTracker.getInstance()
        tracker.application = this
        tracker.context = this
        tracker.serverUrl = serverBaseUrl
        tracker.conversionListener = ConversionListener(this, AF_DEV_KEY)
        tracker.appConfig = StatsTracker.listener
        tracker.channelConfig = StatsTracker.listener
        tracker.addCallback(StatsTracker.listener)
        AdvertisingId.instance.context = this
        // read by every statistics event as its app token ("at") and channel ("ch")
        AdvertisingId.instance.packageName = packageName
        AdvertisingId.instance.versionCode = CHANNEL.toInt()
        // the statistics workers by protocol: 19 device, 45 attribution, 59, 104 (beans), 105
        tracker.installHandler = PlainUploadWorker()
        tracker.conversionHandler = tracker.conversionListener.eventHandler
        tracker.eventHandler = EventUploader(this)
        tracker.sessionHandler = BufferedUploadWorker()
        tracker.launchHandler = BuilderUploadWorker()
        for (worker in listOf(tracker.installHandler, tracker.conversionHandler, tracker.eventHandler, tracker.sessionHandler, tracker.launchHandler)) {
            worker.setResultListener(tracker.appConfig)
            worker.setFailureListener(tracker.channelConfig)
        }
        registerActivityLifecycleCallbacks(ForegroundMonitor().also { it.listener = ServiceBinding(tracker, this) }.lifecycleCallbacks)
        AppsFlyerLib.getInstance().start(this)

        SubscriptionManager.core = AppSubscribeApi(SubscriptionManager)
        SubscriptionManager.statusFlow.observeForever(SubChangeObserver)
        SubscribeConfigLoader.initConfig(CHANNEL)
        // the day's and total counts of each event type, from the database into RecordCounter's cache
        TaskExecutor.execute(Priority.HIGH) { EventType.values().forEach { LoadRecordTask<RecordEvent>(it.value).call() } }
        ThemeStoreHelper.requireThemeStoreData(NoOpAction, IgnoreStringAction)
    }

    companion object {
        /**
         * The one base URL of every server the app talks to (config, catalog, orders, statistics,
         * feedback, web pages). Set -Dsnapcam.server=... to point it elsewhere.
         */
        @JvmStatic
        var serverBaseUrl: String = System.getProperty("snapcam.server") ?: "http://127.0.0.1:8765/"

        /** The channel the config and attribution requests name. */
        const val CHANNEL = "200"

        private const val AF_DEV_KEY = "YOUR_AF_DEV_KEY"
    }
}
