package net.selvaro.app

internal

suspend fun SelvaroViewModel.runAddComment(text: String, newsId: Long, parentId: Long?) {

    if (text.isBlank()) return

    newsDetail = newsDetail.copy(error = null, commenting = true)

    try {

        repository.addComment(newsId, text, parentId)

        // State is read again after addComment suspends, so changes made meanwhile survive this
        // copy.
        val current = newsDetail

        newsDetail = current.copy(detail = repository.newsDetail(newsId), commenting = false)

        loadNews(silent = true)

    } catch (error: Throwable) {

        newsDetail = newsDetail.copy(error = userMessage(error), commenting = false)

    }

}
