/*
 * Offers two fixed SKUs, the try SKU first and the no-try SKU second. It turns each inherited
 * products emission into a selected product, which defaults to the try product.
 */
package app.subscribe.plan

import androidx.lifecycle.MediatorLiveData
import app.common.EnterTracker.EnterType
import app.subscribe.model.EffectCategory
import app.subscribe.model.MediaResource
import app.subscribe.model.SubscribePlan
import app.subscription.product.Product

class NormalPlan : SubscribeViewModel() {

    override fun getSkuIds(): List<String> {
        // The order matters: selectedProduct reads index 0 as the try SKU and index 1 as the
        // no-try SKU.
        return arrayListOf("com.month.try", "com.month.notry")
    }

    override fun getPageType(): SubscribePlan {
        return SubscribePlan.Normal
    }

    /** 轮播的分类、每个分类的视频/动画与停留时长，由页面按分类填入 */
    class MediaRepository {
        val categories = ArrayList<EffectCategory>()
        val mediaList = ArrayList<MediaResource?>()
        val delayList = ArrayList<Long>()
    }

    val mediaRepository: MediaRepository? = MediaRepository()

    /** 试用（第一个SKU）与不试用（第二个SKU）的商品 */
    var checkedProduct: Product? = null
    var uncheckedProduct: Product? = null

    /** 当前选中的商品：商品加载后默认选中试用商品 */
    val selectedProduct = MediatorLiveData<Product>().apply {
        // Runs on every products emission. A null list sets both products, and the selection, to
        // null.
        addSource(products) { list ->
            checkedProduct = list?.firstOrNull { it.sku == getSkuIds()[0] }
            uncheckedProduct = list?.firstOrNull { it.sku == getSkuIds()[1] }
            // If no product has the try SKU, the selection becomes null even when the no-try
            // product was found.
            value = checkedProduct
        }
    }

    fun getPricesAndSelect(enterType: EnterType, resourceID: String) {
        // Only delegates to the loader. The selection is made by selectedProduct's source, not
        // here.
        loadProductsSilently(enterType, resourceID)
    }
}
