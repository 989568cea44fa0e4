/*
 * Handles the watchdog's check broadcast. When the action matches and the watchdog is enabled, it
 * asks PlayerWatchdogManager whether the player heartbeat is stale and, if so, restarts the player
 * service with the stored operation mode.
 */
package com.fendalia.signage.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.fendalia.signage.service.PlayerWatchdogManager

class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action.orEmpty() != PlayerWatchdogManager.ACTION_CHECK_WATCHDOG) {
            return
        }
        if (!PlayerWatchdogManager.isEnabled(context)) {
            return
        }

        val prefs = context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
        // Defaults to "online" when no mode has been saved, so a restart without a saved mode runs
        // online.
        val operationMode = prefs.getString("operation_mode", "online").orEmpty()

        // Both the staleness test and the restart are delegated, so this receiver only decides
        // whether to ask.
        if (PlayerWatchdogManager.shouldRestart(context)) {
            Log.w(TAG, "Watchdog detected stale player heartbeat. Restarting service.")
            PlayerWatchdogManager.startPlayerService(context, operationMode)
        }
    }

    companion object {
        private const val TAG = "WatchdogReceiver"
    }
}
