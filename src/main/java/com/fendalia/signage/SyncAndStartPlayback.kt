/*
 * Syncs content on an IO thread, shows the resulting status, summarises completed downloads, then
 * updates fullscreen mode and starts playback.
 */
package com.fendalia.signage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.syncAndStartPlayback(deviceId: String, macId: String){
    val status = withContext(Dispatchers.IO) { syncOnline(deviceId, macId) }
    binding.statusText.text = status
    if (status.startsWith("Download complete")) {
        showSyncSummary(status)
    }
    updatePlaybackFullscreenMode()
    startLocalPlaybackIfNeeded()
}
