/*
 * Carries ContactAdmin entries and an is_freeze_appeal flag, which default to empty and false.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactAdminsData(
    val admins: List<ContactAdmin>   = emptyList(),
    @SerializedName("is_freeze_appeal") val isFreezeAppeal: Boolean = false,
)
