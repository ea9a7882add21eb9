package app.subscribe.purchase

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import app.base.BaseDialog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dordedex.snapcam.R

class SubTipsDialog(activity: Activity) : BaseDialog(activity,
    R.style.SubTipsDialog), View.OnClickListener{
    init {
        setContentView(R.layout.dialog_sub_tips)
    }

    override fun onClick(v: View?) {

    }

    override fun cancel() {
        super.cancel()
        findViewById<LottieAnimationView>(R.id.lottie_view)?.cancelAnimation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lp = window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.MATCH_PARENT
        window?.setBackgroundDrawableResource(R.mipmap.sub_tips_bg)
        window?.attributes = lp

        findViewById<LottieAnimationView>(R.id.lottie_view)?.apply {
            visibility = View.VISIBLE
            imageAssetsFolder = "sub_tips/images"
            setAnimation("sub_tips/sub_tips.json")
            repeatCount = LottieDrawable.INFINITE
            playAnimation()
        }
        findViewById<ImageView>(R.id.lottie_view)?.postDelayed({
            cancel()
        }, 3000)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    override fun show() {
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        super.show()
        // 不可获取焦点时显示，再设置沉浸式并恢复焦点
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}
