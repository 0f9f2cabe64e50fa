/*
 * Models one comment as read from JSON: news_id, parent_id and the other snake_case keys map to
 * camelCase properties, and the author is a nested Author.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class Comment(
    val id: Long,
    @SerializedName("news_id") val newsId: Long,
    @SerializedName("parent_id") val parentId: Long? = null,
    val body: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("likes_count") val likesCount: Int = 0,
    @SerializedName("liked_by_me") val likedByMe: Boolean = false,
    @SerializedName("can_delete")  val canDelete: Boolean = false,
    val author: Author,
)
