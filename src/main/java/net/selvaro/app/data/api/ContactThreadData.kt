/*
 * Pairs one ContactThread with its ContactMessage list, empty by default.
 */
package net.selvaro.app.data.api

data class ContactThreadData(
    val thread: ContactThread,
    val messages: List<ContactMessage> = emptyList(),
)
