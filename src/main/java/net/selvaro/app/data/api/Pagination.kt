package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * Пагинация списков. Все поля имеют значения по умолчанию.
 */
data class Pagination(
    val page: Int = 1,
    @SerializedName("per_page") val perPage: Int = 20,
    val total: Int = 0,
    val pages: Int = 0,
    @SerializedName("has_next") val hasNext: Boolean = false,
)
