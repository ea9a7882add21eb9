package app.subscribe3

import app.crash.Logger
import net.sydalor.ApiResponse
import net.sydalor.ErrorResult
import java.lang.reflect.Type
import java.net.UnknownHostException
import n.B
import n.d
import n.e

/**
 * Wraps every API return type whose name does not contain retrofit2.Call, so SubscribeApi methods
 * return ApiResponse directly.
 */
class ResponseCallAdapterFactory : e.a() {
    override fun a(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: B
    ): e<*, *>? {
        val typeStr = returnType.toString()
        // Matching is on the type's string form: a return type containing retrofit2.Call gets null
        // and this adapter never handles it.
        if (typeStr.contains("retrofit2.Call")) {
            return null
        }

        return ResponseCallAdapter(returnType)
    }

    class ResponseCallAdapter(private val type: Type) : e<Any, Any> {

        override fun a(): Type = type

        /**
         * Runs the request on the calling thread and never throws an Exception: failures come back
         * as ApiResponse with success = 0.
         */
        override fun b(call: d<Any>): Any? {
            return try {
                val response = call.execute()
                if (response.a()) {
                    response.b
                } else {
                    // 处理HTTP错误
                    call.T()
                    // The same two fields feed the log text and ErrorResult; ErrorResult takes the
                    // first as its code string.
                    val errorBodyStr = "HTTP错误码：${response.a.c}，错误信息：${response.a.d}"
                    if (Logger.debugEnabled) {
                        Logger.log("sub_upload", "error:${errorBodyStr}")
                    }
                    ApiResponse<Any>(
                        success = 0,
                        result = null,
                        errorResult = ErrorResult(response.a.c.toString(), "${response.a.d}")
                    )
                }
            } catch (e: UnknownHostException) {
                call.T()
                // A null message becomes the text "null" here, not an empty string.
                val errorMessage = "${e.message}"
                if (Logger.debugEnabled) {
                    Logger.log("sub_upload", "error:${errorMessage}")
                }
                // Thrown failures all share the code "request_exception", unlike the other branch.
                ApiResponse<Any>(
                    success = 0,
                    result = null,
                    errorResult = ErrorResult("request_exception", errorMessage)
                )
            } catch (e: Exception) {
                call.T()
                val errorMessage = "${e.message}"
                if (Logger.debugEnabled) {
                    Logger.log("sub_upload", "error:${errorMessage}")
                }
                ApiResponse<Any>(
                    success = 0,
                    result = null,
                    errorResult = ErrorResult("request_exception", errorMessage)
                )
            }
        }
    }
}
