package net.selvaro.app

internal

suspend fun SelvaroViewModel.runAddComment(text: String, newsId: Long, parentId: Long?) {

    if (text.isBlank()) return

    newsDetail = newsDetail.copy(error = null, actionLoading = true)

    try {

        repository.addComment(newsId, text, parentId)

        // State is read again after the reload suspends, so changes made meanwhile survive this
        // copy.
        val data = repository.newsDetail(newsId)

        newsDetail = newsDetail.copy(data = data, actionLoading = false)

        loadNews(refresh = true)

    } catch (error: Throwable) {

        newsDetail = newsDetail.copy(error = error.userMessage(), actionLoading = false)

    }

}
