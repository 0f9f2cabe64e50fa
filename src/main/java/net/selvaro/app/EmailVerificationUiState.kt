/*
 * Email verification state: loading and sent flags plus optional message and error texts.
 */
package net.selvaro.app

data class EmailVerificationUiState(
    val loading: Boolean = false,
    val sent: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
