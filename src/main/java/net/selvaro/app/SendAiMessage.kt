/*
 * Sends a user message to an AI chat and reloads that chat. Blank text or a chat that requires an
 * ad stops it before any request. Otherwise the message is posted with adViewed false, the chat is
 * fetched again and the chat list is refreshed. A failure keeps the data and adds the error.
 */
package net.selvaro.app

internal suspend fun SelvaroViewModel.runAiMessage(text: String, id: Long) {
    if (text.isBlank()) return
    val data = aiChat.data
    if (data?.limits?.adRequired == true) {
        aiChat = aiChat.copy(error = "Для бесплатного запроса требуется видео-реклама. Откройте веб-версию или оформите Go/Plus.")
        return
    }
    aiChat = aiChat.copy(sending = true, error = null)
    try {
        repository.sendAiMessage(id, text, adViewed = false)
        val fresh = repository.aiChat(id)
        // Replacing the whole state clears sending and error together.
        aiChat = AiChatUiState(data = fresh)
        loadAiChats()
    } catch (error: Throwable) {
        aiChat = aiChat.copy(error = error.userMessage(), sending = false)
    }
}
