/*
 * Handles one press of the subscribe button. If the fragment's viewModel already has a selected
 * product, it starts the purchase with it; otherwise it asks for the products to be loaded first.
 */
package app.subscribe.fragment

/**
 * 订阅按钮：有选中的商品时发起订阅，否则先加载商品
 */
class SubscribeClickHandler(private val fragment: SubscribeFragment2) : () -> Unit {
    override fun invoke() {
        val plan = fragment.viewModel
        val product = plan.selectedProduct.value
        if (product != null) {
            plan.startSubscribe(fragment.requireActivity(), fragment.enterType, product, fragment.enterResourceId)
        } else {
            plan.loadProducts(fragment.requireActivity(), fragment.enterType, fragment.enterResourceId)
        }
    }
}
