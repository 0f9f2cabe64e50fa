/*
 * Immutable chat screen state: loading and sending flags, chat data, error text.
 */
package net.selvaro.app

import net.selvaro.app.data.api.AiChatData

data class AiChatUiState(
    val loading: Boolean = false,
    val data: AiChatData? = null,
    val error: String? = null,
    val sending: Boolean = false,
)
