/*
 * Request body for a contact message; adminId serializes as admin_id.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactMessageBody(
    val body: String,
    @SerializedName("admin_id") val adminId: Long? = null,
)
