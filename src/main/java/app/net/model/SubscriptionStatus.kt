/*
 * Carries a subscription status notice as token, productId and packageName, which Gson writes
 * under keys of the same names. The fields are private with no getters. equals compares all three
 * fields, and hashCode folds them in the same order, so equal notices always share a hash.
 */
package app.net.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 订阅状态通知
 */
class SubscriptionStatus(
    @SerializedName("token")
    private var token: String,
    @SerializedName("productId")
    private var productId: String,
    @SerializedName("packageName")
    private var packageName: String,
) : Serializable {

    override fun toString(): String {
        return "SubscriptionStatus(token=$token, productId=$productId, packageName=$packageName)"
    }

    /**
     * Each step multiplies by 31 before adding the next field's hash.
     */
    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + packageName.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubscriptionStatus) return false
        if (token != other.token) return false
        if (productId != other.productId) return false
        if (packageName != other.packageName) return false
        return true
    }
}
