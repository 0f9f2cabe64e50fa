/*
 * Request body naming an intent; redirectUri falls back to its default unless the caller supplies
 * one.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class QgramBody(
    val intent: String,
    @SerializedName("redirect_uri") val redirectUri: String = "selvaro://oauth/qgram",
)
