/*
 * Generic API reply: success flag plus optional payload and error, null when absent.
 */
package net.selvaro.app.data.api

data class ApiEnvelope<T>(
    val ok: Boolean,
    val data: T? = null,
    val error: ApiError? = null
)
