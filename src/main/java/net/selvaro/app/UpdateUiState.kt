/*
 * Holds update-check and download state as one immutable snapshot, starting with nothing checked,
 * progress at zero and no downloaded path.
 */
package net.selvaro.app

import net.selvaro.app.data.api.AppVersionInfo

data class UpdateUiState(
    val checking: Boolean = false,
    val required: Boolean = false,
    val ready: Boolean = false,
    val info: AppVersionInfo? = null,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val downloadedPath: String? = null,
    val autoInstallPending: Boolean = false,
    val error: String? = null,
)
