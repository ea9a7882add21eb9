/*
 * A Gson model of an error whose code and message stay private and are shown only through
 * toString.
 */
package net.sydalor

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ErrorResult(
    @SerializedName("code")
    private var code: String,
    @SerializedName("message")
    private var message: String
) : Serializable {
    override fun toString(): String = "code:$code,message:$message"
}
