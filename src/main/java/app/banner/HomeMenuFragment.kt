/*
 * Home menu screen with a back button and three feature entries. onViewCreated registers the
 * fragment itself as click listener on all four views through AppUtils.setClickListener. onClick
 * recognises the tapped view by looking it up again by id, then either goes back or sets the
 * activity's function type, asks the activity to request that feature's permissions and logs a
 * click event. The feature branches cast activity to HomeActivity, so the fragment must be hosted
 * there.
 */
package app.banner

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseFragment
import app.statistics2.StatisticsBean
import com.dordedex.snapcam.R
import com.dordedex.snapcam.home.HomeActivity
import app.crash.AppUtils

class HomeMenuFragment : BaseFragment(),View.OnClickListener{

    /**
     * Adds nothing beyond the base teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Layout id supplied to BaseFragment for inflation.
     */
    override fun getLayoutId(): Int = R.layout.home_main_fragement

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mBackImageView = requireView().findViewById<ImageView>(R.id.iv_back)
        AppUtils.setClickListener(mBackImageView,this)

        val mCamLinearLayout = requireView().findViewById<LinearLayout>(R.id.lin_cam)
        AppUtils.setClickListener(mCamLinearLayout,this)

        val mCartoonLinearLayout = requireView().findViewById<LinearLayout>(R.id.lin_cartoon)
        AppUtils.setClickListener(mCartoonLinearLayout,this)

        val mD3dLinearLayout = requireView().findViewById<LinearLayout>(R.id.lin_d3d)
        AppUtils.setClickListener(mD3dLinearLayout,this)

    }

    override fun onClick(view: View) {
        // If the fragment's view is already gone, each lookup yields null and no branch matches.
        if (view == this.view?.findViewById<ImageView>(R.id.iv_back)){
            this.activity?.onBackPressed()
        }
        else if (view == this.view?.findViewById<LinearLayout>(R.id.lin_cam)){
            (activity as HomeActivity).setFunType(BannerType.Cam)
            (activity as HomeActivity).delegatePermissionRequest(arrayOf(Manifest.permission.CAMERA
                ,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            AppUtils.logEvent(StatisticsBean("c000_hp_cam"))
            
        }
        else if (view == this.view?.findViewById<LinearLayout>(R.id.lin_cartoon)){
            (activity as HomeActivity).setFunType(BannerType.Cartoon)
            (activity as HomeActivity).delegatePermissionRequest(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            AppUtils.logEvent(StatisticsBean("c000_hp_edit"))
            
        }
        else if (view == this.view?.findViewById<LinearLayout>(R.id.lin_d3d)){
            (activity as HomeActivity).setFunType(BannerType.D3D)
            (activity as HomeActivity).delegatePermissionRequest(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            AppUtils.logEvent(StatisticsBean("c000_hp_sticker_cli"))
        }
    }

    
}
