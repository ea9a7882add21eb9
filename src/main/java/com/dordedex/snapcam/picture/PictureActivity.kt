package com.dordedex.snapcam.picture

import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity

/**
 * Layout-only screen; the type argument ViewModel means no specific view model, and none is made.
 */
class PictureActivity : BaseViewModelActivity<ViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override val layoutId: Int
        get() = R.layout.activity_picture
}
