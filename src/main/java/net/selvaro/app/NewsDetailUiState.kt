/*
 * Holds what the news detail screen shows: its load, data, error and pending-action flags.
 */
package net.selvaro.app

import net.selvaro.app.data.api.NewsDetailData

data class NewsDetailUiState(
    val loading: Boolean = true,
    val data: NewsDetailData? = null,
    val error: String? = null,
    val actionLoading: Boolean = false,
)
