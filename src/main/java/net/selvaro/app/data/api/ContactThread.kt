/*
 * Contact thread linking a user and an admin, read by Gson with snake_case JSON keys mapped to
 * camelCase fields; lastMessage may be null.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactThread(
    val id: Long,
    @SerializedName("user_id") val userId: Long,
    @SerializedName("admin_id") val adminId: Long,
    @SerializedName("admin_username") val adminUsername: String,
    val status: String,
    @SerializedName("last_message") val lastMessage: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
