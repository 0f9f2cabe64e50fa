/*
 * One AI chat message from JSON, with a snake_case creation timestamp.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class AiMessage(
    val id: Long,
    val role: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String
)
