/*
 * Drives a signage player's single screen: it restores the stored settings, binds the controls,
 * then runs a cold-boot sync (server or USB, by mode) before playback starts. Syncs, remote
 * broadcasts from PlayerService and a pending summary left in the shared preferences all end in
 * startLocalPlaybackIfNeeded. That method keeps at most one playbackLoop coroutine alive on the
 * main-thread scope. Each loop pass reads the cache version and file list, then plays either the
 * active layout's zones side by side or each cached file full screen, and starts over when the
 * cache changes. Whether the playback surface or the settings show follows whether playbackJob is
 * active, so it must be set or cleared before updatePlaybackFullscreenMode runs.
 */
package com.fendalia.signage

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.fendalia.signage.content.LayoutElement
import com.fendalia.signage.content.OfflineCacheManager
import com.fendalia.signage.content.SignageLayout
import com.fendalia.signage.content.ZoneContentItem
import com.fendalia.signage.databinding.ActivityMainBinding
import com.fendalia.signage.service.LocalUploadServer
import com.fendalia.signage.service.PlayerService
import com.fendalia.signage.service.PlayerWatchdogManager
import com.fendalia.signage.service.SignageLogManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Syncs from the configured USB folder off the main thread, then updates the status and playback.
private suspend fun MainActivity.syncUsbFolder() {
    // The copy runs on the IO dispatcher; the view updates after it resume on the calling
    // main-thread coroutine.
    val result: OfflineCacheManager.SyncResult = withContext(Dispatchers.IO) {
        app.offlineCacheManager.syncFromConfiguredUsbFolder()
    }
    binding.statusText.text = result.message
    // Only a sync that changed the cache gets the summary toast and the delayed playback restart.
    if (result.changed) {
        showSyncSummary(formatSyncSummary(result, app.offlineCacheManager.cachedFiles()))
    }
    // Called even when nothing changed, so content that is already cached still starts; it does
    // nothing while a loop is running.
    startLocalPlaybackIfNeeded()
}

/**
 * The player's one screen: settings and dashboard on one face, full-screen or zone playback on
 * the other. The helpers beside this file (startDeviceSync, syncAndStartPlayback, the bitmap,
 * PDF and video delegates, the zone helpers) run through it.
 */
class MainActivity : Activity() {
    /**
     * Chosen by modeGroup and stored as the lowercased name, "online" or "offline".
     */
    enum class OperationMode { ONLINE, OFFLINE }

    /**
     * Set once in onCreate and read by the helper functions beside this class; the private setters
     * keep them from being replaced later.
     */
    lateinit var app: SignageApplication
        private set
    lateinit var binding: ActivityMainBinding
        private set
    lateinit var preferences: SharedPreferences
        private set
    /**
     * Changed only by showModeControls; it decides whether syncs and cold boot go to the server or
     * to USB, and which permission is requested.
     */
    var currentMode = OperationMode.ONLINE
        private set

    /**
     * Main-thread scope for syncs, summaries and playback. The SupervisorJob keeps one failed
     * child from cancelling the others, and onDestroy cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The one running playbackLoop, or null; its isActive state decides whether the playback
     * surface or the settings screen shows.
     */
    private var playbackJob: Job? = null
    /**
     * The pending delayed restart after a summary; a newer summary cancels it, so only the last
     * one restarts playback.
     */
    private var summaryJob: Job? = null
    private lateinit var audioManager: AudioManager

    // The same ids that PlayerService makes, so both register one screen.
    private val deviceId get() = "screen-${Build.MODEL.replace(" ", "-").lowercase()}"
    /**
     * ANDROID_ID from the secure settings; a null or blank value becomes "unknown-device".
     */
    private val macId: String
        get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            .ifBlank { "unknown-device" }

