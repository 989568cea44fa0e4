package com.fendalia.signage

import com.fendalia.signage.content.OfflineCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Syncs from the configured USB folder off the main thread, then updates the status and playback.
private suspend fun MainActivity.syncUsbFolder() {
    val result: OfflineCacheManager.SyncResult = withContext(Dispatchers.IO) {
        app.offlineCacheManager.syncFromConfiguredUsbFolder()
    }
    binding.statusText.text = result.message
    if (result.changed) {
        showSyncSummary(formatSyncSummary(result, app.offlineCacheManager.cachedFiles()))
    }
    startLocalPlaybackIfNeeded()
}
