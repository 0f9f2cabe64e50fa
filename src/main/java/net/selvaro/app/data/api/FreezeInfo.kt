/*
 * Holds account freeze details mapped from snake_case JSON; every field has a default, so absent
 * keys leave active false and the rest null. Times stay raw strings.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class FreezeInfo(
    val active: Boolean = false,
    val reason: String? = null,
    @SerializedName("frozen_at") val frozenAt: String? = null,
    @SerializedName("delete_at") val deleteAt: String? = null,
    @SerializedName("appealed_at") val appealedAt: String? = null,
    @SerializedName("admin_id") val adminId: Long? = null,
)
