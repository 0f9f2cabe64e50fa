/*
 * Summary of an AI chat; the JSON key updated_at maps to updatedAt.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class AiChat(
    val id: Long,
    val title: String,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
