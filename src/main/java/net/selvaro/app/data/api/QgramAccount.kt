/*
 * Gson model of a linked account's state; the JSON key user_id maps onto userId.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class QgramAccount(
    val linked: Boolean = false,
    @SerializedName("user_id") val userId: Long? = null,
    val username: String? = null,
    val public: Boolean = false,
)
