/*
 * A Gson model of a server reply with a success code, a data payload and an error result; equals
 * and hashCode use those three fields.
 */
package net.sydalor

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ApiResponse<T>(
    success: Int?,
    data: T,
    errorResult: ErrorResult?
) : Serializable {
    @SerializedName("success")
    var success: Int? = success
        private set

    // The constructor leaves this null; Gson fills it on deserialization
    @SerializedName("data")
    val data: T? = null

    @SerializedName("errorResult")
    private var errorResult: ErrorResult? = errorResult

    override fun toString(): String = "data:$data,success:$success,errorResult:$errorResult"

    /**
     * ErrorResult defines no equals, so errorResult compares by reference, and two separately
     * parsed replies are equal only if both errors are null.
     */
    override fun equals(other: Any?): Boolean = if (this === other) {
        true
    } else {
        other is ApiResponse<*> &&
                success == other.success &&
                data == other.data &&
                errorResult == other.errorResult
    }

    /**
     * Example: success=1 with null data and null error gives 31*(31*1+0)+0 = 961.
     */
    override fun hashCode(): Int {
        var result = success?.hashCode() ?: 0
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (errorResult?.hashCode() ?: 0)
        return result
    }
}
