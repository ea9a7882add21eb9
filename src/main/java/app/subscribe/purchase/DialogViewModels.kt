package app.subscribe.purchase

import androidx.fragment.app.FragmentManager
import app.subscribe.fragment.SubscribeFragment
import app.subscribe.fragment.SubscribeFragment2
import app.subscribe.fragment.SubscribeScreenFragment
import app.crash.AppUtils

class DialogViewModels(val fragmentManager: FragmentManager) {
    private val unitModel by AppUtils.lazyInit {
        SubscribeFragment2()
    }


    private val homeModel by AppUtils.lazyInit {
        SubscribeFragment()
    }


    private val tipModel by AppUtils.lazyInit {
        SubscribeScreenFragment()
    }


    fun getUnitModel() = unitModel

    fun getHomeModel() = homeModel

    fun getTipModel() = tipModel
}
