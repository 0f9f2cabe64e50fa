/*
 * Immutable list screen state with separate loading and creating flags beside fetched list data
 * and error.
 */
package net.selvaro.app

import net.selvaro.app.data.api.AiChatListData

data class AiListUiState(
    val loading: Boolean = false,
    val data: AiChatListData? = null,
    val error: String? = null,
    val creating: Boolean = false,
)
