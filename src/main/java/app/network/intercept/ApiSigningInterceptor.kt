/*
 * Signs every request to the graphics API. It adds an api_key parameter and builds a Device record
 * from app storage, version code, build device, network class and device identifier. That record
 * is Gson-serialized and DES-encrypted, then sent as a URL-safe Base64 device parameter with a
 * millisecond timestamp. An HMAC-SHA256 over method, mapped path, query and body then goes out in
 * X-Signature, with X-Crypto naming the cipher.
 */
package app.network.intercept

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import app.codec.Base64
import app.codec.Base64Codec
import app.codec.MacAlgorithm
import app.codec.MacHolder
import app.common.AppStorage
import app.crash.NetworkType
import app.device.Device
import app.crash.AppUtils
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * api签名加密
 */
class ApiSigningInterceptor : Interceptor {
    /**
     * Maps a request path to the path string fed into the signature only; the URL itself keeps its
     * path, and an unlisted path adds an empty line to the digest.
     */
    companion object {
        val pathRewrites = mapOf(
            "/api/cart" to "/api/public/v1/graphics/cartoon/",
            "/api/artist" to "/api/public/v1/graphics/art_transfer/"
        )
    }

    /**
     * Gson is built on first use through AppUtils.createLazy.
     */
    val gson: Gson by AppUtils.createLazy(fun(): Gson {
        return Gson()
    })

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val urlBuilder = originalRequest.url.newBuilder()
            .addQueryParameter("api_key", "YOUR_API_KEY")//api key

        // Current network type: 0 none/other, 1 wifi, 2 2G, 3 3G, 4 4G
        val context = AppUtils.getApplication()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // Stays 0 without an active network or for types other than wifi and mobile; roaming LTE
        // fails the first test and ends at 2, not 4.
        var netType = 0
        if (networkInfo != null) {
            val type = networkInfo.type
            if (type == ConnectivityManager.TYPE_WIFI) {
                netType = 1
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                val subtype = networkInfo.subtype
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                netType = if (subtype == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming) {
                    4
                } else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS
                    || subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                    || (subtype == TelephonyManager.NETWORK_TYPE_EVDO_0 && !telephonyManager.isNetworkRoaming)
                ) {
                    3
                } else if (subtype == TelephonyManager.NETWORK_TYPE_GPRS
                    || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                    || (subtype == TelephonyManager.NETWORK_TYPE_CDMA && !telephonyManager.isNetworkRoaming)
                ) {
                    2
                } else {
                    2
                }
            }
        }
        // Only the enum constant's name goes into the Device record, e.g. code 3 gives the name of
        // Net3G.
        val netTypeName = when (netType) {
            1 -> NetworkType.NetWifi
            2 -> NetworkType.Net2G
            3 -> NetworkType.Net3G
            4 -> NetworkType.Net4G
            else -> NetworkType.Unknown
        }.name

        val device = gson.toJson(
            Device(
                AppStorage.storageKey,
                AppUtils.getApplication().getPackageManager().getPackageInfo(AppUtils.getApplication().getPackageName(), 0).versionCode,
                android.os.Build.DEVICE,
                netTypeName,
                AppUtils.getDeviceIdentifier()
            )
        ).toByteArray()

        // Base64-decode the DES key
        val codec = Base64(0, Base64.CHUNK_SEPARATOR, false)
        var encodeKey = AppUtils.getBytesUtf8("YOUR_DES_KEY")
        if (encodeKey != null && encodeKey.isNotEmpty()) {
            val codecContext = Base64Codec.Context()
            codec.decode(encodeKey, 0, encodeKey.size, codecContext)
            codec.decode(encodeKey, 0, -1, codecContext)
            // The decoded length is read from the codec context position and sizes the array that
            // receives the decoded key.
            val available = codecContext.pos
            encodeKey = ByteArray(available)
            codec.readResults(encodeKey, 0, available, codecContext)
        }
        // DES takes exactly 8 key bytes, so copyOf cuts a longer decoded key and pads a shorter
        // one.
        val desKey: ByteArray? = Arrays.copyOf(encodeKey, 8)
        if (desKey == null) {
            throw IllegalArgumentException("Specified key must not be null")
        }
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(desKey, "DES"))
        val desEncode = cipher.doFinal(device)
        // The device and timestamp parameters join api_key before signing, so all three are in the
        // query the HMAC covers, and the timestamp makes each signature differ.
        val signedUrl = urlBuilder
            .addQueryParameter(
                "device", Base64.encodeBase64URLSafeString(
                    desEncode
                )
            )
            .addQueryParameter("timestamp", java.lang.String.valueOf(System.currentTimeMillis()))
            .build()

        val requestBuilder = originalRequest.newBuilder()
        val httpMethod = originalRequest.method
        val requestBuilderWithMethod = requestBuilder.method(httpMethod, originalRequest.body)
        requestBuilderWithMethod.addHeader("Content-Type", "application/json")
        requestBuilderWithMethod.url(signedUrl)
        val newRequest = requestBuilderWithMethod.build()

        // The body is buffered so its UTF-8 text forms the digest's last line. E.g. GET /api/cart
        // with no body digests GET, /api/public/v1/graphics/cartoon/, the query and an empty line,
        // joined by newlines.
        val buffer = Buffer()
        newRequest.body?.writeTo(buffer)
        val valueToDigest = listOf(
            newRequest.method,
            pathRewrites.get(newRequest.url.encodedPath) ?: "",
            newRequest.url.encodedQuery ?: "",
            buffer.readUtf8()
        ).joinToString("\n")
        val signature = Base64.encodeBase64URLSafeString(
            MacHolder(MacAlgorithm.HMAC_SHA_256, "YOUR_HMAC_KEY").mac.doFinal(AppUtils.getBytesUtf8(valueToDigest))
        )

        val fullRequest = newRequest.newBuilder()
            .addHeader("X-Signature", signature)
            .addHeader("X-Crypto", "des")
            .build()

        return chain.proceed(fullRequest)
    }
}
