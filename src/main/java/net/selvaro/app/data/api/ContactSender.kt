/*
 * Sender of a contact message; Gson maps is_admin onto isAdmin.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactSender(
    val id: Long,
    val username: String,
    @SerializedName("is_admin") val isAdmin: Boolean,
)
