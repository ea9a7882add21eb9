/*
 * Collects a feedback message, checks its length and posts it to the app server as a form with
 * encrypted device details. FeedbackSubmitter handles the send icon: it validates the trimmed
 * text, builds the URL and form, and enqueues the call on OkHttp. The asynchronous result reaches
 * SubmitCallback through FeedbackCallback, and SubmitCallback passes it to the main thread as a
 * FeedbackResultAction. The view model is created lazily through ViewModelSupplier.
 */
package com.dordedex.snapcam.settings

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.dordedex.snapcam.DordedexApplication
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseActivity
import app.common.AppStorage
import app.feedback.FeedbackCallback
import app.feedback.FeedbackResultAction
import app.feedback.FeedbackViewModel
import app.crash.CountryUtils
import app.crash.AppUtils
import app.crash.Logger
import app.task.TaskExecutor
import kotlinx.android.synthetic.main.activity_feedback.*
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class FeedbackActivity : BaseActivity() {
    override val layoutId: Int? get() {
        return R.layout.activity_feedback
    }

    /**
     * Kotlin's default lazy mode is synchronized, so the supplier runs once, on first read.
     */
    private val viewModel: FeedbackViewModel by lazy(
        ViewModelSupplier()
    )

    /**
     * Click handler for the send icon; activity, together with SubmitCallback.submitter, lets a
     * holder of the callback reach back to the activity.
     */
    inner class FeedbackSubmitter : View.OnClickListener {
        val activity get() = this@FeedbackActivity

        override fun onClick(v: View?) {
            val content = et_content.text.trim().toString()
            // The text is trimmed first, so "  hello  " counts as 5 characters and fails the
            // length check with the too-short message; blank input gets the separate please-input
            // message.
            if (content.isEmpty()) {
                Toast.makeText(this@FeedbackActivity, R.string.tips_please_input, Toast.LENGTH_LONG).show()
                return
            }
            if (content.length < 10) {
                Toast.makeText(this@FeedbackActivity, R.string.tips_too_short, Toast.LENGTH_LONG).show()
                return
            }
            // Creates the view model on first use
            viewModel
            val callback = SubmitCallback()
            // A new client is built for every accepted tap, and each such tap sends its own
            // request.
            val client = OkHttpClient()
            Logger.log("feedback", "\u53d1\u9001\u53cd\u9988\uff1a$content")
            // toHttpUrl throws if the base is not a valid http or https URL; addPathSegment
            // replaces an empty trailing segment, so a base path of /api/ becomes
            // /api/userfeedback/interface/clientfeedbackdes.jsp.
            val url = DordedexApplication.serverBaseUrl.toHttpUrl().newBuilder()
                .addPathSegment("userfeedback")
                .addPathSegment("interface")
                .addPathSegment("clientfeedbackdes.jsp")
                .build()
            Logger.log("feedback", "url: $url")
            val formBuilder = FormBody.Builder()
            formBuilder.add("pid", 279.toString())
            // If encryption returns null, an empty string is sent instead, here and for devinfo.
            formBuilder.add("contact", AppUtils.encrypt("unknown", "YOUR_KEY") ?: "")
            formBuilder.add("detail", content)
            formBuilder.add("versionname", "1.3.0")
            formBuilder.add("versioncode", 8.toString())
            formBuilder.add("type", "1")
            val totalMemInfo = ActivityManager.MemoryInfo()
            (AppUtils.getApp().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getMemoryInfo(totalMemInfo)
            val freeMemInfo = ActivityManager.MemoryInfo()
            (AppUtils.getApp().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getMemoryInfo(freeMemInfo)
            // trimIndent strips the shared leading indent, leaving one key=value line per device
            // property.
            val deviceInfo = """
            Product=${Build.BRAND}
            PhoneModel=${Build.MODEL}
            ROM=${Build.MANUFACTURER}
            Board=${Build.BOARD}
            Device=${Build.DEVICE}
            Density=${AppUtils.getApp().resources.displayMetrics.density}
            PackageName=${AppStorage.packageName}
            AndroidVersion=${Build.VERSION.RELEASE}
            TotalMemSize=${Formatter.formatFileSize(AppUtils.getApp(), totalMemInfo.totalMem)}
            FreeMemSize=${Formatter.formatFileSize(AppUtils.getApp(), freeMemInfo.availMem)}
            Goid=${AppUtils.getDeviceIdentifier()}
            Country=${CountryUtils.getCountryCode()}
        """.trimIndent()
            Logger.log("feedback", "deviceInfo: $deviceInfo")
            formBuilder.add("devinfo", AppUtils.encrypt(deviceInfo, "YOUR_KEY") ?: "")
            formBuilder.add("module", "0")
            formBuilder.add("adatas", "")
            val body = formBuilder.build()
            Logger.log("feedback", "requestBody: $body")
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            Logger.log("OkHttp", "url:$url")
            // enqueue returns at once; the outcome arrives later on an OkHttp worker thread
            // through FeedbackCallback.
            client.newCall(request).enqueue(FeedbackCallback(url, callback))
        }

        // Receives the success flag and moves it to the main thread, so FeedbackResultAction runs
        // on the UI thread; submitter gives that action a path back to the submitter.
        inner class SubmitCallback : Function1<Boolean, Unit> {
            val submitter get() = this@FeedbackSubmitter

            override fun invoke(success: Boolean) {
                TaskExecutor.postOnMain(FeedbackResultAction(this, success))
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.applyImmersiveStatusBar(this)
        super.onCreate(savedInstanceState)
        val width = AppUtils.getStatusBarHeight(this)
        cl_root.setPadding(0, width, 0, 0)
        iv_back.setOnClickListener { finish() }
        iv_send.setOnClickListener(FeedbackSubmitter())
    }

    /**
     * A ViewModelProvider scoped to this activity returns the same FeedbackViewModel across
     * configuration changes.
     */
    private inner class ViewModelSupplier : () -> FeedbackViewModel {
        override fun invoke(): FeedbackViewModel {
            return ViewModelProvider(this@FeedbackActivity).get(
                FeedbackViewModel::class.java
            )
        }
    }
}
