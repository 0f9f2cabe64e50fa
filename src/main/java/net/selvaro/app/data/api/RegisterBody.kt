/*
 * Registration request body; referralCode defaults to null, and device_name and referral_code are
 * the JSON keys.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class RegisterBody(
    val username: String,
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("referral_code") val referralCode: String? = null,
)
