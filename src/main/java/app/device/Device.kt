/*
 * Serializable value holder for six private fields, with type defaulting to 1.
 */
package app.device

import java.io.Serializable

data class Device(private val pkgname: String, private val version_name: Int, private val phone_model: String, private val net_type: String, private val device_id: String, private val type: Int = 1) : Serializable
