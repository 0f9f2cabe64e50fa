/*
 * Every field has a default, so Kotlin emits a no-arg constructor and Gson keeps these defaults
 * for absent keys.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class CurrencyData(
    val balance: Int = 0,
    @SerializedName("purchased_jtokens") val purchasedJtokens: Double = 0.0,
    val subscription: Subscription? = null,
    val products: List<CurrencyProduct> = emptyList(),
)
