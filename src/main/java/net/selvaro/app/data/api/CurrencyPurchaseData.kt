/*
 * Pairs the bought product with the wallet that currencyBuy returns.
 */
package net.selvaro.app.data.api

data class CurrencyPurchaseData(val product: CurrencyProduct, val wallet: CurrencyWallet)
