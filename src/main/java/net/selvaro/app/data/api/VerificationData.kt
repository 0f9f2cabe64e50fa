/*
 * Verification outcome: a confirmed flag and an optional error message.
 */
package net.selvaro.app.data.api

data class VerificationData(
    val confirmed: Boolean = false,
    val error: String? = null,
)
