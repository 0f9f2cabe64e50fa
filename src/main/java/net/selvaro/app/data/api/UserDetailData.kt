/*
 * User profile bundle: the user, their stats, and whether the viewer follows them.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class UserDetailData(
    val user: User,
    val stats: UserStats,
    @SerializedName("viewer_follows") val viewerFollows: Boolean = false,
)
