/*
 * Pairs a challenge_token string with a code string for JSON serialization.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class TotpBody(
    @SerializedName("challenge_token") val challengeToken: String,
    val code: String,
)
