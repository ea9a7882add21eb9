package com.art.des

import android.content.res.AssetManager

/**
 * The portrait model ships encrypted; no decoder for it is written here. A missing asset gives
 * null and a present one an exception, so the caller takes its no-model path either way.
 */
object DesUtil {
    fun decryptModel(assetName: String, key: String, assets: AssetManager): ByteArray? {
        if (assets.list("")?.contains(assetName) != true) return null
        throw UnsupportedOperationException("no decoder for $assetName")
    }
}
