package net.selvaro.app

import kotlinx.coroutines.delay

internal suspend fun SelvaroViewModel.runPeopleSearch(immediate: Boolean, query: String) {
    // Debounce typed input unless the search was requested explicitly
    if (!immediate) delay(SelvaroViewModel.SEARCH_DEBOUNCE_MS)
    // A full-screen spinner shows only when nothing is listed yet; otherwise old items stay
    // visible under a refresh indicator.
    people = people.copy(loading = people.items.isEmpty(), refreshing = people.items.isNotEmpty(), error = null)
    try {
        val result = repository.users(query)
        // Drop results for a query that has since been replaced
        if (people.query != query) return
        people = PeopleUiState(query = query, initialized = true, items = result.items)
    } catch (error: Throwable) {
        // On failure the previous items are kept beside the error.
        people = people.copy(loading = false, refreshing = false, initialized = true, error = error.userMessage())
    }
}
