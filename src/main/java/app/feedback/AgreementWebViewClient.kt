/*
 * Reports page-load errors in this WebView to UMCrash, logging the failing URL, error code and
 * description under the tag HttpRequestException:AGREEMENT after the default handling has run.
 */
package app.feedback

import android.webkit.WebView
import android.webkit.WebViewClient
import com.umeng.umcrash.UMCrash

class AgreementWebViewClient : WebViewClient() {
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        UMCrash.generateCustomLog(
            """
               errorUrl: $failingUrl
               errorCode: $errorCode
               errorMessage: $description
            """.trimIndent(),
            "HttpRequestException:" + "AGREEMENT"
        )
    }
}
