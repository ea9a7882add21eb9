/*
 * Retrofit endpoints, relative to baseUrl, that post a BaseRequest as JSON: one submits a
 * subscription order, the other checks a subscription status and returns StatusInfo.
 */
package app.subscribe3

import app.net.model.BaseRequest
import app.net.model.SubscriptionOrder
import app.net.model.SubscriptionStatus
import net.sydalor.ApiResponse
import net.sydalor.StatusInfo
import retrofit2.http.Body
import retrofit2.http.POST

interface SubscribeApi {
    @POST("ISO1865003")
    fun submitSubscribe(@Body baseRequest: BaseRequest<SubscriptionOrder>): ApiResponse<Any>

    @POST("ISO1865004")
    fun checkSubscribe(@Body baseRequest: BaseRequest<SubscriptionStatus>): ApiResponse<StatusInfo>
}
