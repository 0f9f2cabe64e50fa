/*
 * Draws the profile screen in Jetpack Compose from a session state and an email-verification
 * state, and passes every user action out through callbacks instead of doing the work here.
 * ProfileScreen picks one of three branches: a loading view, a sign-in prompt, or the scrolling
 * profile. It chooses by whether a session check is running and whether profile data is present.
 * The profile branch stacks private cards, each reading fields of the same session profile object.
 * The only local state is the typed email code, which ProfileScreen holds and passes to
 * EmailVerificationCard; the card sends edits back through onCodeChange.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.StarPurple500
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.selvaro.app.EmailVerificationUiState
import net.selvaro.app.SessionUiState
import net.selvaro.app.data.api.Achievement
import net.selvaro.app.data.api.User
import net.selvaro.app.data.api.UserStats
import net.selvaro.app.ui.components.Avatar
import net.selvaro.app.ui.components.GlassCard
import net.selvaro.app.ui.components.LoadingState
import net.selvaro.app.ui.components.SignInRequired
import net.selvaro.app.ui.components.formatJtokens
import net.selvaro.app.ui.theme.selvaroSuccess

/**
 * Takes the session's profile as `me` and shows the full profile only when it is non-null.
 * Refresh, sign-in, wallet, verification and logout actions are all forwarded to the caller's
 * lambdas unchanged, except confirm, which also receives the current code.
 */
@Composable
fun ProfileScreen(
    session: SessionUiState,
    verification: EmailVerificationUiState,
    onRefresh: () -> Unit,
    onSignIn: () -> Unit,
    onOpenCurrency: () -> Unit,
    onSendVerification: () -> Unit,
    onConfirmEmail: (String) -> Unit,
    onLogout: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        CenterAlignedTopAppBar(
            title = { Text("Профиль") },
            actions = {
                if (session.signedIn) {
                    // The button is disabled while a check runs, so repeated taps cannot call
                    // onRefresh again mid-check. The spinner takes the icon's place, which makes
                    // the running check visible in the top bar.
                    IconButton(onClick = onRefresh, enabled = !session.checking) {
                        if (session.checking) CircularProgressIndicator(Modifier.size(22.dp))
                        else Icon(Icons.Default.Refresh, "Обновить профиль")
                    }
                }
            },
        )
        val me = session.me
        when {
            // Branch order matters: the full-screen loader appears only when a check runs and no
            // profile is cached yet. When a check runs with `me` already present, the profile
            // stays on screen and only the top-bar spinner shows progress.
            session.checking && me == null -> LoadingState(message = "Проверяем сессию")
            me == null -> SignInRequired("Профиль, подписки и настройки доступны после входа.", onSignIn)
            else -> {
                // Declared inside the profile branch, so the typed code exists only while the
                // profile is shown. rememberSaveable keeps it across configuration changes, but it
                // is discarded when the branch leaves composition, for example after sign-out.
                var emailCode by rememberSaveable { mutableStateOf("") }
                val user = me.user
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    ProfileHero(user)
                    WalletCard(user, onOpenCurrency)
                    StatsCard(me.stats)
                    // Both conditions must hold, so test accounts never see the verification card,
                    // whatever their emailVerified flag says.
                    if (!user.emailVerified && !user.isTestAccount) {
                        // The onConfirm lambda reads emailCode when it is clicked, so the caller
                        // receives the digits typed at that moment rather than the value at
                        // composition.
                        EmailVerificationCard(
                            code = emailCode,
                            onCodeChange = { emailCode = it },
                            state = verification,
                            onSend = onSendVerification,
                            onConfirm = { onConfirmEmail(emailCode) },
                        )
                    }
                    // An empty achievements list skips the card completely instead of drawing an
                    // empty card.
                    if (me.achievements.isNotEmpty()) AchievementsCard(me.achievements)
                    GlassCard(Modifier.fillMaxWidth()) {
                        Text("Аккаунт и безопасность", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(14.dp))
                        // QGram counts as linked only when `linked` is exactly true; a null qgram
                        // object or a false flag both give "Не подключён". When linked, the value
                        // is "@" followed by the username, falling back to the literal "подключён"
                        // when the username is null.
                        LinkedService(
                            title = "QGram",
                            value = if (user.qgram?.linked == true) "@${user.qgram?.username ?: "подключён"}" else "Не подключён",
                            linked = user.qgram?.linked == true,
                            icon = Icons.Default.Link,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The label comes from the username, but the linked status comes from
                        // userId. So a username with a null userId shows the name alongside the
                        // "Нет" status.
                        LinkedService(
                            title = "Roblox",
                            value = user.roblox?.username ?: "Не подключён",
                            linked = user.roblox?.userId != null,
                            icon = Icons.Default.Link,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The linked flag reuses totpEnabled, so the security row turns green
                        // exactly when TOTP is on.
                        LinkedService(
                            title = "Двухфакторная защита",
                            value = if (user.totpEnabled) "Коды TOTP включены" else "Защита не включена",
                            linked = user.totpEnabled,
                            icon = Icons.Default.Security,
                        )
                    }
                    // A session error, when present, is shown just above the logout button; null
                    // shows nothing.
                    session.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                        Text("Выйти из аккаунта")
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

@Composable
private fun ProfileHero(user: User) {
    // The banner paints a three-color gradient from the theme's container colors behind rounded
    // corners, then pads the content inside that shape.
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.primaryContainer,
                        MaterialTheme.colorScheme.secondaryContainer,
                        MaterialTheme.colorScheme.tertiaryContainer,
                    ),
                ),
                shape = RoundedCornerShape(24.dp),
            )
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(user.avatarUrl, user.username, Modifier.size(86.dp))
            Column(Modifier.padding(start = 16.dp).weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a long username shrink to leave room for the
                    // check icon, while a short one keeps its natural width.
                    Text(user.username, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f, fill = false))
                    // Either flag alone is enough to show the check mark.
                    if (user.isVerified || user.qgramVerified) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = "Подтверждённый профиль",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 6.dp).size(21.dp),
                        )
                    }
                }
                // For a normal account the line falls back in order: confirmed email, then pending
                // email, then placeholder text. For example, email null and emailPending "a@b"
                // shows "a@b". Test accounts always show the no-email-needed text.
                val emailValue = when {
                    user.isTestAccount -> "Почта не требуется"
                    else -> user.email ?: user.emailPending ?: "Почта не указана"
                }
                Text(emailValue, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProfileBadge(if (user.isOnline) "В сети" else "Не в сети", active = user.isOnline)
                    // The subscription badge appears only when the subscription, its badge and
                    // non-blank text are all present, so whitespace-only text is skipped.
                    user.subscription?.badge?.takeIf { it.isNotBlank() }?.let { ProfileBadge(it, active = true) }
                    if (user.isTestAccount) ProfileBadge("Тестовый аккаунт", active = true)
                }
            }
        }
    }
}

