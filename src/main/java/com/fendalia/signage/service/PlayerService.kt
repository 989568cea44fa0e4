/*
 * Runs the player's background work as a foreground service: each start refreshes the watchdog and
 * the ongoing notification, and a single coroutine loop repeats every 10 seconds. Each pass stamps
 * the watchdog heartbeat, runs a sync cycle (offline: import from a USB folder; online: register,
 * heartbeat, fetch the manifest and replace the cache), then drains and acknowledges remote
 * commands and puts the cycle's summary in the notification. The loop keeps the mode it was
 * launched with; a mode saved by a configuration command is read only on a later start whose
 * intent carries no mode extra. A failed pass is logged and retried on the next pass, and
 * onDestroy cancels the whole scope.
 */
package com.fendalia.signage.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fendalia.signage.SignageApplication
import com.fendalia.signage.content.OfflineCacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlayerService : Service() {
    /**
     * SupervisorJob keeps the scope alive if a child fails, and Dispatchers.IO suits the blocking
     * network and disk calls the loop makes.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the one sync loop; onStartCommand checks it so repeated starts never launch a second
     * loop.
     */
    private var syncJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        SignageLogManager.info(this, "Background player service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as SignageApplication
        val prefs = getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE)
        // The model name is lowercased and spaces become dashes, e.g. "Pixel 7" gives
        // "screen-pixel-7".
        val deviceId = "screen-${Build.MODEL.replace(" ", "-").lowercase()}"
        val macId = getDeviceMacId()
        // The intent extra wins, then the stored mode, which defaults to online when nothing is
        // stored.
        val mode = intent?.getStringExtra(KEY_OPERATION_MODE)
            ?: prefs.getString(KEY_OPERATION_MODE, MODE_ONLINE)
            ?: ""

        // Enabling schedules the watchdog alarm, and the immediate heartbeat keeps the watchdog
        // from judging the service stale before the loop's first pass.
        PlayerWatchdogManager.setEnabled(this, true)
        PlayerWatchdogManager.heartbeat(this)
        // This is called on every start, even when the loop is already running, because a service
        // started through startForegroundService must enter the foreground promptly.
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Signage player")
                .setContentText("Starting background sync...")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        )

        if (syncJob?.isActive == true) return START_STICKY

        syncJob = serviceScope.launch {
            while (isActive) {
                PlayerWatchdogManager.heartbeat(this@PlayerService)
                try {
                    val summary = runSyncCycle(app, deviceId, macId, mode)
                    // Commands are acknowledged under the server-assigned id once one exists,
                    // otherwise under the locally derived id.
                    executeRemoteCommands(app, app.deviceRegistrationManager.registeredDeviceId.ifBlank { deviceId })
                    pushNotification(summary)
                    SignageLogManager.info(
                        this@PlayerService,
                        "Sync cycle completed: $summary"
                    )
                } catch (error: Exception) {
                    SignageLogManager.error(
                        this@PlayerService,
                        "Sync cycle failed; service will continue",
                        error
                    )
                    pushNotification("Sync temporarily unavailable; retrying")
                }
                // The wait starts after the pass finishes, so passes are 10 seconds plus the
                // cycle's own duration apart.
                delay(SYNC_INTERVAL_MS)
            }
        }

        return START_STICKY
    }

    /**
     * Each drained command gets one acknowledgement: the status starts as completed, becomes
     * accepted for a screenshot, and becomes failed for an unknown command, a refused reboot or
     * any thrown exception.
     */
    private fun executeRemoteCommands(app: SignageApplication, deviceId: String) {
        app.deviceRegistrationManager.drainRemoteCommands().forEach { command ->
            val result = JSONObject()
            var status = "completed"
            try {
                when (command.command) {
                    "start_playback" -> sendBroadcast(Intent(ACTION_REMOTE_PLAYBACK))
                    "stop_playback" -> sendBroadcast(Intent(ACTION_REMOTE_STOP))
                    "screenshot" -> {
                        // The capture itself is left to the foreground player, so the command is
                        // acknowledged as accepted rather than completed.
                        sendBroadcast(Intent(ACTION_REMOTE_SCREENSHOT))
                        result.put("message", "Screenshot requested from foreground player")
                        status = "accepted"
                    }
                    "clear_cache" -> result.put("files_removed", app.offlineCacheManager.clearManagedCache())
                    "sync" -> app.contentSyncManager.syncLatestManifest()
                    "configuration" -> {
                        // optString yields an empty string when the key is absent, and lowercasing
                        // lets "OFFLINE" match.
                        val operationMode = command.payload.optString("operation_mode").lowercase()
                        if (operationMode == MODE_ONLINE || operationMode == MODE_OFFLINE) {
                            getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE)
                                .edit()
                                .putString(KEY_OPERATION_MODE, operationMode)
                                .apply()
                            // BootCompletedReceiver reads the mode from device-protected storage.
                            createDeviceProtectedStorageContext().getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE)
                                .edit().putString(KEY_OPERATION_MODE, operationMode).apply()
                        }
                        // Any non-blank value is stored as given, with no check against a set of
                        // orientations.
                        val orientation = command.payload.optString("orientation").lowercase()
                        if (orientation.isNotBlank()) {
                            getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE)
                                .edit()
                                .putString("screen_orientation", orientation)
                                .apply()
                        }
                        // The broadcast and the result are sent even when neither value was
                        // stored, so the result can carry empty strings.
                        sendBroadcast(Intent(ACTION_CONFIGURATION_CHANGED))
                        result.put("operation_mode", operationMode).put("orientation", orientation)
                    }
                    "restart" -> {
                        // The status stays completed; stopping leads to onDestroy, which cancels
                        // the loop.
                        stopSelf()
                    }
                    "reboot" -> {
                        // PowerManager.reboot needs a privileged permission, so an ordinary
                        // install lands in the SecurityException branch.
                        try {
                            (getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(null)
                        } catch (exception: SecurityException) {
                            status = "failed"
                            result.put("message", "Reboot requires device-owner or system privilege")
                        }
                    }
                    else -> {
                        status = "failed"
                        result.put("message", "Unsupported client command")
                    }
                }
            } catch (exception: Exception) {
                status = "failed"
                result.put("error", exception.message ?: "command failed")
            }
            // The acknowledgement sits outside the try, so if it throws, the exception reaches the
            // sync loop's catch.
            app.deviceRegistrationManager.acknowledgeCommand(
                deviceId = deviceId,
                commandId = command.commandId,
                status = status,
                result = result
            )
            SignageLogManager.info(
                this,
                "Remote command ${command.command} acknowledged as $status"
            )
        }
    }

    override fun onDestroy() {
        SignageLogManager.warning(this, "Background player service destroyed")
        // Cancelling the scope also cancels any other coroutine launched in it.
        syncJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun runSyncCycle(
        app: SignageApplication,
        deviceId: String,
        macId: String,
        mode: String
    ): String {
        // Offline mode never registers with the server or downloads content.
        if (mode == MODE_OFFLINE) {
            val usbResult = app.offlineCacheManager.syncFromUsbConfiguredOrDetectedFolder()
            // The summary is only published when the import changed something, so the screen is
            // not told to refresh after an unchanged pass.
            if (usbResult.changed) {
                publishSyncSummary(app, usbResult)
            }
            return if (usbResult.changed) {
                "Offline mode: USB ${usbResult.importedCount} files synced"
            } else {
                "Offline mode active: ${usbResult.message}"
            }
        }

        val deviceStatus = app.deviceRegistrationManager.registerDevice(
            deviceCode = deviceId,
            tenantCode = "demo-tenant",
            macId = macId
        )
        // Without a token the cycle stops before the heartbeat and content download, and
        // registration is retried on the next pass.
        if (app.deviceRegistrationManager.deviceToken.isBlank()) {
            return "Online mode waiting for registration approval"
        }
        val heartbeatStatus = app.deviceRegistrationManager.sendHeartbeat(
            deviceCode = app.deviceRegistrationManager.registeredDeviceId.ifBlank { deviceId },
            syncRequested = true
        )
        val assets = app.contentSyncManager.syncLatestManifest()
        val cacheResult = app.offlineCacheManager.replaceWithServerAssets(
            assets = assets,
            bearerToken = app.deviceRegistrationManager.deviceToken
        )
        if (cacheResult.changed) {
            publishSyncSummary(app, cacheResult)
        }
        // Only the first cached file is named, or a placeholder when the cache is empty.
        val firstCachedFile = app.offlineCacheManager.cachedFiles().firstOrNull() ?: "no local file"
        // For example: "<register status> | <heartbeat status> | <cache message> | Playing a.mp4".
        return "$deviceStatus | $heartbeatStatus | ${cacheResult.message} | Playing $firstCachedFile"
    }

    /**
     * Stores the summary text for another reader.
     */
    private fun publishSyncSummary(
        app: SignageApplication,
        result: OfflineCacheManager.SyncResult
    ) {
        // The counts come from the whole cache as it stands after the import.
        val message = formatSyncSummary(result, app.offlineCacheManager.cachedFiles())
        getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_SYNC_SUMMARY, message)
            .apply()
    }

    private fun pushNotification(message: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Signage player")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Reusing the foreground notification's id replaces that notification instead of posting a
        // second one.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 on; older releases post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Signage Player",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun getDeviceMacId(): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // A null or blank ANDROID_ID falls back to a fixed placeholder id.
        return if (androidId.isNotBlank()) androidId else "unknown-device"
    }

    companion object {
        val IMAGE_EXTENSIONS = setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "tif", "tiff", "svg"
        )
        val VIDEO_EXTENSIONS = setOf(
            "mp4", "mkv", "avi", "mov", "mpeg", "mpg", "webm", "3gp", "m4v", "flv"
        )

        /**
         * The summary that the screen shows. The image and video counts cover every cached file,
         * not only this import.
         */
        fun formatSyncSummary(result: OfflineCacheManager.SyncResult, cachedFiles: List<String>): String {
            // A name with no dot gives an empty extension that matches neither set; "clip.MP4"
            // gives "mp4" and counts as a video.
            val imageCount = cachedFiles.count {
                IMAGE_EXTENSIONS.contains(it.substringAfterLast('.', "").lowercase())
            }
            val videoCount = cachedFiles.count {
                VIDEO_EXTENSIONS.contains(it.substringAfterLast('.', "").lowercase())
            }
            // Total 5 and imported 3 give 2 failed; if imported ever exceeds total the result is
            // clamped to 0.
            val failed = (result.totalCount - result.importedCount).coerceAtLeast(0)
            return "Download complete\nTotal: ${result.totalCount} | Images: $imageCount | Videos: $videoCount\nSuccess: ${result.importedCount} | Failed: $failed\nRefreshing playback in 5 seconds..."
        }

        const val CHANNEL_ID = "signage_player_channel"
        private const val NOTIFICATION_ID = 1001
        private const val SYNC_INTERVAL_MS = 10_000L
        const val ACTION_REMOTE_PLAYBACK = "com.fendalia.signage.REMOTE_PLAYBACK"
        const val ACTION_REMOTE_STOP = "com.fendalia.signage.REMOTE_STOP"
        const val ACTION_REMOTE_SCREENSHOT = "com.fendalia.signage.REMOTE_SCREENSHOT"
        const val ACTION_CONFIGURATION_CHANGED = "com.fendalia.signage.CONFIGURATION_CHANGED"
        private const val KEY_OPERATION_MODE = "operation_mode"
        private const val KEY_PREFERENCES = "signage-device"
        private const val KEY_PENDING_SYNC_SUMMARY = "pending_sync_summary"
        private const val MODE_ONLINE = "online"
        private const val MODE_OFFLINE = "offline"
    }
}
