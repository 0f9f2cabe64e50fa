/*
 * Every field has a default, so an empty object means no active ban.
 */
package net.selvaro.app.data.api

data class BanInfo(
    val active: Boolean = false,
    val reason: String? = null,
    val until: String? = null,
)
