/*
 * Message request body: the content plus an adViewed flag serialized under ad_viewed.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class SendMessageBody(
    val content: String,
    @SerializedName("ad_viewed") val adViewed: Boolean,
)
