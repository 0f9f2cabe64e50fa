package net.selvaro.app

import net.selvaro.app.data.api.User

// ── People ──────────────────────────────────────────────────────────────

data class PeopleUiState(
    val query: String = "",
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val initialized: Boolean = false,
    val items: List<User> = emptyList(),
    val error: String? = null,
)
