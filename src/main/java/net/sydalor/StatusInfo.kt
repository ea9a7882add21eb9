/*
 * A Gson model of a status and its day count; both default to 0 when the reply omits them, and
 * only status is readable from outside.
 */
package net.sydalor

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class StatusInfo : Serializable {

    @SerializedName("status")
    var status: Int = 0
        private set

    @SerializedName("statusDays")
    private var statusDays: Int = 0

    override fun toString(): String {
        return "status:$status,statusDays:$statusDays"
    }

}
