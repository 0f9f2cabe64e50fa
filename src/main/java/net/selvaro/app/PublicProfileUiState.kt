package net.selvaro.app

import net.selvaro.app.data.api.UserDetailData

// ── PublicProfile ───────────────────────────────────────────────────────

data class PublicProfileUiState(
    val userId: Long? = null,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val data: UserDetailData? = null,
    val actionLoading: Boolean = false,
    val error: String? = null,
)
