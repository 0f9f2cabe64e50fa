/*
 * Gson-parsed response for a new message, holding message_id and created_at.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactMessageCreated(
    @SerializedName("message_id") val messageId: Long,
    @SerializedName("created_at") val createdAt: String,
)
