/*
 * Renders the wallet screen, showing the jstars balance, purchased JTokens, the active
 * subscription and the products for sale with buy buttons. CurrencyScreen uses signedIn and
 * CurrencyUiState to choose between a sign-in prompt, a loading view, an error view and the
 * content. A buy tap in a ProductCard does not buy straight away. It stores the product id in
 * pendingProductId, which opens a confirmation dialog, and only that dialog's confirm button calls
 * onBuy. While any purchase is running, buyingProductId disables every buy button and shows a
 * spinner on the product being bought.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.selvaro.app.CurrencyUiState
import net.selvaro.app.data.api.CurrencyData
import net.selvaro.app.data.api.CurrencyProduct
import net.selvaro.app.ui.components.ErrorState
import net.selvaro.app.ui.components.GlassCard
import net.selvaro.app.ui.components.LoadingState
import net.selvaro.app.ui.components.SignInRequired
import net.selvaro.app.ui.components.formatJtokens

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurrencyScreen(
    state: CurrencyUiState,
    signedIn: Boolean,
    onLoad: () -> Unit,
    onSignIn: () -> Unit,
    onBuy: (String) -> Unit,
) {
    // rememberSaveable keeps the pending id across configuration changes, so an open confirmation
    // dialog survives rotation. Only the id is stored, so the product is looked up again in the
    // newest data on each composition.
    var pendingProductId by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on signedIn, this runs on first composition and again whenever the flag changes. It
    // loads only for the signed-in case, so signing in triggers a load and signing out does
    // nothing.
    LaunchedEffect(signedIn) {
        if (signedIn) onLoad()
    }

    // Resolves the pending id against the current product list. If data is null or the product is
    // no longer listed, this yields null and no dialog is shown, even though pendingProductId
    // keeps its value.
    val pendingProduct = state.data?.products?.firstOrNull { it.id == pendingProductId }
    if (pendingProduct != null) {
        // Confirm calls onBuy and then clears the pending id. Cancel or dismissing the dialog only
        // clears the id, so nothing is bought.
        AlertDialog(
            onDismissRequest = { pendingProductId = null },
            icon = {
                Icon(
                    imageVector = if (pendingProduct.kind == "subscription") Icons.Default.WorkspacePremium else Icons.Default.AutoAwesome,
                    contentDescription = null,
                )
            },
            title = { Text("Подтверждение оплаты") },
            text = {
                Text(
                    "${pendingProduct.title} за ${pendingProduct.price} jstars. Списание произойдёт сразу.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        onBuy(pendingProduct.id)
                        pendingProductId = null
                    },
                ) { Text("Купить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingProductId = null }) { Text("Отмена") }
            },
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        CenterAlignedTopAppBar(title = { Text("Кошелёк") })

        // Branch order matters: signed-out wins over any state. The loading view appears only
        // while no data exists yet, so a reload keeps the old content visible. With no data and no
        // loading, the error view shows state.error or a generic fallback. Content cards receive a
        // lambda that only sets pendingProductId, which routes every purchase through the dialog.
        when {
            !signedIn -> SignInRequired(
                body = "Войдите, чтобы увидеть баланс и покупать подписки или JTokens.",
                onSignIn = onSignIn,
            )
            state.loading && state.data == null -> LoadingState(message = "Открываем кошелёк")
            state.data == null -> ErrorState(
                body = state.error ?: "Не удалось загрузить кошелёк.",
                onRetry = onLoad,
            )
            else -> CurrencyContent(
                data = state.data,
                buyingProductId = state.buyingProductId,
                error = state.error,
                notice = state.notice,
                onBuy = { pendingProductId = it },
            )
        }
    }
}

@Composable
private fun CurrencyContent(
    data: CurrencyData,
    buyingProductId: String?,
    error: String?,
    notice: String?,
    onBuy: (String) -> Unit,
) {
    // Products are split by their kind string. A product whose kind is neither "subscription" nor
    // "tokens" lands in neither list and is not shown.
    val subscriptions = data.products.filter { it.kind == "subscription" }
    val tokenPacks = data.products.filter { it.kind == "tokens" }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            WalletHero(data)
        }
        // The notice and error items are added only when non-null. Both can show at once, with the
        // notice first.
        notice?.let {
            item { GlassCard(modifier = Modifier.fillMaxWidth()) { Text(it, color = MaterialTheme.colorScheme.tertiary) } }
        }
        error?.let {
            item { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        item { SectionHeading("Подписки", "Ежемесячный доступ и единый AI-лимит в сессии") }
        // Both product lists share one LazyColumn and are keyed by id, so ids must be unique
        // across all products. purchaseInProgress is true for every card whenever any purchase is
        // running.
        items(subscriptions, key = { it.id }) { product ->
            ProductCard(
                product = product,
                balance = data.balance,
                buying = buyingProductId == product.id,
                purchaseInProgress = buyingProductId != null,
                onBuy = onBuy,
            )
        }
        item { SectionHeading("Пакеты JTokens", "Разовое пополнение “Не сгорают”") }
        items(tokenPacks, key = { it.id }) { product ->
            ProductCard(
                product = product,
                balance = data.balance,
                buying = buyingProductId == product.id,
                purchaseInProgress = buyingProductId != null,
                onBuy = onBuy,
            )
        }
        // Adds extra space at the end of the list, beyond the 16dp content padding.
        item {
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun WalletHero(data: CurrencyData) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.primaryContainer,
                        MaterialTheme.colorScheme.secondaryContainer,
                        MaterialTheme.colorScheme.tertiaryContainer,
                    ),
                ),
                RoundedCornerShape(24.dp),
            )
            .padding(20.dp),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Stars, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    text = "Кошелёк selvaro",
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.height(20.dp))
            // Equal weights split the row evenly between the two amounts, whatever the length of
            // each number.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                WalletAmount(label = "jstars", value = data.balance.toString(), modifier = Modifier.weight(1f))
                WalletAmount(label = "JTokens", value = formatJtokens(data.purchasedJtokens), modifier = Modifier.weight(1f))
            }
            // The line appears only when a subscription with a non-null plan exists. It prefers
            // the badge text and otherwise shows the plan upper-cased, so plan "plus" with no
            // badge shows "PLUS".
            data.subscription?.plan?.let { plan ->
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "Активная подписка: ${data.subscription.badge ?: plan.uppercase()}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

@Composable
private fun WalletAmount(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun SectionHeading(title: String, subtitle: String) {
    Column(modifier = Modifier.padding(top = 6.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ProductCard(
    product: CurrencyProduct,
    balance: Int,
    buying: Boolean,
    purchaseInProgress: Boolean,
    onBuy: (String) -> Unit,
) {
    // Affordability is inclusive: a balance of 100 with a price of 100 can buy. With a balance of
    // 40 and a price of 100, the button is disabled and its label reports a shortfall of 60.
    val affordable = balance >= product.price
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Subscriptions get the premium icon in the primary colour. Every other kind gets the
            // sparkle icon in the tertiary colour.
            Icon(
                imageVector = if (product.kind == "subscription") Icons.Default.WorkspacePremium else Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = if (product.kind == "subscription") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
            )
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text(product.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = when {
                        // The first matching branch wins. The token text needs both kind "tokens"
                        // and a non-null amount. Otherwise plan "plus" picks the Plus text, and
                        // anything left shows the Go text.
                        product.kind == "tokens" && product.amount != null ->
                            "+${formatJtokens(product.amount)} JTokens в несгораемый запас"
                        product.plan == "plus" ->
                            "Plus: максимум возможностей и увеличенный AI-лимит"
                        else ->
                            "Go: без рекламы и с расширенными возможностями"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = { onBuy(product.id) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = affordable && !purchaseInProgress,
        ) {
            // Only the card whose id equals buyingProductId swaps its label for a spinner. Other
            // cards stay disabled but keep their text.
            if (buying) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text(
                    if (affordable) "Купить · ${product.price} jstars" else "Не хватает ${product.price - balance} jstars",
                )
            }
        }
    }
}
