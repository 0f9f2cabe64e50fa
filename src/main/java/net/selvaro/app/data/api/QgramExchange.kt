/*
 * Gson model of an exchange response; accessToken and user are nullable and may be absent, and the
 * snake_case keys map onto camelCase fields.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class QgramExchange(
    val pending: Boolean = false,
    @SerializedName("result_status") val resultStatus: String,
    val intent: String,
    @SerializedName("access_token") val accessToken: String? = null,
    val user: User? = null,
)
