package app.subscribe.purchase

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.base.BaseDialog
import app.crash.Logger
import com.dordedex.snapcam.R
import com.dordedex.snapcam.unlock.subscribe.ui.widget.HighLightButton

class AccountRetentionDialog(val activity: Activity) : BaseDialog(activity, R.style.AccountRetentionDialog),
    View.OnClickListener {

    init {
        setContentView(R.layout.dialog_account_retention)
    }

    override fun onClick(v: View?) {
        if (v == findViewById<ImageView>(R.id.iv_close)) {
            cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val saveBtn = findViewById<HighLightButton>(R.id.account_save_btn)!!
        val saveBtnText = activity.getString(R.string.dialog_account_save_btn)
        saveBtn.bind(saveBtnText) {
            val activity = this@AccountRetentionDialog.activity
            Logger.logChunked(
                "sub_upload",
                "跳转到GP订阅设置界面"
            )
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
            intent.data = uri
            if (intent.resolveActivity(activity.packageManager) != null)
                activity.startActivityForResult(intent, 274)

            cancel()
        }

        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener(this)

    }
}
