/*
 * Sends an HTTP failure to Umeng crash reporting as a custom log of URL, code and message,
 * labelled with the error type.
 */
package app.http.log

import com.umeng.umcrash.UMCrash

class HttpErrorReporter {

    companion object {
        fun reportError(
            url:String,
            errorMessage: String?,
            errorCode: Int,
            errorType: String?
        ) {
            // 1. 构造自定义日志内容
            val customLog = """
               errorUrl: $url
               errorCode: $errorCode
               errorMessage: $errorMessage
            """.trimIndent()
            UMCrash.generateCustomLog(customLog, "HttpRequestException:$errorType")
        }
    }
}
