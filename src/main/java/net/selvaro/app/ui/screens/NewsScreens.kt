/*
 * Renders the news feed list and the single-news detail screen with its comments. Both are driven
 * only by the state objects and callbacks passed in. The detail screen keeps just two local
 * values: the draft comment and the id of the comment waiting for delete confirmation. Feed cards
 * report taps through onOpenNews with the item id. The detail screen loads itself through onLoad
 * and sends every like, comment and delete back through callbacks. The feed card and the detail
 * header share NewsImage and differ only in image height and text layout.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import net.selvaro.app.NewsDetailUiState
import net.selvaro.app.NewsUiState
import net.selvaro.app.R
import net.selvaro.app.data.api.Comment
import net.selvaro.app.data.api.NewsItem
import net.selvaro.app.ui.components.AuthorName
import net.selvaro.app.ui.components.Avatar
import net.selvaro.app.ui.components.EmptyState
import net.selvaro.app.ui.components.ErrorState
import net.selvaro.app.ui.components.GlassCard
import net.selvaro.app.ui.components.LoadingState
import net.selvaro.app.ui.components.formatDate

/**
 * Shows exactly one body, checked in order: loading wins over everything, and an error replaces
 * the list only when there are no items. For example, an error with 3 cached items still shows the
 * list, with the error text placed above it.
 */
@Composable
fun NewsFeedScreen(state: NewsUiState, onRefresh: () -> Unit, onOpenNews: (Long) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        CenterAlignedTopAppBar(
            title = { Text("Новости") },
            actions = {
                IconButton(onRefresh, enabled = !state.loading && !state.refreshing) {
                    // The spinner replaces the refresh icon while refreshing, and the button is
                    // disabled during both loading and refreshing, so onRefresh cannot fire again
                    // while a load is running.
                    if (state.refreshing) CircularProgressIndicator(Modifier.size(22.dp))
                    else Icon(Icons.Default.Refresh, "Обновить новости")
                }
            },
        )
        if (state.loading) LoadingState(message = "Загружаем новости")
        else if (state.error != null && state.page.items.isEmpty()) ErrorState(state.error, onRetry = onRefresh)
        else if (state.page.items.isEmpty()) EmptyState("Новостей пока нет", "Новые публикации появятся здесь.")
        else LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // This error row appears only on the list branch, so it marks a failed refresh without
            // hiding items that are already loaded.
            if (state.error != null) item { Text(state.error, color = MaterialTheme.colorScheme.error) }
            // Items are keyed by news id, so LazyColumn needs the ids on one page to be unique, or
            // it throws on the duplicate key.
            items(state.page.items, key = { it.id }) { item -> NewsCard(item) { onOpenNews(item.id) } }
        }
    }
}

/**
 * The whole card is one click target; the like and comment counts below only display values and
 * have no handlers of their own.
 */
@Composable
private fun NewsCard(item: NewsItem, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick) {
        // Only the presence of pinnedAt matters here; its value is never shown.
        if (item.pinnedAt != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PushPin, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.tertiary)
                Text("Закреплено", Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(12.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the author name all the spare width, which pushes the date to the
            // end of the row.
            AuthorName(item.author, Modifier.weight(1f))
            Text(formatDate(item.createdAt), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(12.dp))
        Text(item.title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        // The body is cut to four lines with an ellipsis; NewsDetailHeader shows the full text.
        Text(item.bodyText, maxLines = 4, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(14.dp))
        NewsImage(item, 190)
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (item.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, Modifier.size(20.dp), tint = if (item.likedByMe) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                Text(item.likesCount.toString(), Modifier.padding(start = 6.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.Chat, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(item.commentsCount.toString(), Modifier.padding(start = 6.dp))
            }
        }
    }
}

/**
 * Takes newsId separately from state, and that id, not the loaded item's id, is what every action
 * callback receives. Like taps from signed-out users go to onSignIn instead of the like callbacks.
 */
@Composable
fun NewsDetailScreen(
    newsId: Long,
    state: NewsDetailUiState,
    signedIn: Boolean,
    onLoad: (Long) -> Unit,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onLikeNews: (Long) -> Unit,
    onLikeComment: (Long, Long) -> Unit,
    onAddComment: (Long, String) -> Unit,
    onDeleteComment: (Long, Long) -> Unit,
) {
    // rememberSaveable keeps the draft across configuration changes and state restoration, not
    // just across recompositions.
    var commentText by rememberSaveable { mutableStateOf("") }
    // Id of the comment awaiting delete confirmation; 0 means none
    var pendingDelete by rememberSaveable { mutableLongStateOf(0L) }
    // Keyed on newsId, so onLoad runs on first composition and again only when the id changes, not
    // on every recomposition.
    LaunchedEffect(newsId) { onLoad(newsId) }

    if (pendingDelete != 0L) {
        // The comment id is read from pendingDelete at the moment of confirmation and then reset
        // to 0. Dismissing, cancelling or tapping outside the dialog only resets it, so nothing is
        // deleted.
        AlertDialog(
            onDismissRequest = { pendingDelete = 0L },
            confirmButton = { Button(onClick = { onDeleteComment(newsId, pendingDelete); pendingDelete = 0L }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { pendingDelete = 0L }) { Text("Отмена") } },
            title = { Text("Удалить комментарий?") },
            text = { Text("Это действие нельзя отменить.") },
        )
    }

    // The bottom bar stays empty until data has loaded, so neither the comment box nor the sign-in
    // button appears on the loading or error screens.
    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = { Text("Новость") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } }) },
        bottomBar = {
            if (state.data != null) {
                if (signedIn) {
                    // imePadding lifts the input row above the on-screen keyboard.
                    Row(
                        Modifier.fillMaxWidth().imePadding().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // take(2_000) caps the draft; pasting 2,500 characters keeps only the
                        // first 2,000.
                        OutlinedTextField(
                            value = commentText,
                            onValueChange = { commentText = it.take(2_000) },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Написать комментарий") },
                            maxLines = 4,
                        )
                        // Enabled only for non-blank text with no action in flight. The text is
                        // sent untrimmed and cleared right after the call, without waiting for the
                        // outcome.
                        FilledTonalIconButton(
                            onClick = { onAddComment(newsId, commentText); commentText = "" },
                            enabled = commentText.isNotBlank() && !state.actionLoading,
                        ) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить") }
                    }
                } else OutlinedButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Text("Войти, чтобы комментировать и ставить оценки")
                }
            }
        },
    ) { padding ->
        if (state.loading) LoadingState(Modifier.padding(padding))
        else if (state.data == null) ErrorState(state.error ?: "Новость не найдена.", Modifier.padding(padding)) { onLoad(newsId) }
        else LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header's like goes to onLikeNews with the screen's newsId. The header disables
            // it while actionLoading is set.
            item { NewsDetailHeader(state.data.news, signedIn, state.actionLoading, onSignIn) { onLikeNews(newsId) } }
            // With data present, an error is shown inline under the header instead of replacing
            // the content.
            if (state.error != null) item { Text(state.error, color = MaterialTheme.colorScheme.error) }
            // The count is the size of the loaded comments list, not the item's commentsCount
            // field, so it matches the cards shown below.
            item { Text("Комментарии · ${state.data.comments.size}", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleLarge) }
            // The empty state is a list item here, so the header and the comment count still
            // render above it.
            if (state.data.comments.isEmpty()) item { EmptyState("Пока без комментариев", "Первый отклик может задать тон дискуссии.") }
            else items(state.data.comments, key = { it.id }) { comment ->
                CommentCard(
                    comment = comment,
                    signedIn = signedIn,
                    onSignIn = onSignIn,
                    onLike = { onLikeComment(newsId, comment.id) },
                    onDelete = { pendingDelete = comment.id },
                )
            }
        }
    }
}

