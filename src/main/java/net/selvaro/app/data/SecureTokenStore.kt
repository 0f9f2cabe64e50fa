/*
 * Keeps a single access token string in a private preferences file. Reads go straight to
 * preferences, and saving or clearing goes through apply, which changes memory at once and writes
 * to disk in the background.
 */
package net.selvaro.app.data

import android.content.Context

/** Keeps the access token in the app's private preferences. */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("selvaro_session", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun clear() = prefs.edit().remove(KEY_TOKEN).apply()

    private companion object {
        const val KEY_TOKEN = "access_token"
    }
}
