/*
 * Reports page-load errors in this WebView to UMCrash with the failing URL, error code and
 * description, tagged HttpRequestException:POLICY, after the base handling has run.
 */
package app.feedback

import android.webkit.WebView
import android.webkit.WebViewClient
import com.umeng.umcrash.UMCrash

class PolicyWebViewClient : WebViewClient() {
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        UMCrash.generateCustomLog(
            """
               errorUrl: $failingUrl
               errorCode: $errorCode
               errorMessage: $description
            """.trimIndent(),
            "HttpRequestException:" + "POLICY"
        )
    }
}
