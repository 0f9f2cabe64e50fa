/*
 * Holds wallet balances and the paid plan, mapped from snake_case JSON keys; every field has a
 * default, so absent keys keep zero or null.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class CurrencyWallet(
    @SerializedName("jstars_balance") val jstarsBalance: Int = 0,
    @SerializedName("purchased_jtokens") val purchasedJtokens: Double = 0.0,
    @SerializedName("paid_plan") val paidPlan: String? = null,
    @SerializedName("paid_until") val paidUntil: String? = null,
)
