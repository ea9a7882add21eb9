/*
 * Wraps a subscription payload of any type together with the device header phead, which Gson
 * writes under the keys subscription and phead. Equality compares both fields. The hash folds both
 * fields with the 31 multiplier, and a null payload counts as 0.
 */
package app.net.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BaseRequest<T>(
    @SerializedName("subscription") private var subscription: T,
    @SerializedName("phead") private var phead: Devices
) : Serializable {
    override fun toString(): String {
        return "BaseRequest(subscription=$subscription, phead=$phead)"
    }

    override fun hashCode(): Int {
        var result = subscription?.hashCode() ?: 0
        result = 31 * result + phead.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseRequest<*>) return false
        if (subscription != other.subscription) return false
        if (phead != other.phead) return false
        return true
    }
}
