/*
 * Result of an auth call read by Gson from JSON; every field has a default, so any key may be
 * absent.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class AuthResult(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    val user: User? = null,
    @SerializedName("email_sent") val emailSent: Boolean? = null,
    @SerializedName("requires_totp") val requiresTotp: Boolean = false,
    @SerializedName("challenge_token") val challengeToken: String? = null
)
