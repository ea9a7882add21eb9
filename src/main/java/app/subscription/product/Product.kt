/*
 * Models a subscription product: its sku, a Price set through setPrice, and purchase details
 * copied in by bindPurchase. Price turns a raw price string, a micros amount and a period code
 * into a currency symbol, a two-decimal amount and a per-day price. The last letter of the period
 * code (D, W, M or Y) selects the Period, and any other letter throws.
 */
package app.subscription.product

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.util.Locale
import java.util.regex.Pattern

/**
 * Product表示待开通的产品或者是已经开通的产品。
 * 设置sku及价格，开通后绑定购买记录及订单等信息。
 */
class Product(val sku: String) {
    var skuDetails: SkuDetails? = null
    var purchase: Purchase? = null

    //一下为购买情况统计
    var price: Price? = null
    var queried = false
    var purchased = false
    //后续获取的
    var orderId: String? = null
    var token: String? = null

    /**
     * Builds the Price with a fixed currency code and returns this so calls can chain right after
     * construction, as SubscriptionManager does.
     */
    fun setPrice(priceRawStr: String, priceMicros: Float, pricePeriod: String, queried: Boolean, purchased: Boolean): Product {
        price = Price(
                priceRawStr, priceMicros.toLong(), "HKD",
                pricePeriod
        )
        this.queried = queried
        return this
    }

    /**
     * Stores the order id and token that VerifyingCallback later reads with !!, and marks the
     * product purchased.
     */
    fun bindPurchase(purchase: Purchase) {
        this.purchase = purchase

        this.orderId = purchase.orderId
        val purchasedTime = purchase.purchaseTime
        this.token = purchase.purchaseToken
        purchase.isAcknowledged

        this.purchased = true
    }

    override fun toString(): String {
        return "商品信息[商品id：${sku}, 价格：${price}，是否已经购买：$purchased，是否已经查询服务器：${queried}]"
    }

    class Price(priceRawStr: String, priceMicros: Long, priceCountry: String, productPeriod: String) {
        val original = priceRawStr
        val period: Period
        /**
         * Converts micros to units, so 4990000 becomes 4.99.
         */
        val amount = (priceMicros / 1000000f).roundTo(2)
        val currency: String

        /**
         * 每天价格
         */
        val dailyPrice: Float

        init {
            //region 使用现实的货币符号替代
            val trim = Regex("\\s").replace(priceRawStr, "")
            val matcher = Pattern.compile("[^(a-zA-Z0-9.,，)]").matcher(trim)
            // The first character that is not a letter, digit, parenthesis, dot or comma becomes
            // the symbol, so "€4,99" gives "€"; if none is found, "$" is used.
            currency = if (matcher.find()) matcher.group() else "$"
            //endregion

            //region 商品计价类型
            when (productPeriod.last()) {
                'D' -> period = Period.Day
                'M' -> period = Period.Month
                'W' -> period = Period.Week
                'Y' -> period = Period.Year
                else -> throw Exception("error")
            }
            //endregion

            //region 相同的计价周期之间，无需换算式。
            val pies = FloatArray(4)
            // Each period puts the amount in its own pies slot (year, month, week, day) and
            // computes a per-day figure, so a Week price of 7.00 gives 1.0.
            val original: Float
            when (period) {
                Period.Day -> { pies[3] = amount; original = amount }
                Period.Week -> { pies[2] = amount; original = (amount / 7).roundTo(2) }
                Period.Month -> { pies[1] = amount; original = (amount / 30).roundTo(2) }
                Period.Year -> { pies[0] = amount; original = (amount / 365).roundTo(2) }
            }
            //endregion

            //region 不同计价周期的换算
            if (pies[0] == 0f) { pies[0] = (amount * 365).roundTo(2) }
            if (pies[1] == 0f) { pies[1] = (amount * 30).roundTo(2) }
            if (pies[2] == 0f) { pies[2] = (amount * 7).roundTo(2) }
            // The day slot ends as that per-day figure, so a Year price of 36.50 yields a
            // dailyPrice of 0.1.
            if (pies[3] == 0f) { pies[3] = original }
            val yearly = pies[0]
            val monthly = pies[1]
            val weekly = pies[2]
            dailyPrice = pies[3]
            //endregion
        }

        /**
         * Locale.ENGLISH keeps "." as the decimal separator so toFloat can parse the formatted
         * text; 0.16438 becomes 0.16.
         */
        private fun Float.roundTo(n: Int): Float {
            return java.lang.String.format(Locale.ENGLISH, "%.${n}f", this).toFloat()
        }

        override fun toString(): String {
            return "价格$original[周期：${period}，货币：${currency}，每日价格：${dailyPrice}]"
        }
    }

    enum class Period {
        Day, Week, Month, Year;

        companion object
    }

}
