package kotlinx.android.synthetic.main.activity_agreement

import android.app.Activity
import android.webkit.WebView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dordedex.snapcam.R

// Views of layout activity_agreement, as the removed synthetic-views compiler plugin offered them
val Activity.cl_root: ConstraintLayout get() = findViewById(R.id.cl_root)
val Activity.web_view: WebView get() = findViewById(R.id.web_view)
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
