package app.subscribe3

import app.net.model.BaseRequest
import app.net.model.SubscriptionOrder
import app.net.model.SubscriptionStatus
import net.sydalor.ApiResponse
import net.sydalor.StatusInfo

interface SubscribeApi {
    /**
     * Both methods block the caller, and failures come back as success = 0 instead of being
     * thrown.
     */
    @n.H.o("ISO1865003")
    fun submitSubscribe(@n.H.a baseRequest: BaseRequest<SubscriptionOrder>): ApiResponse<Any>

    @n.H.o("ISO1865004")
    fun checkSubscribe(@n.H.a baseRequest: BaseRequest<SubscriptionStatus>): ApiResponse<StatusInfo>
}