    /**
     * PlayerService's remote commands arrive as broadcasts. The receiver is registered not
     * exported in onCreate, so only broadcasts from this app's own package reach it.
     */
    private val remoteCommandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                PlayerService.ACTION_REMOTE_PLAYBACK -> startLocalPlaybackIfNeeded()
                PlayerService.ACTION_REMOTE_STOP -> stopLocalPlayback()
                PlayerService.ACTION_REMOTE_SCREENSHOT -> captureScreenshot()
                PlayerService.ACTION_CONFIGURATION_CHANGED -> applyStoredConfiguration()
            }
        }
    }

    // PlayerService leaves its summary in the preferences; the screen shows and clears it.
    private val pendingSummaryListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_PENDING_SYNC_SUMMARY) showPendingSyncSummary()
    }

    /**
     * Order matters here. The preferences and binding must exist before restoreSettings, and
     * settings are restored before bindControls, so the restored radio checks don't fire listeners
     * that write back or ask for permissions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as SignageApplication
        preferences = getSharedPreferences("signage-device", MODE_PRIVATE)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        restoreSettings()
        bindControls()
        ContextCompat.registerReceiver(
            this,
            remoteCommandReceiver,
            IntentFilter().apply {
                addAction(PlayerService.ACTION_REMOTE_PLAYBACK)
                addAction(PlayerService.ACTION_REMOTE_STOP)
                addAction(PlayerService.ACTION_REMOTE_SCREENSHOT)
                addAction(PlayerService.ACTION_CONFIGURATION_CHANGED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The listener is held in a field because SharedPreferences keeps its listeners only
        // weakly; a lambda passed inline could be collected and stop firing.
        preferences.registerOnSharedPreferenceChangeListener(pendingSummaryListener)
        SignageLogManager.info(this, "Main screen opened in ${currentMode.name.lowercase()} mode")
        // Cold boot runs last, once the controls and receivers are ready for its result.
        runColdBoot()
    }

    override fun onResume() {
        super.onResume()
        // Picks up a summary the service stored while this screen was in the background.
        showPendingSyncSummary()
    }

    override fun onDestroy() {
        // Undoes both registrations made in onCreate. Cancelling the scope then ends any sync,
        // summary restart and playback loop, and the loop's finally clears the zone views.
        unregisterReceiver(remoteCommandReceiver)
        preferences.unregisterOnSharedPreferenceChangeListener(pendingSummaryListener)
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Activity result of the system folder picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful folder pick that returned a tree URI is stored; cancellations and
        // other request codes are ignored.
        if (requestCode != REQUEST_USB_FOLDER || resultCode != RESULT_OK || uri == null) return
        // The read grant is kept so that later syncs can still open the folder.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // Saved even when persisting the grant failed inside the runCatching above.
        app.offlineCacheManager.setUsbFolderUri(uri)
        updateUsbFolderHelp()
    }

    /**
     * Fills every control from storage; an unknown display mode value falls back to fit.
     */
    private fun restoreSettings() = with(binding) {
        applyStoredConfiguration()
        when (preferences.getString(KEY_DISPLAY_MODE, "fit")) {
            "crop" -> displayModeCrop.isChecked = true
            "stretch" -> displayModeStretch.isChecked = true
            else -> displayModeFit.isChecked = true
        }
        applyDisplayMode()
        // The seek bar spans the device's music stream range.
        volumeSeekBar.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The stored level is used, or the current stream volume when none is stored. It is
        // applied with no flags, so no volume panel appears.
        val volume = preferences.getInt(KEY_VOLUME_LEVEL, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        volumeSeekBar.progress = volume
        updateVolumeLabel(audioManager)
        usbFolderNameInput.setText(app.offlineCacheManager.getRequiredUsbFolderName())
        updateUsbFolderHelp()
        localUploadPinInput.setText(preferences.getString(KEY_LOCAL_UPLOAD_PIN, ""))
        // Shows the first IPv4 address found, which is where the local upload server listens.
        localUploadUrlText.text = "Wi-Fi upload: http://${deviceAddress()}:${LocalUploadServer.PORT}/"
        macIdText.text = "Device: $deviceId | ID: $macId"
        updateWatchdogLabel()
        updateRegistrationBadge()
    }

    private fun bindControls() = with(binding) {
        // Each mode change is written to both storages, then the controls switch and the
        // permission that matches the new mode is requested.
        modeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = if (checkedId == R.id.modeOffline) OperationMode.OFFLINE else OperationMode.ONLINE
            preferences.edit().putString(KEY_OPERATION_MODE, mode.name.lowercase()).apply()
            // BootCompletedReceiver reads the mode from device-protected storage.
            createDeviceProtectedStorageContext().getSharedPreferences("signage-device", MODE_PRIVATE)
                .edit().putString(KEY_OPERATION_MODE, mode.name.lowercase()).apply()
            showModeControls(mode)
            requestPermissionsForCurrentMode()
        }
        // The chosen display mode is stored, then applied to the full-screen image view at once.
        displayModeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.displayModeCrop -> "crop"
                R.id.displayModeStretch -> "stretch"
                else -> "fit"
            }
            preferences.edit().putString(KEY_DISPLAY_MODE, mode).apply()
            applyDisplayMode()
        }
        // "270" is stored as its own value and later maps to reverse landscape in orientationFor.
        screenOrientationGroup.setOnCheckedChangeListener { _, checkedId ->
            val orientation = when (checkedId) {
                R.id.screenOrientationPortrait -> "portrait"
                R.id.screenOrientationLandscape -> "landscape"
                R.id.screenOrientation270 -> "270"
                else -> "auto"
            }
            preferences.edit().putString(KEY_SCREEN_ORIENTATION, orientation).apply()
            requestedOrientation = orientationFor(orientation)
        }
        volumeSeekBar.setOnSeekBarChangeListener(VolumeSeekBarListener(audioManager, this@MainActivity))
        // startDeviceSync suspends, so it runs in the main scope rather than blocking the click
        // handler.
        registerDeviceButton.setOnClickListener { scope.launch { startDeviceSync(deviceId, macId) } }
        syncButton.setOnClickListener { syncContent() }
        dashboardSyncButton.setOnClickListener { syncContent() }
        // Goes straight to the configured-or-detected sync, without the picked-folder attempt that
        // syncContent makes first.
        dashboardUsbButton.setOnClickListener { runDetectedUsbSync() }
        startServiceButton.setOnClickListener {
            // Starts PlayerService as a foreground service, which the service must then confirm by
            // posting its notification.
            ContextCompat.startForegroundService(this@MainActivity, Intent(this@MainActivity, PlayerService::class.java))
            statusText.text = "Player service started"
        }
        toggleWatchdogButton.setOnClickListener {
            // Flips the stored watchdog flag; the label is then re-read from that flag.
            PlayerWatchdogManager.setEnabled(this@MainActivity, !PlayerWatchdogManager.isEnabled(this@MainActivity))
            updateWatchdogLabel()
        }
        startLocalPlaybackButton.setOnClickListener { startLocalPlaybackIfNeeded() }
        goToPlaybackButton.setOnClickListener { startLocalPlaybackIfNeeded() }
        stopLocalPlaybackButton.setOnClickListener { stopLocalPlayback() }
        saveUsbFolderButton.setOnClickListener {
            // The manager returns the name as it stored it, which may differ from what was typed,
            // so the field is refilled with the stored form.
            val stored = app.offlineCacheManager.setRequiredUsbFolderName(usbFolderNameInput.text.toString())
            usbFolderNameInput.setText(stored)
            updateUsbFolderHelp()
            statusText.text = "USB folder name saved: $stored"
        }
        selectUsbFolderButton.setOnClickListener {
            // Opens the system tree picker; its result comes back in onActivityResult under
            // REQUEST_USB_FOLDER.
            openSettings(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_USB_FOLDER)
        }
        saveLocalUploadPinButton.setOnClickListener {
            val pin = localUploadPinInput.text.toString().trim()
            // A blank PIN is refused, and the previous one stays stored.
            if (pin.isNotBlank()) preferences.edit().putString(KEY_LOCAL_UPLOAD_PIN, pin).apply()
            statusText.text = if (pin.isNotBlank()) "Upload PIN saved" else "Upload PIN can't be empty"
        }
        openDeviceSettingsButton.setOnClickListener { openSettings(Intent(Settings.ACTION_SETTINGS)) }
        openAutoStartSettingsButton.setOnClickListener {
            openSettings(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        // Tapping the playback opens the dashboard drawer over it without stopping the loop.
        playbackSurface.setOnClickListener { openDashboard() }
        dashboardPlaybackButton.setOnClickListener {
            dashboardDrawer.visibility = View.GONE
            startLocalPlaybackIfNeeded()
        }
        // Stopping playback hides the surface, which brings the settings screen back.
        dashboardSettingsButton.setOnClickListener { stopLocalPlayback() }
        dashboardNetworkButton.setOnClickListener { openSettings(Intent(Settings.ACTION_WIFI_SETTINGS)) }
        dashboardSystemButton.setOnClickListener { openSettings(Intent(Settings.ACTION_SETTINGS)) }
        dashboardDeviceInfoButton.setOnClickListener {
            // The server id falls back to "not registered" while it is blank.
            showDialog(
                "Device info",
                "Device code: $deviceId\nServer id: ${app.deviceRegistrationManager.registeredDeviceId.ifBlank { "not registered" }}" +
                    "\nID: $macId\nVersion: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})" +
                    "\nAndroid ${Build.VERSION.RELEASE} on ${Build.MODEL}",
            )
        }
        dashboardAboutButton.setOnClickListener {
            showDialog(getString(R.string.app_name), "${getString(R.string.about_message)}\n\n${getString(R.string.support_footer)}")
        }
        dashboardCloseButton.setOnClickListener { dashboardDrawer.visibility = View.GONE }
    }

    // Start-up: the branding and cold-boot screen shows the first sync, then playback starts.
    private fun runColdBoot() = with(binding) {
        // The progress shows a fixed 30% while the sync runs; no update comes until it finishes.
        brandingView.visibility = View.VISIBLE
        bootProgressBar.progress = 30
        bootProgressText.text = "30%"
        bootStatusText.text = if (currentMode == OperationMode.ONLINE) "Syncing with the server…" else "Checking USB content…"
        scope.launch {
            // Both helpers block, so they run on IO. The text they return becomes the status on
            // the boot screen and the main screen.
            val status = withContext(Dispatchers.IO) {
                if (currentMode == OperationMode.ONLINE) coldBootSyncStatus(deviceId, macId) else usbSyncResult()
            }
            bootProgressBar.progress = 100
            bootProgressText.text = "100%"
            bootStatusText.text = status
            statusText.text = status
            updateRegistrationBadge()
            brandingView.visibility = View.GONE
            // Only a status that begins with "Download complete" counts as a change summary and
            // gets the toast and refresh.
            if (status.startsWith("Download complete")) showSyncSummary(status)
            startLocalPlaybackIfNeeded()
        }
    }

    /**
     * Online mode hands the whole job to syncAndStartPlayback; offline mode tries the picked
     * folder first.
     */
    private fun syncContent() {
        if (currentMode == OperationMode.ONLINE) {
            scope.launch { syncAndStartPlayback(deviceId, macId) }
            return
        }
        scope.launch {
            // syncUsbFolder writes its result message to statusText, which the next check reads.
            syncUsbFolder()
            // Only the results without a usable picked folder name "USB folder": the detected
            // drive is tried then.
            if (binding.statusText.text.contains("USB folder")) runDetectedUsbSync()
        }
    }

    /**
     * Reports the result and starts playback. requestAccess is true here, so an empty result opens
     * the access request.
     */
    private fun runDetectedUsbSync() {
        scope.launch {
            val status = withContext(Dispatchers.IO) { syncOfflineUsb(true) }
            binding.statusText.text = status
            if (status.startsWith("Download complete")) showSyncSummary(status)
            startLocalPlaybackIfNeeded()
        }
    }

    /**
     * Registers first while no token is held. Returns the download summary when content changed,
     * else the status or the result's message.
     */
    fun syncOnline(deviceId: String, macId: String): String {
        val registration = app.deviceRegistrationManager
        // Registration runs only while no token is stored; once a token exists, syncs go straight
        // to the manifest.
        if (registration.deviceToken.isBlank()) {
            val status = registration.registerDevice(deviceId, "demo-tenant", macId)
            // This may run off the main thread, so the badge update is posted to it.
            runOnUiThread { updateRegistrationBadge() }
            // With still no token, as while approval is pending, the registration status is
            // returned and nothing is downloaded.
            if (registration.deviceToken.isBlank()) return status
        }
        val assets = app.contentSyncManager.syncLatestManifest()
        // The token goes along with the asset list; the result reports whether the cache changed.
        val result = app.offlineCacheManager.replaceWithServerAssets(assets, registration.deviceToken)
        SignageLogManager.info(this, "Online sync: ${result.message}")
        return if (result.changed) formatSyncSummary(result, app.offlineCacheManager.cachedFiles()) else result.message
    }

    /**
     * The picked folder, else the detected drive. With requestAccess, a sync that brought nothing
     * asks for the access that the offline mode needs.
     */
    fun syncOfflineUsb(requestAccess: Boolean): String {
        val result = app.offlineCacheManager.syncFromUsbConfiguredOrDetectedFolder()
        SignageLogManager.info(this, "USB sync: ${result.message}")
        // Posted to the UI thread because the request touches the activity and this may run on an
        // IO thread.
        if (requestAccess && !result.changed) runOnUiThread { requestPermissionsForCurrentMode() }
        return if (result.changed) formatSyncSummary(result, app.offlineCacheManager.cachedFiles()) else result.message
    }

    /** The same text that PlayerService.publishSyncSummary leaves for the screen. */
    fun formatSyncSummary(result: OfflineCacheManager.SyncResult, cachedFiles: List<String>): String =
        PlayerService.formatSyncSummary(result, cachedFiles)

    /**
     * Shows the text on both cards and as a toast. After SUMMARY_REFRESH_MS (5 s) it cancels the
     * running loop and starts a fresh one, so the new files play from the beginning.
     */
    fun showSyncSummary(summary: String) {
        binding.syncStatusCard.text = summary
        binding.dashboardStatusText.text = summary
        Toast.makeText(this, summary, Toast.LENGTH_LONG).show()
        summaryJob?.cancel()
        summaryJob = scope.launch {
            delay(SUMMARY_REFRESH_MS)
            // Cancelling lets playbackLoop's finally clear the zones; startLocalPlaybackIfNeeded
            // then finds no active job and launches a new loop.
            playbackJob?.cancel()
            playbackJob = null
            startLocalPlaybackIfNeeded()
        }
    }

    private fun showPendingSyncSummary() {
        val pending = preferences.getString(KEY_PENDING_SYNC_SUMMARY, "").orEmpty()
        if (pending.isBlank()) return
        // Removed before showing. The removal fires pendingSummaryListener again, which finds the
        // key empty and stops, so each summary is shown once.
        preferences.edit().remove(KEY_PENDING_SYNC_SUMMARY).apply()
        showSyncSummary(pending)
        updateRegistrationBadge()
        startLocalPlaybackIfNeeded()
    }

    /**
     * Registered means a device token is held; a server id alone only means waiting.
     */
    fun isDeviceRegistered(): Boolean = app.deviceRegistrationManager.deviceToken.isNotBlank()

    fun updateRegistrationBadge() = with(binding) {
        val registration = app.deviceRegistrationManager
        // Waiting means the server assigned an id but no token is held yet.
        val waiting = !isDeviceRegistered() && registration.registeredDeviceId.isNotBlank()
        registrationStatusText.text = when {
            isDeviceRegistered() -> "Registered: ${registration.registeredDeviceId}"
            waiting -> "Waiting for approval"
            else -> "Not registered"
        }
        registrationStatusText.setTextColor(getColor(if (isDeviceRegistered()) R.color.fendalia_success else R.color.fendalia_warning))
        pairingCodeText.visibility = if (waiting) View.VISIBLE else View.GONE
        // The QR shows only with a non-blank pairing code, since QRCodeWriter refuses empty
        // contents.
        pairingQrImage.visibility = if (waiting && registration.pairingCode.isNotBlank()) View.VISIBLE else View.GONE
        if (waiting) {
            pairingCodeText.text = "Pairing code: ${registration.pairingCode}"
            if (registration.pairingCode.isNotBlank()) pairingQrImage.setImageBitmap(qrBitmap(registration.pairingCode))
        }
    }

    /**
     * Converts the module matrix row by row. Pixel index i is column i % width and row i / width,
     * so with width 256, index 513 is column 1 of row 2; set modules become black.
     */
    private fun qrBitmap(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /** Online: the service's sync notifications. Offline: All files access, to read USB drives. */
    fun requestPermissionsForCurrentMode() {
        // The notification permission exists only from API 33; older versions grant it at install.
        if (currentMode == OperationMode.ONLINE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_PERMISSIONS)
        }
        // From API 30, All files access is granted on a settings screen rather than by a runtime
        // prompt; below that, nothing is requested here.
        if (currentMode == OperationMode.OFFLINE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()
        ) {
            openSettings(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", packageName, null)))
        }
    }

    /**
     * Reads the real stream volume rather than the seek bar, so the label shows what the system
     * applied.
     */
    fun updateVolumeLabel(audioManager: AudioManager) {
        binding.volumeValueText.text = "Volume: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)} / " +
            "${audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}"
    }

    // Re-read when the screen opens and when a remote configuration command changed them.
    private fun applyStoredConfiguration() = with(binding) {
        // Any stored value other than "offline" counts as online.
        val offline = preferences.getString(KEY_OPERATION_MODE, "online") == "offline"
        // When the checked button changes after the listeners are bound, this also fires
        // modeGroup's listener, which stores the mode again and requests permissions.
        modeGroup.check(if (offline) R.id.modeOffline else R.id.modeOnline)
        // Called directly because the listener isn't bound yet during onCreate, and it doesn't
        // fire when the button is already checked.
        showModeControls(if (offline) OperationMode.OFFLINE else OperationMode.ONLINE)
        val orientation = preferences.getString(KEY_SCREEN_ORIENTATION, "auto").orEmpty()
        screenOrientationGroup.check(
            when (orientation) {
                "portrait" -> R.id.screenOrientationPortrait
                "landscape" -> R.id.screenOrientationLandscape
                "270" -> R.id.screenOrientation270
                else -> R.id.screenOrientationAuto
            },
        )
        requestedOrientation = orientationFor(orientation)
    }

    /**
     * "270" maps to reverse landscape; "auto" and unknown values leave the choice to the system.
     */
    private fun orientationFor(orientation: String): Int = when (orientation) {
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        "270" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * The only place currentMode changes. It must run before requestPermissionsForCurrentMode so
     * the request matches the new mode.
     */
    private fun showModeControls(mode: OperationMode) {
        currentMode = mode
        binding.onlineControlsContainer.visibility = if (mode == OperationMode.ONLINE) View.VISIBLE else View.GONE
        binding.offlineControlsContainer.visibility = if (mode == OperationMode.OFFLINE) View.VISIBLE else View.GONE
    }

    /**
     * Affects only the full-screen image view; layout zones use each element's own fit instead.
     */
    private fun applyDisplayMode() {
        binding.playbackImageView.scaleType = scaleTypeFor(displayMode())
    }

    private fun displayMode(): String = preferences.getString(KEY_DISPLAY_MODE, "fit").orEmpty()

    /**
     * Crop fills the view and cuts the edges, stretch distorts to fill, and any other value fits
     * inside with bars.
     */
    private fun scaleTypeFor(mode: String) = when (mode) {
        "crop" -> ImageView.ScaleType.CENTER_CROP
        "stretch" -> ImageView.ScaleType.FIT_XY
        else -> ImageView.ScaleType.FIT_CENTER
    }

    private fun updateWatchdogLabel() {
        binding.toggleWatchdogButton.text =
            if (PlayerWatchdogManager.isEnabled(this)) "Watchdog: on (tap to turn off)" else "Watchdog: off (tap to turn on)"
    }

    private fun updateUsbFolderHelp() {
        // Shows the last segment of the picked tree URI, or a note that connected drives are
        // searched when none is picked.
        val picked = app.offlineCacheManager.getUsbFolderUri()?.lastPathSegment ?: "none picked, connected drives are searched"
        binding.usbFolderHelpText.text =
            "Required USB folder: ${app.offlineCacheManager.getRequiredUsbFolderName()}\nSelected folder: $picked"
    }

    /**
     * Takes the first IPv4 address on any interface that is up and not loopback. It gives
     * "localhost" when there is none or the lookup throws.
     */
    private fun deviceAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull() ?: "localhost"

    /**
     * A negative request code means no result is expected. A missing or forbidden settings screen
     * shows a toast instead of crashing.
     */
    private fun openSettings(intent: Intent, requestCode: Int = -1) {
        try {
            if (requestCode >= 0) startActivityForResult(intent, requestCode) else startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.restricted_settings_message, Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, R.string.restricted_settings_message, Toast.LENGTH_LONG).show()
        }
    }

    private fun showDialog(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Copies the current texts into the drawer when it opens. The drawer id prefers the server id
     * and otherwise uses the local device code.
     */
    private fun openDashboard() = with(binding) {
        val registeredId = app.deviceRegistrationManager.registeredDeviceId
        dashboardDrawer.visibility = View.VISIBLE
        drawerDeviceIdText.text = registeredId.ifBlank { deviceId }
        dashboardDeviceIdText.text = "Device code: $deviceId"
        dashboardStatusText.text = statusText.text
        dashboardConnectionText.text = "${currentMode.name.lowercase()} mode | ${registrationStatusText.text}"
        dashboardNetworkCard.text = localUploadUrlText.text
    }

    private fun captureScreenshot() {
        val root = binding.root
        // Sizes are raised to at least 1 because createBitmap throws on a zero width or height, as
        // happens before the first layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The view is drawn on the main thread; only the upload moves to IO.
        scope.launch(Dispatchers.IO) { uploadRemoteScreenshot(bitmap) }
    }

    fun startLocalPlaybackIfNeeded() {
        // Returns at once while a loop runs, so the many callers (syncs, buttons, broadcasts)
        // never start a second one.
        if (playbackJob?.isActive == true) return
        // Checked before launching, so an empty cache leaves the settings screen up instead of
        // flashing an empty surface.
        if (cachedFileEntriesForPlayback().isEmpty()) {
            binding.playerStatusCard.text = "Player: no cached content"
            return
        }
        playbackJob = scope.launch { playbackLoop() }
        // The launched job is already active, so this switches to the full-screen surface.
        updatePlaybackFullscreenMode()
        SignageLogManager.info(this, "Playback started")
    }

    private fun stopLocalPlayback() {
        // The job is cleared before the update, so the settings screen shows again.
        playbackJob?.cancel()
        playbackJob = null
        updatePlaybackFullscreenMode()
        binding.playerStatusCard.text = "Player: stopped"
        SignageLogManager.info(this, "Playback stopped")
    }

    /** Shows playback with the system bars hidden while playing, else the settings screen. */
    fun updatePlaybackFullscreenMode() = with(binding) {
        val playing = playbackJob?.isActive == true
        playbackSurface.visibility = if (playing) View.VISIBLE else View.GONE
        controlsScrollView.visibility = if (playing) View.GONE else View.VISIBLE
        if (!playing) dashboardDrawer.visibility = View.GONE
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        if (playing) insets.hide(WindowInsetsCompat.Type.systemBars()) else insets.show(WindowInsetsCompat.Type.systemBars())
    }

    // Each pass takes the cached files anew; a new sync or upload starts the pass over.
    private suspend fun playbackLoop() {
        try {
            while (true) {
                // The version is read before the listing, so a change during the pass is caught by
                // contentChanged.
                val version = app.offlineCacheManager.cacheVersion()
                val files = cachedFileEntriesForPlayback()
                // The same sorted names that cachedFiles() gives, from this one listing.
                val names = files.map { it.name }
                if (names.isEmpty()) {
                    binding.playerStatusCard.text = "Player: no cached content"
                    // Cleared before the update because this coroutine is still running; otherwise
                    // the surface would stay shown with nothing playing.
                    playbackJob = null
                    updatePlaybackFullscreenMode()
                    return
                }
                val layout = app.contentSyncManager.activeLayout()
                // A layout that played loops again with a fresh listing. A layout none of whose
                // items are cached falls through to the full-screen files.
                if (layout != null && playLayout(layout, version, names)) continue
                for (file in files) {
                    // Checked before each file, so a sync or upload ends the pass after the
                    // current file.
                    if (contentChanged(version, names)) break
                    // A file deleted since the listing is skipped.
                    if (file.exists()) showFullScreen(file)
                }
            }
        } finally {
            // Runs on a normal end and on cancellation, so the zone frames never stay behind.
            binding.layoutZoneContainer.removeAllViews()
        }
    }

    /**
     * True when the cache version moved or the list of names differs from the one the pass started
     * with.
     */
    private fun contentChanged(version: Long, names: List<String>) =
        app.offlineCacheManager.cacheVersion() != version || app.offlineCacheManager.cachedFiles() != names

    private suspend fun showFullScreen(file: File) {
        with(binding) {
            hidePlaybackViews()
            playerStatusCard.text = "Playing: ${file.name}"
            dashboardPlayerCard.text = "Now playing\n${file.name}"
            // No MIME type is known here, so the kind comes from the extension alone.
            when (kindOf(file.name, "")) {
                "video" -> {
                    playbackVideoView.visibility = View.VISIBLE
                    // playVideo itself waits for the video, so the still delay below is skipped.
                    playVideo(playbackVideoView, file, videoDurationMillis(file), displayMode())
                    return
                }
                "image" -> showStill(decodeFileBitmap(file), file)
                "pdf" -> showStill(firstPdfPageBitmap(file), file)
                "html" -> {
                    playbackWebView.visibility = View.VISIBLE
                    playbackWebView.loadUrl(Uri.fromFile(file).toString())
                }
                "text" -> showInfo(readPreviewText(file))
                else -> showInfo(file.name)
            }
            // Images, PDFs, web pages and text stay for STILL_MILLIS (10 s) before the next file.
            delay(STILL_MILLIS)
        }
    }

    /**
     * Hides all five playback views, so the next item shows alone.
     */
    private fun hidePlaybackViews() = with(binding) {
        listOf(playbackImageView, playbackVideoView, playbackWebView, playbackInfoText, layoutZoneContainer)
            .forEach { it.visibility = View.GONE }
    }

    private fun showStill(bitmap: Bitmap?, file: File) {
        if (bitmap == null) return showInfo(file.name)
        binding.playbackImageView.setImageBitmap(bitmap)
        binding.playbackImageView.visibility = View.VISIBLE
    }

    private fun showInfo(text: String) {
        binding.playbackInfoText.text = text
        binding.playbackInfoText.visibility = View.VISIBLE
    }

    /**
     * MIME type and extension are tried kind by kind, and the first match wins. "text/html" is
     * checked before the general "text/" prefix, so a page isn't shown as plain text. "Notes.TXT"
     * with a blank MIME type gives "text", and a name with no dot gives "other".
     */
    private fun kindOf(name: String, mimeType: String): String {
        val extension = name.substringAfterLast('.', "").lowercase()
        return when {
            mimeType.startsWith("image/") || extension in PlayerService.IMAGE_EXTENSIONS -> "image"
            mimeType.startsWith("video/") || extension in PlayerService.VIDEO_EXTENSIONS -> "video"
            mimeType == "application/pdf" || extension == "pdf" -> "pdf"
            mimeType == "text/html" || extension == "html" || extension == "htm" -> "html"
            mimeType.startsWith("text/") || extension == "csv" || extension == "txt" -> "text"
            else -> "other"
        }
    }

    /**
     * One frame per element, scaled from the layout's canvas to the screen. Returns false when no
     * element has a cached file, so that the full-screen pass plays instead.
     */
    private suspend fun playLayout(layout: SignageLayout, version: Long, names: List<String>): Boolean {
        // Pairs each element with those of its items whose content is cached; elements left with
        // none are dropped.
        val zones = layout.elements.map { element ->
            element to element.items.mapNotNull { item ->
                app.contentSyncManager.cachedFileForContent(item.contentId)?.let { item to it }
            }
        }.filter { it.second.isNotEmpty() }
        if (zones.isEmpty()) return false
        val container = binding.layoutZoneContainer
        hidePlaybackViews()
        // Frames from an earlier pass are removed before the new ones are added.
        container.removeAllViews()
        container.visibility = View.VISIBLE
        // Maps canvas units to screen pixels, using the display size before the root is laid out.
        // A 1920-wide canvas on a 1280-wide root gives 0.667, so an element at x 960 and width 960
        // gets a left margin of 640 and a width of 640.
        val scaleX = (binding.root.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) / layout.canvasWidth.toFloat()
        val scaleY = (binding.root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels) / layout.canvasHeight.toFloat()
        binding.playerStatusCard.text = "Playing layout: ${zones.size} zones"
        binding.dashboardPlayerCard.text = "Now playing\n${zones.joinToString { it.first.label }}"
        // coroutineScope waits for every zone loop, so playLayout returns only after all zones saw
        // a content change or were cancelled.
        coroutineScope {
            zones.forEach { (element, list) ->
                val frame = FrameLayout(this@MainActivity)
                frame.layoutParams = FrameLayout.LayoutParams(
                    (element.width * scaleX).roundToInt(),
                    (element.height * scaleY).roundToInt(),
                ).apply {
                    leftMargin = (element.x * scaleX).roundToInt()
                    topMargin = (element.y * scaleY).roundToInt()
                }
                container.addView(frame)
                launch {
                    // Each zone repeats runZonePlaylistFor in its own frame until the cache
                    // changes.
                    while (isActive && !contentChanged(version, names)) runZonePlaylistFor(frame, element, list)
                }
            }
        }
        return true
    }

    /** One pass over a zone's items; those not scheduled now are skipped. */
    suspend fun runZonePlaylist(layout: FrameLayout, element: LayoutElement, list: List<Pair<ZoneContentItem, File>>) {
        // Layout fit names map onto display modes: contain or fit gives fit, fill or stretch gives
        // stretch, and any other value gives crop.
        val mode = when (element.fit.lowercase()) {
            "contain", "fit" -> "fit"
            "fill", "stretch" -> "stretch"
            else -> "crop"
        }
        var shown = 0
        for ((item, file) in list) {
            // Unscheduled items are skipped with no delay.
            if (!app.contentSyncManager.isZoneItemScheduledNow(item.schedule)) continue
            shown += 1
            // Each item replaces the previous one in the frame.
            layout.removeAllViews()
            // Fixed only when the mode isn't "auto" and the seconds are positive. durationSec 15
            // gives 15000 ms; "auto" or 0 gives STILL_MILLIS.
            val fixed = item.durationMode != "auto" && item.durationSec > 0
            val millis = if (fixed) item.durationSec * 1000L else STILL_MILLIS
            val kind = kindOf(file.name, item.mimeType)
            when {
                kind == "video" -> {
                    val view = TextureView(this)
                    layout.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    // A fixed duration cuts the video off; otherwise its own length from
                    // videoDurationMillis is used. The continue skips the delay below because
                    // playVideo already waited.
                    playVideo(view, file, if (fixed) millis else videoDurationMillis(file), mode)
                    continue
                }
                kind == "image" || kind == "pdf" -> layout.addView(
                    ImageView(this).apply {
                        scaleType = scaleTypeFor(mode)
                        setImageBitmap(if (kind == "pdf") renderZonePdfFirstPage(file) else decodeZoneImage(file))
                    },
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                // A live item with a feed URL loads that URL, even when its file is no HTML page.
                kind == "html" || (item.live && item.feedUrl.isNotBlank()) -> layout.addView(
                    WebView(this).apply {
                        if (item.live && item.feedUrl.isNotBlank()) {
                            loadUrl(item.feedUrl)
                        } else {
                            // The file's HTML is handed to the WebView as text rather than opened
                            // by file URL.
                            loadDataWithBaseURL(null, readZoneWebText(file), "text/html", "utf-8", null)
                        }
                    },
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                else -> layout.addView(TextView(this).apply { text = readPreviewText(file) })
            }
            delay(millis)
        }
        // When nothing in the zone is scheduled, it waits 30 s before the caller's loop tries
        // again instead of spinning.
        if (shown == 0) delay(SCHEDULE_RECHECK_MS)
    }

    /** Plays on the view's surface for durationMillis, or until the video ends where that is 0. */
    private suspend fun playVideo(view: TextureView, file: File, durationMillis: Long, mode: String) {
        // The surface arrives through a listener callback, so it is awaited through a deferred.
        val surfaceDeferred = CompletableDeferred<Surface?>()
        val listener = PlayZoneVideoSurfaceListener(view, surfaceDeferred)
        view.surfaceTextureListener = listener
        // A listener set after the texture already exists would not be told of it, so the existing
        // texture is handed over directly.
        view.surfaceTexture?.let { listener.onSurfaceTextureAvailable(it, view.width, view.height) }
        // Gives up after SURFACE_TIMEOUT_MS (3 s) and skips the video.
        val surface = withTimeoutOrNull(SURFACE_TIMEOUT_MS) { awaitZoneSurface(surfaceDeferred) }
        if (surface == null) {
            SignageLogManager.warning(this, "No video surface for ${file.name}")
            return
        }
        val finished = CompletableDeferred<Unit>()
        val player = MediaPlayer()
        try {
            player.setDataSource(file.path)
            player.setSurface(surface)
            // Completion and errors both end the wait, so a broken file doesn't hold the zone
            // until the timeout.
            player.setOnCompletionListener { finished.complete(Unit) }
            player.setOnErrorListener { _, _, _ -> finished.complete(Unit) }
            player.setOnVideoSizeChangedListener { _, width, height -> scaleVideo(view, width, height, mode) }
            player.prepare()
            player.start()
            // A zero duration means play to the end, capped at MAX_VIDEO_MILLIS (30 min).
            withTimeoutOrNull(if (durationMillis > 0) durationMillis else MAX_VIDEO_MILLIS) { awaitZoneFinished(finished) }
        } catch (error: Exception) {
            SignageLogManager.warning(this, "Video ${file.name} could not play", error)
        } finally {
            // Released on every path, including cancellation of the waiting coroutine.
            player.release()
        }
    }

    // The TextureView stretches the video to its bounds; fit and crop restore the video's shape.
    private fun scaleVideo(view: TextureView, videoWidth: Int, videoHeight: Int, mode: String) {
        // Without both sizes there is no ratio to compute, which happens before layout or before
        // the video size is known.
        if (videoWidth == 0 || videoHeight == 0 || view.width == 0 || view.height == 0) return
        val viewRatio = view.width / view.height.toFloat()
        val videoRatio = videoWidth / videoHeight.toFloat()
        val matrix = Matrix()
        if (mode != "stretch") {
            // With a 1920×1080 view (ratio 1.78) and a 4:3 video (1.33), fit takes the else
            // branch: scaleX 0.75 narrows the image to 1440 px, centred with bars. Crop takes the
            // first branch: scaleY 1.33 makes it 1440 px tall, and the overflow is cut.
            val (scaleX, scaleY) = if ((videoRatio > viewRatio) == (mode == "fit")) {
                1f to viewRatio / videoRatio
            } else {
                videoRatio / viewRatio to 1f
            }
            matrix.setScale(scaleX, scaleY, view.width / 2f, view.height / 2f)
        }
        // Stretch applies the identity matrix, which undoes any earlier transform on a reused
        // view.
        view.setTransform(matrix)
    }

    /** Sampled down by powers of two to the screen's size; null where the file is no image. */
    fun decodeBitmapForDisplay(file: File): Bitmap? = try {
        // The first decode reads only the size; a file that isn't an image leaves it at zero or
        // below.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            val metrics = resources.displayMetrics
            var sample = 1
            // The sample doubles while the halved image still covers the screen. A 4000×3000 image
            // on 1920×1080 stops at 2, because 4000/4 = 1000 falls below 1920, giving 2000×1500.
            while (bounds.outWidth / (sample * 2) >= metrics.widthPixels && bounds.outHeight / (sample * 2) >= metrics.heightPixels) {
                sample *= 2
            }
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    fun renderPdfFirstPage(file: File): Bitmap? = try {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount == 0) {
                    null
                } else {
                    // Only page 0 is rendered, at one pixel per PDF point; a document with no
                    // pages gives null.
                    renderer.openPage(0).use { page ->
                        Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { bitmap ->
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }
            }
        }
    } catch (_: Throwable) {
        // PdfRenderer's native part may be missing where the platform has none.
        null
    }

    /**
     * Gives 0 when the metadata is missing, isn't a number, or the file can't be read; playVideo
     * then plays to the end.
     */
    fun extractVideoDuration(file: File): Long = try {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
    } catch (_: Exception) {
        0L
    }

    companion object {
        private const val KEY_OPERATION_MODE = "operation_mode"
        private const val KEY_SCREEN_ORIENTATION = "screen_orientation"
        private const val KEY_DISPLAY_MODE = "display_mode"
        private const val KEY_VOLUME_LEVEL = "volume_level"
        private const val KEY_LOCAL_UPLOAD_PIN = "local_upload_pin"
        private const val KEY_PENDING_SYNC_SUMMARY = "pending_sync_summary"
        /**
         * Request codes that tell the folder picker's result and the permission request apart.
         */
        private const val REQUEST_USB_FOLDER = 41
        private const val REQUEST_PERMISSIONS = 42
        private const val QR_SIZE = 256
        /**
         * How long each still, PDF, page or text item stays, and zone items without a fixed
         * duration.
         */
        private const val STILL_MILLIS = 10_000L
        /**
         * Upper bound for a video played to its end.
         */
        private const val MAX_VIDEO_MILLIS = 30 * 60_000L
        /**
         * How long playVideo waits for a TextureView surface.
         */
        private const val SURFACE_TIMEOUT_MS = 3_000L
        /**
         * Pause before a zone with nothing scheduled is checked again.
         */
        private const val SCHEDULE_RECHECK_MS = 30_000L
        /**
         * Delay between showing a summary and restarting playback.
         */
        private const val SUMMARY_REFRESH_MS = 5_000L
    }
}
