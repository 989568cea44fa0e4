/*
 * Keeps a repeating alarm that wakes WatchdogReceiver about every five minutes, plus an enabled
 * flag and a heartbeat time in the "signage-device" preferences that PlayerService also writes.
 * PlayerService stamps the heartbeat on each pass; shouldRestart calls the service stale when no
 * heartbeat exists or the last one is over ten minutes old, and startPlayerService starts it again
 * in the foreground. schedule and cancel must build the same intent and request code 101 so that
 * cancel finds the alarm schedule made.
 */
package com.fendalia.signage.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.fendalia.signage.receiver.WatchdogReceiver

object PlayerWatchdogManager {
    const val KEY_WATCHDOG_ENABLED = "watchdog_enabled"
    const val KEY_LAST_HEARTBEAT = "watchdog_last_heartbeat"
    /**
     * 5 × 60 × 1000 = 300,000 ms between alarm checks.
     */
    private const val WATCHDOG_INTERVAL_MS = 5 * 60 * 1000L
    /**
     * 600,000 ms, long enough that the service's 10-second heartbeats must have stopped for many
     * passes before a restart.
     */
    private const val WATCHDOG_STALE_MS = 10 * 60 * 1000L
    const val ACTION_CHECK_WATCHDOG = "com.fendalia.signage.action.CHECK_WATCHDOG"

    fun isEnabled(context: Context): Boolean {
        // The flag defaults to true, so a device that never stored it is treated as enabled.
        return context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
            .getBoolean(KEY_WATCHDOG_ENABLED, true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_WATCHDOG_ENABLED, enabled).apply()
        if (enabled) {
            schedule(context)
        } else {
            cancel(context)
        }
    }

    fun heartbeat(context: Context) {
        context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_HEARTBEAT, System.currentTimeMillis())
            .apply()
    }

    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        if (alarmManager == null) return
        val intent = Intent(context, WatchdogReceiver::class.java).apply {
            action = ACTION_CHECK_WATCHDOG
        }
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent, and setting an alarm with it
        // replaces any earlier alarm for the same intent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            101,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // The first check fires about 30 seconds from now; inexact repeating lets the system
            // shift the checks to batch them.
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 30_000L,
                WATCHDOG_INTERVAL_MS,
                pendingIntent
            )
            Log.d("PlayerWatchdogManager", "Watchdog scheduled")
        } catch (error: Exception) {
            Log.w("PlayerWatchdogManager", "Failed to schedule watchdog", error)
        }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        if (alarmManager == null) return
        val intent = Intent(context, WatchdogReceiver::class.java).apply {
            action = ACTION_CHECK_WATCHDOG
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and the cancel is
        // then skipped.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            101,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        )
        pendingIntent?.let { alarmManager.cancel(it) }
    }

    fun shouldRestart(context: Context): Boolean {
        val lastHeartbeat = context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
            .getLong(KEY_LAST_HEARTBEAT, 0L)
        // A zero timestamp means no heartbeat was ever stored, which counts as stale.
        if (lastHeartbeat == 0L) return true
        // A heartbeat 11 minutes old gives 660,000 > 600,000, so a restart is due.
        return System.currentTimeMillis() - lastHeartbeat > WATCHDOG_STALE_MS
    }

    /**
     * The mode goes in as an intent extra, which PlayerService prefers over its stored mode, so a
     * caller that omits it starts the service online.
     */
    fun startPlayerService(context: Context, operationMode: String = "online") {
        val intent = Intent(context, PlayerService::class.java).apply {
            putExtra("operation_mode", operationMode)
        }
        try {
            // Start failures are logged and swallowed, so the next alarm simply tries again.
            ContextCompat.startForegroundService(context, intent)
            Log.d("PlayerWatchdogManager", "Player service restarted by watchdog")
        } catch (error: Exception) {
            Log.w("PlayerWatchdogManager", "Unable to restart player service via watchdog", error)
        }
    }
}
