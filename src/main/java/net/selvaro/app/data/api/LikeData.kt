/*
 * Like state and like count returned by both likeNews and likeComment.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class LikeData(
    val liked: Boolean,
    @SerializedName("likes_count") val likesCount: Int,
)
