/*
 * Reduces a feedback request's outcome to one boolean for callback: transport failures are logged
 * locally and to UMCrash, and a received body is checked for a success marker.
 */
package app.feedback

import app.crash.Logger
import com.umeng.umcrash.UMCrash
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Response
import java.io.IOException

internal class FeedbackCallback(
    private val url: HttpUrl,
    private val callback: (Boolean) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.logChunked("feedback", StringBuilder("反馈请求失败：").append(e.message).toString())
        // Only url's host is logged, with the fixed code -1000 because no HTTP status exists on
        // this path.
        UMCrash.generateCustomLog(
            """
               errorUrl: ${url.host}
               errorCode: -1000
               errorMessage: ${e.message}
            """.trimIndent(),
            "HttpRequestException:" + "FEEDBACK"
        )
        callback.invoke(false)
    }

    override fun onResponse(call: Call, response: Response) {
        val result: String? = response.body?.string()
        if (result == null) {
            Logger.logChunked("feedback", "反馈失败，response为空")
            callback.invoke(false)
        } else if (result.contains("1")) {
            Logger.logChunked("feedback", "反馈成功")
            callback.invoke(true)
        } else {
            Logger.logChunked("feedback", "反馈失败")
            callback.invoke(false)
        }
    }
}
