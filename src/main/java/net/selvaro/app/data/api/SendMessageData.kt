/*
 * Gson maps a send-message response onto this class, pairing the user's stored message with an
 * optional assistant reply, current limits and a confirmation flag.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class SendMessageData(
    @SerializedName("chat_id") val chatId: Long,
    @SerializedName("chat_title") val chatTitle: String,
    @SerializedName("user_message") val userMessage: AiMessage,
    @SerializedName("assistant_message") val assistantMessage: AiMessage? = null,
    val limits: AiLimits = AiLimits(),
    @SerializedName("requires_confirmation") val requiresConfirmation: Boolean = false,
)