/**
 * Shows the full news item with the only interactive like button for news. Signed-out taps go to
 * onSignIn instead of onLike.
 */
@Composable
private fun NewsDetailHeader(item: NewsItem, signedIn: Boolean, actionLoading: Boolean, onSignIn: () -> Unit, onLike: () -> Unit) {
    Column {
        if (item.pinnedAt != null) {
            Text("Закреплённая публикация", color = MaterialTheme.colorScheme.tertiary)
            Spacer(Modifier.height(8.dp))
        }
        AuthorName(item.author)
        Text(formatDate(item.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        Text(item.title, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text(item.bodyText, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(16.dp))
        NewsImage(item, 240)
        Spacer(Modifier.height(16.dp))
        // Disabled while actionLoading is true, which blocks a second like request before the
        // first one settles.
        OutlinedButton(onClick = { if (signedIn) onLike() else onSignIn() }, enabled = !actionLoading) {
            Icon(if (item.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, tint = if (item.likedByMe) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            Text(item.likesCount.toString(), Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Draws the news image at a fixed height in dp, which is 190 in the feed card and 240 in the
 * detail header. The same content description is used whether the remote image or the placeholder
 * is shown.
 */
@Composable
private fun NewsImage(item: NewsItem, height: Int) {
    val description = "Изображение к новости ${item.title}"
    val modifier = Modifier.fillMaxWidth().height(height.dp)
    val imageUrl = item.imageUrl
    // A null or blank URL shows the local placeholder directly with no load attempt. Otherwise
    // AsyncImage shows the same placeholder while loading, on error, and as the fallback when the
    // model resolves to null.
    if (!imageUrl.isNullOrBlank()) {
        AsyncImage(
            model = imageUrl,
            contentDescription = description,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.drawable.news_placeholder),
            error = painterResource(R.drawable.news_placeholder),
            fallback = painterResource(R.drawable.news_placeholder),
        )
    } else {
        Image(
            painter = painterResource(R.drawable.news_placeholder),
            contentDescription = description,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Shows one comment with its author, date, body and like control. Deletion is only requested
 * through onDelete; the caller decides whether to confirm it.
 */
@Composable
private fun CommentCard(comment: Comment, signedIn: Boolean, onSignIn: () -> Unit, onLike: () -> Unit, onDelete: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(comment.author.avatarUrl, comment.author.username, Modifier.size(38.dp))
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                AuthorName(comment.author)
                Text(formatDate(comment.createdAt), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The delete icon appears only when the comment's canDelete flag is set. In
            // NewsDetailScreen its tap just marks the id for the confirmation dialog.
            if (comment.canDelete) IconButton(onDelete) { Icon(Icons.Default.Delete, "Удалить комментарий", tint = MaterialTheme.colorScheme.error) }
        }
        Spacer(Modifier.height(12.dp))
        Text(comment.body, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        // Unlike the news like button, this one is never disabled by actionLoading, so repeated
        // taps each reach onLike or onSignIn.
        TextButton(onClick = { if (signedIn) onLike() else onSignIn() }) {
            Icon(if (comment.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, Modifier.size(19.dp), tint = if (comment.likedByMe) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            Text(comment.likesCount.toString(), Modifier.padding(start = 6.dp))
        }
    }
}
