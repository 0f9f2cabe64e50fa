/*
 * Result of an action, holding one flag; success defaults to true.
 */
package net.selvaro.app.data.api

data class ActionResult(val success: Boolean = true)
