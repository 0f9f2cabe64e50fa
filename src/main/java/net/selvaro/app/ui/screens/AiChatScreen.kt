/*
 * Renders one AI chat. It loads the chat by id, shows messages as bubbles on the user's or the
 * AI's side, and sends new text from a bottom input bar. Data, loading, sending and errors all
 * come from AiChatUiState; the screen itself keeps only the draft text and the list scroll
 * position. The load runs again when id changes. The list scrolls to the newest row when the
 * message count or the sending flag changes. The input bar appears only once chat data exists.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.selvaro.app.AiChatUiState
import net.selvaro.app.data.api.AiMessage
import net.selvaro.app.ui.components.ErrorState
import net.selvaro.app.ui.components.LoadingState

/**
 * The draft text is saveable, so it survives configuration changes. Sending hands the untrimmed
 * text to onSend and clears the draft right away, without waiting for any result.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiChatScreen(
    id: Long,
    state: AiChatUiState,
    onLoad: (Long) -> Unit,
    onBack: () -> Unit,
    onSend: (Long, String) -> Unit,
    onOpenAiPage: () -> Unit,
) {
    var text by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keyed on id, so opening a different chat reloads, while a recomposition with the same id
    // does not.
    LaunchedEffect(id) { onLoad(id) }
    // orEmpty gives the scroll effect and the list an empty list while data is still null.
    val messages = state.data?.messages.orEmpty()
    // Keep the newest message (or the typing row) in view.
    LaunchedEffect(messages.size, state.sending) {
        // Index of the last row: the messages, plus the typing row while sending. With 5 messages
        // and sending, the index is 5 (the typing row). With no messages and not sending, it is -1
        // and no scroll happens. The error row is not counted.
        val last = messages.size - 1 + if (state.sending) 1 else 0
        if (last >= 0) listState.animateScrollToItem(last)
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(state.data?.chat?.title ?: "AI-чат", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } },
                actions = { IconButton(onOpenAiPage) { Icon(Icons.Default.OpenInBrowser, "Открыть AI на сайте") } },
            )
        },
        bottomBar = {
            if (state.data != null) {
                // imePadding keeps the bar above the keyboard. The bar is absent until data
                // exists, so nothing can be sent before the chat loads.
                Row(
                    Modifier.fillMaxWidth().imePadding().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Сообщение") },
                        maxLines = 4,
                    )
                    // Enabled only for non-blank text while no send is running, which prevents a
                    // second send during a pending one.
                    FilledTonalIconButton(
                        onClick = { onSend(id, text); text = "" },
                        enabled = text.isNotBlank() && !state.sending,
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить") }
                }
            }
        },
    ) { padding ->
        val data = state.data
        // Held data outranks loading, so a reload keeps the messages visible and the spinner shows
        // only on a first load. With no data and no load running, the error, or a not-found text,
        // shows with a retry that calls onLoad again.
        when {
            state.loading && data == null -> LoadingState(Modifier.padding(padding))
            data == null -> ErrorState(state.error ?: "Чат не найден.", Modifier.padding(padding)) { onLoad(id) }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // No keys: ids come from Gson and may be missing (0) or repeated.
                items(messages) { message -> AiMessageBubble(message) }
                // The typing row comes right after the messages, which matches the scroll target
                // computed above.
                if (state.sending) item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("AI печатает…", Modifier.padding(start = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // An error while data is held becomes a final list row instead of replacing the
                // messages.
                state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            }
        }
    }
}

/**
 * Any role other than "user" is drawn on the AI side: start-aligned, with surfaceVariant colors
 * and the AI label. Bubbles are capped at 320dp wide, so long replies wrap.
 */
@Composable
private fun AiMessageBubble(message: AiMessage) {
    val mine = message.role == "user"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (mine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                Text(if (mine) "Вы" else "AI", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                // Gson may leave content null despite the non-null type.
                Text(message.content.orEmpty(), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
