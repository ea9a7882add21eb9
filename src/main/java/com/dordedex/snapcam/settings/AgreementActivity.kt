/*
 * Shows the service agreement page from the app server in a full-screen WebView with JavaScript
 * and DOM storage on, and closes when the back icon is tapped.
 */
package com.dordedex.snapcam.settings

import android.os.Bundle
import android.view.View
import com.dordedex.snapcam.DordedexApplication
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseActivity
import app.feedback.AgreementWebViewClient
import app.crash.Logger
import app.crash.AppUtils
import kotlinx.android.synthetic.main.activity_agreement.*

class AgreementActivity : BaseActivity(), View.OnClickListener {
    override val layoutId: Int? get() {
        return R.layout.activity_agreement
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.applyImmersiveStatusBar(this)
        super.onCreate(savedInstanceState)
        val width = AppUtils.getStatusBarHeight(this)
        // The top padding equals the status bar height from AppUtils, so the layout starts below
        // the bar.
        cl_root.setPadding(0, width, 0, 0)
        web_view.settings.setJavaScriptEnabled(true)
        web_view.settings.setDomStorageEnabled(true)
        web_view.webViewClient = AgreementWebViewClient()
        web_view.setVerticalScrollBarEnabled(false);
        web_view.setHorizontalScrollBarEnabled(false)
        // Plain concatenation expects serverBaseUrl to end with a slash; without one, its last
        // segment would run into the page path.
        val url = DordedexApplication.serverBaseUrl + "App_Android/service.html"
        web_view.loadUrl(url)
        Logger.log("OkHttp", "url:$url")
        iv_back.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            iv_back -> {
                finish()
            }
        }
    }
}
