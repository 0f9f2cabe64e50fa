/*
 * Stores the download progress on the main dispatcher, but only while the update state is still
 * downloading.
 */
package net.selvaro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SelvaroViewModel.reportDownloadProgress(progress: Int) = withContext(Dispatchers.Main.immediate) {

    if (update.downloading) update = update.copy(progress = progress)

}
