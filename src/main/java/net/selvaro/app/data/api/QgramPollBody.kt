/*
 * Poll request body sending a flow token with the device name, both under snake_case keys.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class QgramPollBody(
    @SerializedName("flow_token") val flowToken: String,
    @SerializedName("device_name") val deviceName: String,
)
