/*
 * Searches users by name. The query lives in PeopleUiState, and each edit goes straight to
 * onSearch; results, loading, refreshing and errors also come from the state. onLoad runs when the
 * screen enters composition. Refresh is blocked while either a load or a refresh runs. Each result
 * is a card with an avatar, a verified name and online status that opens that user's profile.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.selvaro.app.PeopleUiState
import net.selvaro.app.data.api.User
import net.selvaro.app.ui.components.Avatar
import net.selvaro.app.ui.components.EmptyState
import net.selvaro.app.ui.components.ErrorState
import net.selvaro.app.ui.components.GlassCard
import net.selvaro.app.ui.components.LoadingState
import net.selvaro.app.ui.components.VerifiedName
import net.selvaro.app.ui.theme.selvaroSuccess

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleScreen(
    state: PeopleUiState,
    onLoad: () -> Unit,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpenUser: (Long) -> Unit,
) {
    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    Column(Modifier.fillMaxSize()) {
        // The refresh action is disabled during a load or a refresh, but only a refresh swaps the
        // icon for a spinner; a plain load shows the disabled icon.
        CenterAlignedTopAppBar(
            title = { Text("Поиск") },
            actions = {
                IconButton(onRefresh, enabled = !state.loading && !state.refreshing) {
                    if (state.refreshing) CircularProgressIndicator(Modifier.size(22.dp))
                    else Icon(Icons.Default.Refresh, "Обновить")
                }
            },
        )
        // The field is controlled by state.query, so typed characters appear only after onSearch
        // updates the state.
        OutlinedTextField(
            value = state.query,
            onValueChange = onSearch,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("Имя пользователя") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
        )
        // Full-screen states only when nothing is held; otherwise results stay and errors become a banner.
        when {
            // The checks run in order, so a load with no items shows the spinner even if an old
            // error is still set.
            state.loading && state.items.isEmpty() -> LoadingState()
            // Retry calls onRefresh rather than onLoad.
            state.error != null && state.items.isEmpty() -> ErrorState(state.error, onRetry = onRefresh)
            // The empty result needs initialized, so an empty list that was never searched falls
            // through to an empty LazyColumn instead.
            state.initialized && state.items.isEmpty() -> EmptyState("Никого не нашли", "Попробуйте другое имя.")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (state.error != null) item { Text(state.error, color = MaterialTheme.colorScheme.error) }
                // Keyed by user id, which must be unique within the list.
                items(state.items, key = { it.id }) { user -> UserCard(user) { onOpenUser(user.id) } }
            }
        }
    }
}

/**
 * A user counts as verified when either isVerified or qgramVerified is set, as in AuthorName.
 * isOnline picks both the status text and its color. weight(1f) gives the name column the
 * remaining width so the name can ellipsize.
 */
@Composable
private fun UserCard(user: User, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(user.avatarUrl, user.username, Modifier.size(48.dp))
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                VerifiedName(user.username, user.isVerified || user.qgramVerified, MaterialTheme.typography.titleMedium, 18.dp)
                Text(
                    if (user.isOnline) "В сети" else "Не в сети",
                    color = if (user.isOnline) selvaroSuccess else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
