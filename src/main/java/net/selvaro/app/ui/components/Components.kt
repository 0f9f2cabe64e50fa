/*
 * Shared Compose building blocks and formatters used by the screens. A translucent rounded card
 * becomes clickable only when a handler is passed. The loading, error and sign-in states share one
 * private full-size centered column, while the empty state fills only the width so it can sit
 * inside a list. Avatar and the verified-name row turn user fields into a picture or initial and a
 * name with a check mark. Two plain functions turn server timestamps and JToken amounts into
 * display strings.
 */
package net.selvaro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import net.selvaro.app.data.api.Author
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Branches between two Card calls because only the clickable one accepts onClick. Both branches
 * share the 24dp rounded shape, a surfaceVariant background at 55% alpha, and the same padded
 * inner column.
 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
    // Wraps the caller's ColumnScope content in a Column with 18dp padding, so every card gets the
    // same inset whether or not it is clickable.
    val inner: @Composable ColumnScope.() -> Unit = { Column(Modifier.padding(18.dp), content = content) }
    if (onClick != null) Card(onClick = onClick, modifier = modifier, shape = shape, colors = colors, content = inner)
    else Card(modifier = modifier, shape = shape, colors = colors, content = inner)
}

/**
 * The caller's modifier comes first, so insets such as Scaffold padding apply before this column's
 * own 24dp. Children are spaced 12dp apart, and the group is centred both vertically and
 * horizontally.
 */
@Composable
private fun CenteredColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Shows a spinner with an optional caption below it; when message is null, only the spinner is
 * drawn.
 */
@Composable
fun LoadingState(modifier: Modifier = Modifier, message: String? = null) {
    CenteredColumn(modifier) {
        CircularProgressIndicator()
        message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) }
    }
}

/**
 * Shows the message in the error color above a 52dp retry button that calls onRetry.
 */
@Composable
fun ErrorState(body: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    CenteredColumn(modifier) {
        Text(body, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Button(onClick = onRetry, modifier = Modifier.height(52.dp)) { Text("Повторить") }
    }
}

/**
 * Unlike the loading and error states, it fills only the width, so it can be placed as an ordinary
 * list item, as AiListScreen does.
 */
@Composable
fun EmptyState(title: String, body: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/**
 * Shows a prompt and a sign-in button inside CenteredColumn, with no modifier from the caller.
 */
@Composable
fun SignInRequired(body: String, onSignIn: () -> Unit) {
    CenteredColumn(Modifier) {
        Text(body, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Button(onClick = onSignIn, modifier = Modifier.height(52.dp)) { Text("Войти") }
    }
}

/**
 * A null or blank URL falls back to the first character of name, uppercased, on a primaryContainer
 * circle; an empty name shows "?". For example, url null and name "anna" give "A". The caller's
 * modifier sets the size in both branches.
 */
@Composable
fun Avatar(url: String?, name: String, modifier: Modifier = Modifier) {
    if (!url.isNullOrBlank()) {
        AsyncImage(
            model = url,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = modifier.clip(CircleShape),
        )
    } else {
        Box(
            modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // Char.uppercase returns a String, so for some letters the initial can be more than
            // one character.
            Text(
                name.firstOrNull()?.uppercase() ?: "?",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Counts an author as verified when either isVerified or qgramVerified is true. The username is
 * drawn in semibold titleSmall with a 16dp check mark.
 */
@Composable
fun AuthorName(author: Author, modifier: Modifier = Modifier) = VerifiedName(
    author.username,
    author.isVerified || author.qgramVerified,
    MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
    16.dp,
    modifier,
)

/** A name that ellipsizes, followed by the check mark of a verified profile. */
@Composable
fun VerifiedName(name: String, verified: Boolean, style: TextStyle, iconSize: Dp, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Weight with fill = false lets a long name shrink and ellipsize, leaving room for the
        // icon, without stretching a short name. The check mark therefore stays right after the
        // text.
        Text(name, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        if (verified) {
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = "Подтверждённый профиль",
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 4.dp).size(iconSize),
            )
        }
    }
}

/**
 * Pattern of day.month.year with 24-hour time. It is built once and shared, which
 * DateTimeFormatter allows because it is immutable and thread-safe.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * Returns "" for null or blank input. Otherwise it parses the value as a date-time with an offset,
 * falls back to a plain Instant, and shows the result in the device's time zone. If both parses
 * fail, the raw input is returned unchanged.
 */
fun formatDate(value: String?): String {
    if (value.isNullOrBlank()) return ""
    // recoverCatching runs only when the offset parse fails. getOrNull turns a second failure into
    // null, which the elvis then maps to the raw value.
    val instant = runCatching { OffsetDateTime.parse(value).toInstant() }
        .recoverCatching { Instant.parse(value) }
        .getOrNull() ?: return value
    return dateFormatter.format(instant.atZone(ZoneId.systemDefault()))
}

/**
 * Whole numbers print with no decimals. Other values round to two places and then drop trailing
 * zeros and the dot, and Locale.US forces a dot separator. For example, 3.0 gives "3", 2.5 gives
 * "2.5", 0.456 gives "0.46", and 2.999 rounds to "3.00", which trims to "3".
 */
fun formatJtokens(value: Double): String =
    if (value % 1.0 == 0.0) String.format(Locale.US, "%.0f", value)
    else String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
