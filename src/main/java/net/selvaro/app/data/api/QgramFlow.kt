/*
 * Gson model of a started flow, read from snake_case keys; expiresAt is kept as a raw string, not
 * parsed into a time.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class QgramFlow(
    @SerializedName("flow_id") val flowId: Long,
    @SerializedName("flow_token") val flowToken: String,
    @SerializedName("authorize_url") val authorizeUrl: String,
    @SerializedName("expires_at") val expiresAt: String,
)
