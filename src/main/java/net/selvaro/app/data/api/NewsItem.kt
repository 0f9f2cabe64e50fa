package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

/** Новость. */
data class NewsItem(
    val id: Long,
    val title: String,
    @SerializedName("body_html") val bodyHtml: String = "",
    @SerializedName("body_text") val bodyText: String = "",
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("pinned_at") val pinnedAt: String? = null,
    @SerializedName("likes_count") val likesCount: Int = 0,
    @SerializedName("liked_by_me") val likedByMe: Boolean = false,
    @SerializedName("comments_count") val commentsCount: Int = 0,
    val author: Author,
)
