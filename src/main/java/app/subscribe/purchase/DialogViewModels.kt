package app.subscribe.purchase

import androidx.fragment.app.FragmentManager
import app.subscribe.fragment.SubscribeFragment
import app.subscribe.fragment.SubscribeFragment2
import app.subscribe.fragment.SubscribeScreenFragment
import app.crash.AppUtils

class DialogViewModels(val supportFragmentManager: FragmentManager) {
    val unitFragment by AppUtils.lazyInit {
        SubscribeFragment2()
    }


    val homeFragment by AppUtils.lazyInit {
        SubscribeFragment()
    }


    val tipFragment by AppUtils.lazyInit {
        SubscribeScreenFragment()
    }
}
