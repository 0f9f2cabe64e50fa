/*
 * Drives the account flow as a choice of three views: a signed-in confirmation, a TOTP code entry
 * when the state holds a challenge, or a tabbed sign-in and registration form with a QGram option.
 * Typed values stay in saveable local state and are never written back into AuthUiState. Loading,
 * error, notice and QGram-waiting come from the state. The same feedback block and full-width 52dp
 * buttons are reused across the three views.
 */
package net.selvaro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import net.selvaro.app.AuthUiState
import net.selvaro.app.ui.components.GlassCard
import net.selvaro.app.ui.theme.selvaroSuccess

/**
 * Sign-in, registration and TOTP confirmation. Typed values stay local; every action goes out
 * through a callback. Any edit or mode switch calls onClearFeedback so stale messages disappear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    state: AuthUiState,
    signedIn: Boolean,
    onBack: () -> Unit,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String) -> Unit,
    onConfirmTotp: (String) -> Unit,
    onStartQgram: (String) -> Unit,
    onContinueSignedIn: () -> Unit,
    onClearFeedback: () -> Unit,
) {
    // Every field is saveable, so it survives recreation. Switching to the sign-in tab hides email
    // and referral but keeps their values, so they return with the registration tab.
    var registerMode by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var referral by rememberSaveable { mutableStateOf("") }
    var totpCode by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        CenterAlignedTopAppBar(
            title = { Text("Аккаунт") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            },
        )
        // imePadding before verticalScroll lets the form scroll above the keyboard instead of
        // being covered by it.
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // signedIn outranks a pending TOTP challenge, which outranks the form, so the
            // challenge stays on screen until sign-in completes.
            when {
                // Feedback still shows here, so an error or notice from the step that signed the
                // user in remains visible.
                signedIn -> GlassCard(Modifier.fillMaxWidth()) {
                    Feedback(state.error, state.notice)
                    Text("Вы вошли в аккаунт.", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onContinueSignedIn, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                        Text("Продолжить")
                    }
                }
                state.totpChallenge != null -> GlassCard(Modifier.fillMaxWidth()) {
                    Text("Двухфакторная проверка", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text("Введите шесть цифр из приложения-аутентификатора.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(14.dp))
                    // Non-digits are dropped and the input is capped at six characters, so pasting
                    // "12 34-56" yields "123456". Every edit also clears old feedback.
                    OutlinedTextField(
                        value = totpCode,
                        onValueChange = { totpCode = it.filter(Char::isDigit).take(6); onClearFeedback() },
                        label = { Text("Код из приложения") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Feedback(state.error, state.notice)
                    Spacer(Modifier.height(14.dp))
                    // Enabled only at exactly six digits, and MainButton also locks it while
                    // loading.
                    MainButton("Подтвердить", state.loading, enabled = totpCode.length == 6) { onConfirmTotp(totpCode) }
                }
                else -> {
                    // The tab index mirrors registerMode: 0 is sign-in, 1 is registration. Either
                    // tab clears feedback when tapped.
                    TabRow(selectedTabIndex = if (registerMode) 1 else 0) {
                        Tab(selected = !registerMode, onClick = { registerMode = false; onClearFeedback() }, text = { Text("Вход") })
                        Tab(selected = registerMode, onClick = { registerMode = true; onClearFeedback() }, text = { Text("Регистрация") })
                    }
                    GlassCard(Modifier.fillMaxWidth()) {
                        // Username and password are shared by both tabs, so they carry over when
                        // the user switches modes.
                        AuthField(username, "Логин") { username = it; onClearFeedback() }
                        if (registerMode) {
                            AuthField(email, "Почта", KeyboardType.Email) { email = it; onClearFeedback() }
                        }
                        AuthField(password, "Пароль", KeyboardType.Password, secret = true) { password = it; onClearFeedback() }
                        if (registerMode) {
                            AuthField(referral, "Реферальный код (необязательно)") { referral = it; onClearFeedback() }
                        }
                        Feedback(state.error, state.notice)
                        Spacer(Modifier.height(14.dp))
                        if (registerMode) {
                            MainButton("Создать аккаунт", state.loading) {
                                // Username, email and referral are trimmed, but the password is
                                // sent exactly as typed, so leading or trailing spaces in it
                                // count. Referral may be empty; how that is treated is up to
                                // onRegister.
                                onRegister(username.trim(), email.trim(), password, referral.trim())
                            }
                        } else {
                            // Sign-in also trims only the username and leaves the password
                            // untouched.
                            MainButton("Войти", state.loading) { onLogin(username.trim(), password) }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Passes "register" or "login" to match the current tab, and is disabled
                        // while loading. qgramWaiting then shows the waiting row below.
                        OutlinedButton(
                            onClick = { onStartQgram(if (registerMode) "register" else "login") },
                            enabled = !state.loading,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                        ) { Text("Войти через QGram") }
                        if (state.qgramWaiting) {
                            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(10.dp))
                                Text("Ожидаем подтверждение QGram…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Single-line field with 8dp bottom spacing. A secret field masks its text with
 * PasswordVisualTransformation, and keyboardType only sets which keyboard is offered.
 */
@Composable
private fun AuthField(
    value: String,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    )
}

/** Error first, then notice; each only when present. */
@Composable
private fun Feedback(error: String?, notice: String?) {
    // Both texts can appear together, and the error is drawn above the notice.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 6.dp)) }
    notice?.let { Text(it, color = selvaroSuccess, modifier = Modifier.padding(vertical = 6.dp)) }
}

/** Disabled while loading; the spinner sits next to the label so the text stays findable. */
@Composable
private fun MainButton(text: String, loading: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Combines the caller's enabled flag with the loading lock, so a rule such as the six-digit
    // TOTP check and the in-progress state both apply.
    Button(onClick = onClick, enabled = enabled && !loading, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text)
    }
}
