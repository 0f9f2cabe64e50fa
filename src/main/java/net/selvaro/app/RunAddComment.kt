package net.selvaro.app

internal

suspend fun SelvaroViewModel.runAddComment(text: String, newsId: Long, parentId: Long?) {

    if (text.isBlank()) return

    newsDetail = newsDetail.copy(error = null, actionLoading = true)

    try {

        repository.addComment(newsId, text, parentId)

        // State is read again after addComment suspends, so changes made meanwhile survive this
        // copy.
        val current = newsDetail

        newsDetail = current.copy(data = repository.newsDetail(newsId), actionLoading = false)

        loadNews(refresh = true)

    } catch (error: Throwable) {

        newsDetail = newsDetail.copy(error = error.userMessage(), actionLoading = false)

    }

}
