/*
 * One page of news items together with its pagination details.
 */
package net.selvaro.app.data.api

/**
 * Constructed with no arguments, it holds no items and page 1 of 20.
 */
data class NewsPage(
    val items: List<NewsItem> = emptyList(),
    val pagination: Pagination = Pagination(),
)
