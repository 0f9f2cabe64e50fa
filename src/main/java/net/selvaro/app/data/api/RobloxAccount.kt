/*
 * Gson model of a Roblox account link; every field is nullable and linkedAt stays a raw string.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class RobloxAccount(
    @SerializedName("user_id") val userId: Long? = null,
    val username: String? = null,
    @SerializedName("linked_at") val linkedAt: String? = null,
)
