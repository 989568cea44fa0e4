/*
 * Starts the player service in offline mode when media is mounted or a USB device is attached, but
 * only if the stored operation mode is already offline. It re-arms the watchdog before requesting
 * the foreground start.
 */
package com.fendalia.signage.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.fendalia.signage.service.PlayerService
import com.fendalia.signage.service.PlayerWatchdogManager

class UsbMediaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The empty branch lets the two actions continue; any other action, or a null intent,
        // returns here.
        when (intent?.action.orEmpty()) {
            Intent.ACTION_MEDIA_MOUNTED,
            UsbManager.ACTION_USB_DEVICE_ATTACHED,
            -> Unit
            else -> return
        }
        // Unlike the boot receiver, this reads the credential-protected preferences through the
        // plain context.
        val prefs = context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
        val operationMode = prefs.getString(KEY_OPERATION_MODE, MODE_ONLINE).orEmpty()
        // A stored "online" or a missing key, which defaults to "online", returns without starting
        // anything.
        if (operationMode != MODE_OFFLINE) {
            return
        }
        PlayerWatchdogManager.setEnabled(context, true)
        PlayerWatchdogManager.heartbeat(context)

        val serviceIntent = Intent(context, PlayerService::class.java).apply {
            // The extra is always offline, because only offline mode reaches this point.
            putExtra(KEY_OPERATION_MODE, MODE_OFFLINE)
        }
        Log.i(TAG, "USB connected. Starting player service for immediate offline sync.")
        // Only IllegalStateException is caught here; a SecurityException propagates to the caller.
        try {
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (error: IllegalStateException) {
            // From Android 12 the system refuses the start while the app is in the background.
            Log.w(TAG, "USB-triggered foreground service start blocked by system", error)
        }
    }

    companion object {
        private const val TAG = "UsbMediaReceiver"
        private const val KEY_OPERATION_MODE = "operation_mode"
        private const val MODE_OFFLINE = "offline"
        private const val MODE_ONLINE = "online"
    }
}
