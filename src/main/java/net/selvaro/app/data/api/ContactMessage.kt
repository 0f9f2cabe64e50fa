/*
 * Holds one contact message with its body, its created_at string and its ContactSender.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactMessage(
    val id: Long,
    val body: String,
    @SerializedName("created_at") val createdAt: String,
    val sender: ContactSender,
)
