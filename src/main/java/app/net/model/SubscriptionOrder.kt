/*
 * Carries a subscription order as four strings, which Gson writes under the keys orderId, token,
 * productId and packageName. The fields are private with no getters, so serialization and the
 * overridden methods are the only readers. equals and hashCode both use all four fields in the
 * same order, so orders that are equal always hash alike.
 */
package app.net.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 订阅发起的订单
 */
class SubscriptionOrder(
    @SerializedName("orderId") private var orderId: String,
    @SerializedName("token") private var token: String,
    @SerializedName("productId") private var productId: String,
    @SerializedName("packageName") private var packageName: String,
) : Serializable {
    /**
     * Fold order is orderId, token, productId, packageName, and reordering it changes every hash
     * value.
     */
    override fun hashCode(): Int {
        var result = orderId.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + packageName.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubscriptionOrder) return false
        if (orderId != other.orderId) return false
        if (token != other.token) return false
        if (productId != other.productId) return false
        if (packageName != other.packageName) return false
        return true
    }

    override fun toString(): String {
        return "SubscriptionOrder(orderId=$orderId, token=$token, productId=$productId, packageName=$packageName)"
    }

}
