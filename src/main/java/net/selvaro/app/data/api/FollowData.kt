/*
 * Follow state and follower count that followUser returns, read from following and
 * followers_count.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class FollowData(
    val following: Boolean,
    @SerializedName("followers_count") val followersCount: Int,
)
