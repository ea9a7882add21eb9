/*
 * Holds the device and app description that BaseRequest sends as phead, with each field mapped by
 * Gson to a JSON key of the same name. The fields are private and have no getters, so outside this
 * class they are reached only through serialization, toString, equals and hashCode. Those methods
 * use all eleven fields in declaration order.
 */
package app.net.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Devices(
    @SerializedName("pkgname") private var pkgname: String,
    @SerializedName("country") private var country: String,
    @SerializedName("sid") private var sid: String,
    @SerializedName("aid") private var aid: String,
    @SerializedName("hasmarket") private var hasmarket: Int,
    @SerializedName("lang") private var lang: String,
    @SerializedName("resolution") private var resolution: String,
    @SerializedName("sbuy") private var sbuy: Int,
    @SerializedName("platform") private var platform: String,
    @SerializedName("vcode") private var vcode: String,
    @SerializedName("vname") private var vname: String
) : Serializable {
    override fun toString(): String {
        return "Devices(pkgname=$pkgname, country=$country, sid=$sid, aid=$aid, hasmarket=$hasmarket, lang=$lang, resolution=$resolution, sbuy=$sbuy, platform=$platform, vcode=$vcode, vname=$vname)"
    }

    /**
     * The running value is multiplied by 31 before each field's hash is added, and the Int fields
     * hasmarket and sbuy are added as their own value. For example, if pkgname hashes to 1 and
     * country hashes to 2, the value after two steps is 31*1+2 = 33.
     */
    override fun hashCode(): Int {
        var result = pkgname.hashCode()
        result = 31 * result + country.hashCode()
        result = 31 * result + sid.hashCode()
        result = 31 * result + aid.hashCode()
        result = 31 * result + hasmarket
        result = 31 * result + lang.hashCode()
        result = 31 * result + resolution.hashCode()
        result = 31 * result + sbuy
        result = 31 * result + platform.hashCode()
        result = 31 * result + vcode.hashCode()
        result = 31 * result + vname.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Devices) return false
        if (pkgname != other.pkgname) return false
        if (country != other.country) return false
        if (sid != other.sid) return false
        if (aid != other.aid) return false
        if (hasmarket != other.hasmarket) return false
        if (lang != other.lang) return false
        if (resolution != other.resolution) return false
        if (sbuy != other.sbuy) return false
        if (platform != other.platform) return false
        if (vcode != other.vcode) return false
        if (vname != other.vname) return false
        return true
    }


}
