package com.dordedex.snapcam

import android.content.Intent
import android.os.Bundle
import app.config.SubscribeConfigLoader
import app.subscribe.ConfigRetryCallback
import app.subscribe.SplashCountDownTimer
import app.subscribe.SubscribeCallbacks
import app.subscribe.SubscribeViewModel
import app.subscribe.billing.SubscriptionManager
import com.dordedex.snapcam.base.BaseViewModelActivity
import com.dordedex.snapcam.home.HomeActivity
import kotlin.jvm.internal.Ref

/**
 * The launcher: waits (SplashCountDownTimer) for the config, the purchase query and the user type,
 * then opens home for a subscriber or the subscribe page the config picks; home follows once that
 * page is closed.
 */
class SplashActivity : BaseViewModelActivity<SubscribeViewModel>() {

    override val layoutId: Int? get() = R.layout.activity_splash

    private var timer: SplashCountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The config loads again with this screen listening (the application's load may have
        // reported before it); a failed fetch is retried.
        SubscribeConfigLoader.listener = ConfigRetryCallback(viewModel, Ref.IntRef())
        SubscribeConfigLoader.initConfig(DordedexApplication.CHANNEL)
        SubscriptionManager.queryPurchases(SubscribeCallbacks(viewModel))
        timer = SplashCountDownTimer(this, 8000L, 200L).also { it.start() }
    }

    override fun onRestart() {
        super.onRestart()
        // Back here from the subscribe page the timer opened
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
