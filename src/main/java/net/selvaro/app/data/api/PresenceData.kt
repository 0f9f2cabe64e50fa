package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

/** Онлайн-статус пользователя и время последнего визита. */
data class PresenceData(
    @SerializedName("is_online") val isOnline: Boolean,
    @SerializedName("last_seen") val lastSeen: String? = null,
)
