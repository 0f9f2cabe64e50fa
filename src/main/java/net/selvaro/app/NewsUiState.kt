/*
 * Holds the news list screen state: the page, load and refresh flags, and an error.
 */
package net.selvaro.app

import net.selvaro.app.data.api.NewsPage

data class NewsUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val page: NewsPage = NewsPage(),
    val error: String? = null,
)
