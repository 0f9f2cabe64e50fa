/*
 * Holds the state of a session check, which starts with checking set to true.
 */
package net.selvaro.app

import net.selvaro.app.data.api.MeData

// ── Session ─────────────────────────────────────────────────────────────

data class SessionUiState(
    val checking: Boolean = true,
    val me: MeData? = null,
    val error: String? = null,
) {
    /**
     * Computed from me on each read, so it can never disagree with it.
     */
    val signedIn: Boolean get() = me != null
}
