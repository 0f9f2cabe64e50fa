/*
 * Hosts the Compose UI, connects it to the view model, and handles two flows. Deep links are
 * parked in pendingQgramIntent until the update state reports ready, then replayed by a
 * LaunchedEffect keyed on that flag. An update goes from downloadUpdate to installUpdate, which
 * validates the APK and may detour through the unknown-sources settings screen, with
 * pendingUpdatePath carrying the file across. It ends in launchPackageInstaller, which validates
 * again before handing the file to the system installer. Validation checks the file's location,
 * package name, version code and signer digests.
 */
package net.selvaro.app

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.security.MessageDigest
import net.selvaro.app.ui.theme.SelvaroTheme

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: SelvaroViewModel

    /** Последний обработанный QGRAM-код — защита от повторной обработки; переживает пересоздание активности. */
    private var lastQgramCode: String? = null

    /** Deep link, пришедший до готовности обновления; обрабатывается позже в [handlePendingDeepLink]. */
    private var pendingQgramIntent: Intent? = null
    /**
     * Absolute path of the validated APK that is waiting for install permission; the settings
     * result callback reads it, and it is cleared once the installer starts or an error is
     * reported.
     */
    private var pendingUpdatePath: String? = null

    /**
     * Runs when the user returns from the unknown-sources screen; the result code is ignored, and
     * only the current permission state decides whether installation continues.
     */
    private val unknownSourcesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        val path = pendingUpdatePath ?: return@registerForActivityResult
        if (packageManager.canRequestPackageInstalls()) {
            launchPackageInstaller(File(path))
        } else {
            pendingUpdatePath = null
            viewModel.reportInstallationError(
                "Android не разрешил установку из selvaro. Разрешите её в настройках и повторите.",
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as SelvaroApplication
        viewModel = ViewModelProvider(
            owner = this,
            factory = SelvaroViewModel.Factory(app.repository),
        )[SelvaroViewModel::class.java]
        // Restoring the code before handleDeepLink stops a recreated activity from exchanging the
        // code in its original intent a second time.
        lastQgramCode = savedInstanceState?.getString(LAST_QGRAM_CODE_KEY)
        // Обработать deep link из стартового intent.
        handleDeepLink(intent)
        setContent {
            SelvaroTheme {
                SelvaroApp(
                    viewModel = viewModel,
                    onOpenUrl = { url -> openCustomTab(url) },
                    onDownloadUpdate = { downloadUpdate() },
                    onInstallUpdate = { path -> installUpdate(path) },
                )
                // Когда обновление готово — обработать отложенный deep link.
                val ready = viewModel.update.ready
                // Keyed on ready, so the effect reruns each time the flag changes; the check
                // inside reads the current value, so a flip back to false does nothing.
                LaunchedEffect(ready) {
                    if (viewModel.update.ready) handlePendingDeepLink()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(LAST_QGRAM_CODE_KEY, lastQgramCode)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new intent the one that getIntent returns from now on.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Обрабатывает deep link `selvaro://oauth/qgram?code=...&status=...` и передаёт код в ViewModel.
     */
    private fun handleDeepLink(intent: Intent?) {
        // Until the update state is ready the intent is parked, replacing any intent parked
        // earlier, so only the latest link waits.
        if (!viewModel.update.ready) {
            pendingQgramIntent = intent
            return
        }
        val uri = intent?.data ?: return
        // Принимаем только selvaro://oauth/qgram, остальные deep link'и игнорируются.
        if (uri.scheme != "selvaro" || uri.host != "oauth" || uri.path != "/qgram") return
        // A link without a code is dropped; status may be absent, and null is then passed to the
        // exchange.
        val code = uri.getQueryParameter("code") ?: return
        // Идемпотентность: один и тот же code повторно не обменивается.
        if (code == lastQgramCode) return
        // The code is recorded before the exchange starts, so the same link cannot trigger another
        // exchange even if this one fails.
        lastQgramCode = code
        val status = uri.getQueryParameter("status")
        viewModel.exchangeQgram(code = code, status = status)
    }

    private fun handlePendingDeepLink() {
        val intent = pendingQgramIntent ?: return
        // Cleared first; handleDeepLink parks the intent again only if the state is no longer
        // ready.
        pendingQgramIntent = null
        handleDeepLink(intent)
    }

    private fun downloadUpdate() {
        // Nothing is downloaded without a known remote version, because that version names the
        // file and is later compared with the APK's own version code.
        val version = viewModel.update.info?.versionCode ?: return
        // Falls back to internal storage when external storage is unavailable; validateUpdateApk
        // accepts both directories.
        val directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(filesDir, "updates")
        if (!directory.isDirectory && !directory.mkdirs()) {
            viewModel.reportInstallationError("Не удалось создать папку для обновления.")
            return
        }
        // The name carries the expected version, for example versionCode 42 gives "selvaro-42.apk".
        viewModel.downloadUpdate(File(directory, "selvaro-$version.apk"))
    }

    private fun installUpdate(path: String) {
        val file = File(path)
        // Validated here before asking for permission, and again in launchPackageInstaller because
        // the file may change while the user is in settings.
        validateUpdateApk(file)?.let { error ->
            viewModel.reportInstallationError(error)
            return
        }
        // Stored before settings open, so the result callback can resume with the same file.
        pendingUpdatePath = file.absolutePath
        if (!packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            )
            // launch can throw when no activity handles the settings action; the pending path is
            // then dropped.
            runCatching { unknownSourcesLauncher.launch(settingsIntent) }.onFailure {
                pendingUpdatePath = null
                viewModel.reportInstallationError(
                    "Не удалось открыть системное разрешение на установку приложений.",
                )
            }
        } else {
            launchPackageInstaller(file)
        }
    }

    private fun launchPackageInstaller(file: File) {
        validateUpdateApk(file)?.let { error ->
            pendingUpdatePath = null
            viewModel.reportInstallationError(error)
            return
        }
        // The installer reads the file through this content URI, and the read grant added below
        // lets it do so.
        val apkUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            clipData = ClipData.newRawUri("Обновление selvaro", apkUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Success only means the installer screen opened, not that the install finished; the
        // pending path is cleared either way.
        runCatching { startActivity(installIntent) }
            .onSuccess {
                pendingUpdatePath = null
            }
            .onFailure {
                pendingUpdatePath = null
                viewModel.reportInstallationError(
                    "Android не смог открыть APK. Повторите загрузку обновления.",
                )
            }
    }

    private fun validateUpdateApk(file: File): String? {
        // A canonical path resolves symlinks and "..", so the directory check below compares real
        // locations.
        val canonicalFile = runCatching { file.canonicalFile }.getOrNull()
            ?: return "Не удалось прочитать файл обновления."
        val allowedDirectories = listOfNotNull(
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            File(filesDir, "updates"),
        ).mapNotNull { directory -> runCatching { directory.canonicalFile }.getOrNull() }
        val fileDirectory = canonicalFile.parentFile
            ?: return "Не удалось определить папку обновления."
        // The parent must equal one of the allowed directories exactly, so a file in a subfolder
        // is rejected: Download/selvaro-42.apk passes, but Download/x/selvaro-42.apk does not.
        if (fileDirectory !in allowedDirectories || !canonicalFile.isFile) {
            return "Файл обновления отсутствует или находится вне папки selvaro."
        }

        // From API 28 the certificates arrive through signingInfo; older versions fill the
        // deprecated signatures array. The same flag is used for the archive and for the installed
        // app.
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archiveInfo = packageManager.getPackageArchiveInfo(canonicalFile.path, flags)
            ?: return "Скачанный файл не является корректным APK."
        if (archiveInfo.packageName != packageName) {
            return "APK предназначен для другого приложения."
        }
        val remoteVersion = viewModel.update.info?.versionCode
            ?: return "Не удалось определить ожидаемую версию."
        // The long version code combines the major and minor parts and must exactly equal the
        // versionCode from the update info.
        if (PackageInfoCompat.getLongVersionCode(archiveInfo) != remoteVersion) {
            return "Версия внутри APK не совпадает с version.json."
        }

        val installedInfo = runCatching { packageManager.getPackageInfo(packageName, flags) }
            .getOrNull()
            ?: return "Не удалось проверить подпись установленного приложения."
        val installedSigners = signingDigests(installedInfo)
        val archiveSigners = signingDigests(archiveInfo)
        // Either set being empty fails the check. Otherwise at least one shared certificate digest
        // is enough, so an APK whose history contains the installed certificate also matches.
        if (installedSigners.isEmpty() || archiveSigners.isEmpty() ||
            installedSigners.intersect(archiveSigners).isEmpty()
        ) {
            return "APK подписан другим сертификатом и не может обновить selvaro."
        }
        return null
    }

    private fun signingDigests(packageInfo: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return emptySet()
            // With several signers, apkContentsSigners lists all current signers; with one signer,
            // the history also includes earlier certificates from key rotation.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners.toList()
            } else {
                signingInfo.signingCertificateHistory.toList()
            }
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures?.toList().orEmpty()
        }
        // Each certificate becomes a 64-character lowercase hex SHA-256 digest; masking with 0xff
        // makes byte -1 print as "ff" instead of a sign-extended value.
        return signatures.mapTo(mutableSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
    }

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val LAST_QGRAM_CODE_KEY = "last_qgram_code"
    }

    private fun openCustomTab(rawUrl: String) {
        // A URL that fails to parse opens nothing and reports nothing.
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(this, uri)
    }
}
