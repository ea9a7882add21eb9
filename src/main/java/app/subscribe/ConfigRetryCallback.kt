/*
 * Takes config-loading results and retries failed requests. Attempts are counted in a shared
 * Ref.IntRef, so the limit holds across re-registrations.
 */
package app.subscribe

import app.config.SubscribeConfigLoader
import app.crash.Logger
import kotlin.jvm.internal.Ref

class ConfigRetryCallback(
  private val viewModel: SubscribeViewModel,
  private val retryCount: Ref.IntRef
) : SubscribeConfigLoader.ConfigListener {

  override fun onLocalConfigLoaded() {
    viewModel.userReady = true
  }

  override fun onResult(result: Boolean) {
    // With the count at 0, 1 or 2, a failure re-registers this callback and reloads; from 3 on,
    // the failure stands.
    if (!result && retryCount.element < 3) {
      SubscribeConfigLoader.listener = this
      SubscribeConfigLoader.initConfig("200")
      retryCount.element++
      if (Logger.enabled) Logger.log(
        "Subscribe_Config", "订阅配置请求，重试，次数：${retryCount.element}"
      )
    }
    viewModel.subscribed = result
  }
}
