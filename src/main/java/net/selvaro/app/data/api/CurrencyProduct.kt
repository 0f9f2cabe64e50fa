/*
 * Describes a purchasable currency product; plan and amount are optional and default to null.
 */
package net.selvaro.app.data.api

data class CurrencyProduct(val id: String, val kind: String, val title: String, val price: Int, val plan: String? = null, val amount: Double? = null)
