/*
 * Request body pairing a code with a device name, sent as device_name.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class QgramExchangeBody(
    val code: String,
    @SerializedName("device_name") val deviceName: String,
)
