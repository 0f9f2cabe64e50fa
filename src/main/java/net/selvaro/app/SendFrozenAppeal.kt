/*
 * Sends an appeal from a frozen account. It writes to the loaded contact thread, or else opens a
 * thread with the known admin, failing with a message when there is none. Afterwards it reloads
 * the user before refreshing contact state, and the sending flag blocks double submits.
 */
package net.selvaro.app

import net.selvaro.app.data.ApiException

internal suspend fun SelvaroViewModel.runFrozenAppeal(body: String) {
    if (body.isBlank() || frozenContact.sending) return
    frozenContact = frozenContact.copy(sending = true, error = null)
    try {
        val threadId = frozenContact.thread?.thread?.id
        if (threadId == null) {
            val admin = frozenContact.admin ?: throw ApiException("Администратор для обращения не найден.")
            repository.createContactThread(admin.id, body)
        } else {
            repository.sendContactMessage(threadId, body)
        }
        session = SessionUiState(false, repository.me())
        loadFrozenContact()
    } catch (error: Throwable) {
        frozenContact = frozenContact.copy(sending = false, error = error.userMessage())
    }
}
