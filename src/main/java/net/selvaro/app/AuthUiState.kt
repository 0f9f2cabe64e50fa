/*
 * Auth screen state: two flags, optional error and notice texts, and a TOTP challenge string.
 */
package net.selvaro.app

data class AuthUiState(
    val loading: Boolean = false,
    val qgramWaiting: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val totpChallenge: String? = null,
)
