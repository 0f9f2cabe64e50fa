/*
 * Currency screen state holding data, error, notice and a buyingProductId that defaults to null.
 */
package net.selvaro.app

import net.selvaro.app.data.api.CurrencyData

data class CurrencyUiState(
    val loading: Boolean = false,
    val data: CurrencyData? = null,
    val buyingProductId: String? = null,
    val error: String? = null,
    val notice: String? = null,
)
