/*
 * Follower, following and comment counts for a user, read through SerializedName from snake_case
 * JSON keys.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class UserStats(
    @SerializedName("followers_count") val followersCount: Int = 0,
    @SerializedName("following_count") val followingCount: Int = 0,
    @SerializedName("comments_count") val commentsCount: Int = 0,
)
