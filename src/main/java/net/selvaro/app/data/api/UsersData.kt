/*
 * Wraps a list of users under the items key.
 */
package net.selvaro.app.data.api

data class UsersData(val items: List<User> = emptyList())
