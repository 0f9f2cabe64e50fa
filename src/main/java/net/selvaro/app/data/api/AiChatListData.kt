/*
 * List of AI chat summaries along with the current spending limits.
 */
package net.selvaro.app.data.api

data class AiChatListData(
    val items: List<AiChat> = emptyList(),
    val limits: AiLimits = AiLimits(),
)
