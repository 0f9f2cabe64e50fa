/*
 * Lists the signed-in user's AI chats below a card with spending limits and a new-chat button.
 * Loading, creation and errors come from AiListUiState, and every action goes out through a
 * callback. A reload fires on first show when already signed in and again each time signedIn
 * becomes true. The refresh action and all content appear only while signed in; otherwise a
 * sign-in prompt is shown.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.selvaro.app.AiListUiState
import net.selvaro.app.data.api.AiLimits
import net.selvaro.app.ui.components.EmptyState
import net.selvaro.app.ui.components.ErrorState
import net.selvaro.app.ui.components.GlassCard
import net.selvaro.app.ui.components.LoadingState
import net.selvaro.app.ui.components.SignInRequired
import net.selvaro.app.ui.components.formatDate
import net.selvaro.app.ui.components.formatJtokens

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiListScreen(
    state: AiListUiState,
    signedIn: Boolean,
    onReload: () -> Unit,
    onLogin: () -> Unit,
    onCreate: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // Runs on first composition and on every change of signedIn, but reloads only when the value
    // is true, so signing out fetches nothing.
    LaunchedEffect(signedIn) { if (signedIn) onReload() }
    Column(Modifier.fillMaxSize()) {
        CenterAlignedTopAppBar(
            title = { Text("AI") },
            actions = {
                if (signedIn) {
                    // Disabled while loading so taps can't stack reloads; a spinner replaces the
                    // icon during the load.
                    IconButton(onReload, enabled = !state.loading) {
                        if (state.loading) CircularProgressIndicator(Modifier.size(22.dp))
                        else Icon(Icons.Default.Refresh, "Обновить чаты")
                    }
                }
            },
        )
        val data = state.data
        // The order matters. The sign-in check comes first, so held data is hidden once signed
        // out. Next, the spinner shows only when nothing is held. Then the error with a retry
        // shows when there is still no data.
        when {
            !signedIn -> SignInRequired("Войдите, чтобы общаться с AI.", onLogin)
            state.loading && data == null -> LoadingState()
            data == null -> ErrorState(state.error ?: "Не удалось загрузить чаты.", onRetry = onReload)
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The limits card and the create button lead the list whether or not any chats
                // exist.
                item { AiLimitsCard(data.limits) }
                item {
                    // Disabled while a create is pending; the spinner then replaces both the icon
                    // and the label.
                    Button(onCreate, Modifier.fillMaxWidth().height(52.dp), enabled = !state.creating) {
                        if (state.creating) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                        } else {
                            Icon(Icons.Default.Add, null)
                            Text("Новый чат", Modifier.padding(start = 8.dp))
                        }
                    }
                }
                // An error while data is held shows as a row above the chats, and the chats stay
                // visible.
                state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                // Chats are keyed by id, and lazy list keys must be unique. When there are no
                // chats, the empty state takes their place.
                if (data.items.isEmpty()) item { EmptyState("Чатов пока нет", "Начните новый диалог с AI.") }
                else items(data.items, key = { it.id }) { chat ->
                    GlassCard(Modifier.fillMaxWidth(), onClick = { onOpen(chat.id) }) {
                        Text(chat.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // formatDate turns a missing updatedAt into empty text, so the row simply
                        // shows no date.
                        Text(formatDate(chat.updatedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Prints spent, limit and remaining amounts through formatJtokens; for example, usage 2.5 of a
 * 10.0 limit prints as 2.5 and 10. The remaining amount is the server's value, not computed here.
 * The ad or subscription warning appears only when adRequired is set.
 */
@Composable
private fun AiLimitsCard(limits: AiLimits) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AutoAwesome, null, tint = MaterialTheme.colorScheme.primary)
            Text("Лимит AI", Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(10.dp))
        Text("Потрачено ${formatJtokens(limits.usageJtokens)} из ${formatJtokens(limits.spendLimitJtokens)} JTokens")
        Text("Осталось ${formatJtokens(limits.spendRemainingJtokens)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (limits.adRequired) {
            Spacer(Modifier.height(8.dp))
            Text("Бесплатные запросы закончились: нужна реклама или подписка Go/Plus.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
