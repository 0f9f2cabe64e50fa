/*
 * Request body carrying a single code string.
 */
package net.selvaro.app.data.api

data class CodeBody(val code: String)
