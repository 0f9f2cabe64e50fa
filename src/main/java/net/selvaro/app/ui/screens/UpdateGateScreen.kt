package net.selvaro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.selvaro.app.UpdateUiState

/**
 * Blocks the app until the update check passes. With a required update and an error, the download
 * button doubles as retry, so "Проверить снова" appears only for errors without a required update.
 */
@Composable
fun UpdateGateScreen(state: UpdateUiState, onCheckAgain: () -> Unit, onDownload: () -> Unit, onInstall: (String) -> Unit) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("selvaro", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        when {
            state.checking -> {
                CircularProgressIndicator()
                Text("Проверяем обновления…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            state.downloading -> {
                LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
                Text("Загрузка обновления: ${state.progress}%")
            }
            state.required -> {
                Text("Требуется обновление", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    if (state.info != null) "Доступна версия ${state.info.versionName}. Установите её, чтобы продолжить."
                    else "Установите новую версию, чтобы продолжить.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Button(onClick = onDownload, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Скачать обновление") }
                state.downloadedPath?.let { path ->
                    OutlinedButton(onClick = { onInstall(path) }, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Установить") }
                }
            }
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        if (state.error != null && !state.required) {
            Button(onClick = onCheckAgain, enabled = !state.checking, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("Проверить снова")
            }
        }
    }
}
