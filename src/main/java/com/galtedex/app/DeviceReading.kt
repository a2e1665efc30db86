/*
 * Pairs a status with an optional value and serializes them to JSON, leaving out value when it is
 * null.
 */
package com.galtedex.app

import org.json.JSONObject

data class DeviceReading(
    val status: String,
    val value: String? = null
) {
    fun json(): JSONObject = JSONObject().put("status", status).also { root ->
        value?.let { root.put("value", it) }
    }
}
