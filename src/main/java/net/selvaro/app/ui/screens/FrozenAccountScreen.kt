/*
 * Renders the screen shown when an account is frozen: a card with the freeze details, a card with
 * the conversation with an administrator, and a logout button. Everything it shows comes from the
 * caller through freeze and state; the screen itself keeps only the draft message text. User
 * actions go back out through onRefresh, onSend and onLogout, so loading, sending and error
 * handling happen in the caller and return here as a new state. FreezeFact draws each label and
 * value pair in the details card.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.selvaro.app.FrozenContactUiState
import net.selvaro.app.data.api.FreezeInfo
import net.selvaro.app.ui.components.GlassCard
import net.selvaro.app.ui.components.formatDate

/**
 * The freeze argument fills the details card and state fills the conversation card. Recomposition
 * with a new state is the only way loading, sending, admin or thread changes reach this screen.
 */
@Composable
fun FrozenAccountScreen(
    username: String,
    freeze: FreezeInfo,
    state: FrozenContactUiState,
    onRefresh: () -> Unit,
    onSend: (String) -> Unit,
    onLogout: () -> Unit
) {
    // The draft is kept with rememberSaveable, so the typed text is restored when the screen is
    // recreated, for example after rotation.
    var message by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The refresh action is disabled while state.loading is true, so onRefresh cannot fire
        // again during a load that is already running.
        CenterAlignedTopAppBar(
            title = { Text("Жека") },
            actions = {
                IconButton(onClick = onRefresh, enabled = !state.loading) { Icon(Icons.Filled.Refresh, "Обновить") }
            }
        )
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            GlassCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.AcUnit, null, tint = MaterialTheme.colorScheme.error)
                    Text(
                        text = "Аккаунт заморожен",
                        modifier = Modifier.padding(start = 12.dp),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "$username, сейчас доступна только связь с администратором.",
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(16.dp))
                // A null reason is replaced here with a fixed phrase. An empty or blank reason
                // still reaches FreezeFact, which swaps in its own placeholder.
                FreezeFact("Причина", freeze.reason ?: "Решение администрации")
                FreezeFact("Срок апелляции", formatDate(freeze.deleteAt))
                // The status text, the warning text and the warning colour all depend only on
                // whether appealedAt is null. The timestamp itself is never shown.
                FreezeFact(
                    "Статус",
                    if (freeze.appealedAt == null) "Апелляция не отправлена" else "Апелляция отправлена, удаление приостановлено"
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (freeze.appealedAt == null) {
                        "Если не отправить сообщение в течение 7 дней, аккаунт и связанные данные будут окончательно удалены."
                    } else {
                        "Аккаунт останется замороженным до решения администратора."
                    },
                    color = if (freeze.appealedAt == null) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            GlassCard(Modifier.fillMaxWidth()) {
                // When the admin is not yet known, a generic word is used in place of a username.
                val adminName = state.admin?.username ?: "администратором"
                Text("Связь с $adminName", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // If the thread or its message list is null, no message rows are drawn. A message
                // is labelled with its sender's username only when the sender is an admin; every
                // other message gets the fixed "you" label.
                state.thread?.messages?.forEach { item ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        if (item.sender.isAdmin) item.sender.username else "Вы",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(item.body, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        formatDate(item.createdAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The spinner appears only while the first load runs and no thread exists yet. A
                // refresh with a thread already present keeps the old messages on screen and shows
                // no spinner.
                if (state.loading && state.thread == null) {
                    Spacer(Modifier.height(16.dp)); CircularProgressIndicator()
                }
                // The error is drawn below the messages and does not hide them.
                state.error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(16.dp))
                // Input is cut to 2000 characters, so pasting 2500 characters keeps the first 2000
                // and the counter reads 2000/2000. Without a thread, the field is labelled as an
                // appeal.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(2000) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.sending,
                    label = { Text(if (state.thread == null) "Апелляция" else "Сообщение") },
                    supportingText = {
                        Text(
                            "${message.length}/2000. Первое сообщение останавливает автоудаление."
                        )
                    },
                    minLines = 4
                )
                Spacer(Modifier.height(12.dp))
                // onSend receives the draft first, and only after that call returns is the field
                // cleared. The button stays disabled for a draft made only of spaces, while a send
                // is in progress, and while the admin is null.
                Button(
                    onClick = { onSend(message); message = "" },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = message.isNotBlank() && !state.sending && state.admin != null
                ) {
                    // While sending, a small progress indicator takes the place of the button
                    // label.
                    if (state.sending) CircularProgressIndicator(Modifier.height(22.dp), strokeWidth = 2.dp)
                    else Text(if (state.thread == null) "Отправить апелляцию" else "Отправить")
                }
            }
            // Logout has no enabled condition, so it works during loading and sending.
            OutlinedButton(onLogout, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Icon(Icons.Filled.Logout, "Выйти"); Spacer(Modifier.width(8.dp)); Text("Выйти из аккаунта")
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws a label above its value, using a placeholder when the value is empty or only whitespace.
 * The trailing 8dp spacer separates consecutive facts.
 */
@Composable
private fun FreezeFact(label: String, value: String) {
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    Text(if (value.isBlank()) "Не указано" else value, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(8.dp))
}
