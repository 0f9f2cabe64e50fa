/*
 * One AI chat together with its messages and spending limits.
 */
package net.selvaro.app.data.api

data class AiChatData(
    val chat: AiChat,
    val messages: List<AiMessage> = emptyList(),
    val limits: AiLimits = AiLimits(),
)
