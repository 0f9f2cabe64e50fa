package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

// --- Комментарии ---

data class CommentBody(
    val body: String,
    @SerializedName("parent_id") val parentId: Long? = null,
)
