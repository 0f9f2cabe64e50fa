/*
 * Exception carrying an error code, which defaults to app_error, and an optional status.
 */
package net.selvaro.app.data

class ApiException(
    message: String,
    val code: String = "app_error",
    val status: Int? = null,
) : Exception(message)
