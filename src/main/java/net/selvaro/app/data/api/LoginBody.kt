package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

/** Тело запроса входа. */
data class LoginBody(
    val username: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String,
)
