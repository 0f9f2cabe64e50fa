/*
 * Wraps a list of contact threads, defaulting to an empty list.
 */
package net.selvaro.app.data.api

data class ContactThreadsData(
    val items: List<ContactThread> = emptyList(),
)