@Composable
internal fun ProfileBadge(label: String, active: Boolean) {
    Surface(
        shape = CircleShape,
        color = if (active) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (active) MaterialTheme.colorScheme.onTertiaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun WalletCard(user: User, onOpenCurrency: () -> Unit) {
    // The whole card is clickable and calls onOpenCurrency, and the arrow icon is decorative.
    // Tapping either balance also opens the wallet.
    GlassCard(Modifier.fillMaxWidth(), onClick = onOpenCurrency) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.onPrimaryContainer) {
                Icon(Icons.Default.StarPurple500, null, modifier = Modifier.padding(9.dp).size(22.dp))
            }
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text("Кошелёк", style = MaterialTheme.typography.titleMedium)
                Text("Покупка подписок и JTokens", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, "Открыть кошелёк")
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The two balances share the row equally by weight. jstars is shown with plain
            // toString, while JTokens go through formatJtokens.
            WalletMetric("jstars", user.jstarsBalance.toString(), Modifier.weight(1f))
            WalletMetric("JTokens", formatJtokens(user.purchasedJtokens), Modifier.weight(1f))
        }
    }
}

@Composable
private fun WalletMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun StatsCard(stats: UserStats) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            ProfileStat("Подписчики", stats.followersCount, Modifier.weight(1f))
            ProfileStat("Подписки", stats.followingCount, Modifier.weight(1f))
            ProfileStat("Комментарии", stats.commentsCount, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ProfileStat(label: String, value: Int, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), style = MaterialTheme.typography.titleLarge)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun EmailVerificationCard(
    code: String,
    onCodeChange: (String) -> Unit,
    state: EmailVerificationUiState,
    onSend: () -> Unit,
    onConfirm: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.MailOutline, null, tint = MaterialTheme.colorScheme.tertiary)
            Text("Подтвердите почту", Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        Text("После подтверждения станут доступны покупки и все функции API.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { onCodeChange(it.filter(Char::isDigit).take(6)) },
            label = { Text("Код из письма") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The error and the success message are independent nullable fields, so both lines can
        // appear at once.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        state.message?.let { Text(it, color = selvaroSuccess, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onSend, enabled = !state.loading, modifier = Modifier.weight(1f)) {
                // After a first send succeeds, the label switches to the resend wording; it still
                // calls the same onSend.
                Text(if (state.sent) "Ещё код" else "Получить код")
            }
            // Confirm needs exactly six digits and no request in flight. Because input is capped
            // at six, this means the field is full.
            Button(onClick = onConfirm, enabled = !state.loading && code.length == 6, modifier = Modifier.weight(1f)) {
                Text("Подтвердить")
            }
        }
    }
}

@Composable
private fun AchievementsCard(achievements: List<Achievement>) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Stars, null, tint = MaterialTheme.colorScheme.tertiary)
            Text("Достижения", Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(12.dp))
        // Only the first three achievements are shown, each titled by title, then name, then a
        // default. A spacer follows every item except the last shown one. For example, with five
        // items, indices 0 and 1 get spacers and index 2, the lastIndex of take(3), does not.
        achievements.take(3).forEachIndexed { index, achievement ->
            Text(achievement.title ?: achievement.name ?: "Достижение", fontWeight = FontWeight.SemiBold)
            achievement.description?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (index != achievements.take(3).lastIndex) Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
private fun LinkedService(title: String, value: String, linked: Boolean, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(
            shape = CircleShape,
            color = if (linked) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Icon(icon, null, modifier = Modifier.padding(9.dp).size(22.dp), tint = if (linked) selvaroSuccess else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            if (linked) "Готово" else "Нет",
            color = if (linked) selvaroSuccess else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
