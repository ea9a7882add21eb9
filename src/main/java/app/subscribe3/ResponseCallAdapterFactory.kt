/*
 * Retrofit call-adapter factory that turns each API method not declared to return retrofit2.Call
 * into a blocking call. The adapter executes the request on the calling thread and returns the
 * Gson-parsed body on success. HTTP errors and thrown exceptions become an ApiResponse with
 * success 0 and an ErrorResult, so callers always get a value rather than an exception.
 */
package app.subscribe3

import app.crash.Logger
import net.sydalor.ApiResponse
import net.sydalor.ErrorResult
import java.lang.reflect.Type
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

class ResponseCallAdapterFactory : CallAdapter.Factory() {
    override fun get(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        val typeStr = returnType.toString()
        // Returning null leaves methods that return retrofit2.Call to Retrofit's default adapter.
        if (typeStr.contains("retrofit2.Call")) {
            return null
        }

        // The full return type, e.g. ApiResponse<StatusInfo>, also serves as the body type the
        // Gson converter parses into.
        return ResponseCallAdapter(returnType)
    }

    class ResponseCallAdapter(private val type: Type) : CallAdapter<Any, Any> {

        override fun responseType(): Type = type

        override fun adapt(call: Call<Any>): Any? {
            return try {
                // Blocks the caller until the response arrives or a timeout throws.
                val response = call.execute()
                if (response.isSuccessful) {
                    response.body()
                } else {
                    // 处理HTTP错误
                    call.cancel()
                    // Example: a 404 with message "Not Found" yields ErrorResult code "404" and
                    // message "Not Found".
                    val errorBodyStr = "HTTP错误码：${response.code()}，错误信息：${response.message()}"
                    if (Logger.debugEnabled) {
                        Logger.log("sub_upload", "error:${errorBodyStr}")
                    }
                    // Built as ApiResponse<Any?> whatever data type the method declares, so
                    // callers should check success before reading data.
                    ApiResponse<Any?>(
                        success = 0,
                        data = null,
                        errorResult = ErrorResult(response.code().toString(), "${response.message()}")
                    )
                }
            } catch (e: UnknownHostException) {
                call.cancel()
                val errorMessage = "${e.message}"
                if (Logger.debugEnabled) {
                    Logger.log("sub_upload", "error:${errorMessage}")
                }
                // Unknown hosts and other exceptions both give code "request_exception" with the
                // message; a null message becomes the text "null".
                ApiResponse<Any?>(
                    success = 0,
                    data = null,
                    errorResult = ErrorResult("request_exception", errorMessage)
                )
            } catch (e: Exception) {
                call.cancel()
                val errorMessage = "${e.message}"
                if (Logger.debugEnabled) {
                    Logger.log("sub_upload", "error:${errorMessage}")
                }
                ApiResponse<Any?>(
                    success = 0,
                    data = null,
                    errorResult = ErrorResult("request_exception", errorMessage)
                )
            }
        }
    }
}
