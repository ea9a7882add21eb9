/*
 * Shows a cancellable loading dialog whose Lottie animation plays while the dialog is shown and
 * stops when it is dismissed. A back press runs the given callback first and then the normal
 * dialog handling.
 */
package app.ui.loading

import android.content.Context
import android.os.Bundle
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R
import app.base.BaseDialog

/**
 * Loading弹窗
 *
 * @param context 上下文
 * @param backPressCallBack 返回键回调
 */
class LoadingDialog(context: Context, private val backPressCallBack: () -> Unit) :
    BaseDialog(context, R.style.LoadingDialog) {

    init {
        setContentView(R.layout.dialog_loading)
    }

    override fun onBackPressed() {
        backPressCallBack.invoke()
        // Because the callback runs before super, it runs while the dialog is still showing.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        // Outside taps do not close it. Since the dialog is cancelable, the back key is how a user
        // can cancel it.
        setCanceledOnTouchOutside(false)
        setOnDismissListener {
            (findViewById<View>(R.id.lav_loading) as LottieAnimationView).cancelAnimation()
        }
        setOnShowListener {
            (findViewById<View>(R.id.lav_loading) as LottieAnimationView).playAnimation()
        }
    }
}
