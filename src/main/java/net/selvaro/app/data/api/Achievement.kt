/*
 * Model with three optional text fields: title, name and description.
 */
package net.selvaro.app.data.api

data class Achievement(
    val title: String? = null,
    val name: String? = null,
    val description: String? = null,
)
