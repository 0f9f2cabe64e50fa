/*
 * Request body for sendVerification; email may be left null.
 */
package net.selvaro.app.data.api

data class EmailBody(val email: String? = null)
