/*
 * Registers the device on an IO thread and refreshes the UI; only when registered and in ONLINE
 * mode does it request permissions, sync content, then start local playback.
 */
package com.fendalia.signage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.startDeviceSync(deviceName: String, macId: String){
    val status = withContext(Dispatchers.IO) {
        app.deviceRegistrationManager.registerDevice(deviceName, "demo-tenant", macId)
    }
    updateRegistrationBadge()
    updatePlaybackFullscreenMode()
    binding.statusText.text = "$status | Mode: Online"
    if (isDeviceRegistered() && currentMode == MainActivity.OperationMode.ONLINE) {
        requestPermissionsForCurrentMode()
        val syncStatus = withContext(Dispatchers.IO) {
            syncOnline(deviceName, macId)
        }
        binding.statusText.text = syncStatus
        // A summary is shown only for a status beginning with "Download complete".
        if (syncStatus.startsWith("Download complete")) {
            showSyncSummary(syncStatus)
        }
        startLocalPlaybackIfNeeded()
    }
}
