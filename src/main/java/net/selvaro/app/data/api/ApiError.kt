/*
 * Error body from the API; each field falls back to its default when missing.
 */
package net.selvaro.app.data.api

data class ApiError(
    val code: String = "unknown_error",
    val message: String = "Неизвестная ошибка.",
    val details: Map<String, Any>? = null
)
