/*
 * Nullable plan, badge and until strings, read from same-named JSON keys.
 */
package net.selvaro.app.data.api

data class Subscription(
    val plan: String? = null,
    val badge: String? = null,
    val until: String? = null,
)
