package net.selvaro.app.data.api

/** Одна новость + её комментарии. */
data class NewsDetailData(
    val news: NewsItem,
    val comments: List<Comment> = emptyList(),
)
