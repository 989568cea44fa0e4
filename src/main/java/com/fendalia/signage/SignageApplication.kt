/*
 * Builds the app-wide managers once per process and starts the local upload server and the
 * watchdog before any screen opens. The crash handler is installed first, so failures while
 * building the managers are caught.
 */
package com.fendalia.signage

import android.app.Application
import com.fendalia.signage.content.ContentSyncManager
import com.fendalia.signage.content.OfflineCacheManager
import com.fendalia.signage.device.DeviceRegistrationManager
import com.fendalia.signage.service.LocalUploadServer
import com.fendalia.signage.service.PlayerWatchdogManager
import com.fendalia.signage.service.SignageLogManager

class SignageApplication : Application() {
    lateinit var deviceRegistrationManager: DeviceRegistrationManager
        private set
    lateinit var contentSyncManager: ContentSyncManager
        private set
    lateinit var offlineCacheManager: OfflineCacheManager
        private set
    lateinit var localUploadServer: LocalUploadServer
        private set

    override fun onCreate() {
        super.onCreate()
        SignageLogManager.installCrashHandler(this)
        deviceRegistrationManager = DeviceRegistrationManager(this)
        contentSyncManager = ContentSyncManager(this)
        offlineCacheManager = OfflineCacheManager(this)
        // The server gets the PIN through a lambda that reads the same preferences file and key
        // MainActivity writes. Imports and listings go to the cache manager.
        localUploadServer = LocalUploadServer(
            this,
            {
                getSharedPreferences("signage-device", MODE_PRIVATE)
                    .getString("local_upload_pin", "")
                    .orEmpty()
            },
            { files -> offlineCacheManager.importLocalFiles(files).message },
            { offlineCacheManager.cachedFileEntries() }
        )
        localUploadServer.start()
        // Switched on at every process start, even if it was turned off from the screen before.
        PlayerWatchdogManager.setEnabled(this, true)
        PlayerWatchdogManager.heartbeat(this)
    }
}
