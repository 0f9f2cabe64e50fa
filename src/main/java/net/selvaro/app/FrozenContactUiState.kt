/*
 * Groups an optional contact admin and thread with loading, sending and error fields; every field
 * has a default, so FrozenContactUiState() is the empty state.
 */
package net.selvaro.app

import net.selvaro.app.data.api.ContactAdmin
import net.selvaro.app.data.api.ContactThreadData

data class FrozenContactUiState(
    val loading: Boolean = false,
    val admin: ContactAdmin? = null,
    val thread: ContactThreadData? = null,
    val sending: Boolean = false,
    val error: String? = null,
)
