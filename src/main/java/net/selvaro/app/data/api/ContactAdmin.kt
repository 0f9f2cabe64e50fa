/*
 * Holds one admin's id, username and optional avatar URL from JSON.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactAdmin(
    val id: Long,
    val username: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
)
