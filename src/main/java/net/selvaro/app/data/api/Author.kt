/*
 * Holds a user record read from JSON, mapping snake_case keys to camelCase properties through
 * @SerializedName; the three flags default to false.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class Author(
    val id: Long,
    val username: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("qgram_verified") val qgramVerified: Boolean = false,
    val untrusted: Boolean = false,
)
