/*
 * Responds to boot, unlock and screen-on broadcasts by re-arming the player watchdog, bringing the
 * main activity to the front and starting the player service in the foreground. The stored
 * operation mode is read first and passed to the service as an extra. Launch errors the system
 * raises at boot are logged and swallowed, and any other error is rethrown.
 */
package com.fendalia.signage.receiver

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.fendalia.signage.MainActivity
import com.fendalia.signage.service.PlayerService
import com.fendalia.signage.service.PlayerWatchdogManager

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action becomes an empty string, which matches no branch, so the
        // receiver does nothing.
        when (intent?.action.orEmpty()) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_SCREEN_ON -> {
                // From API 24 the preferences come from device-protected storage, which can be
                // read before the user unlocks the device, so the mode is available on a locked
                // boot.
                val storageContext =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        context.createDeviceProtectedStorageContext()
                    } else {
                        context
                    }
                val prefs = storageContext.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
                // Defaults to "online" when no mode has been saved.
                val operationMode = prefs.getString("operation_mode", "online").orEmpty()
                // The watchdog is enabled and given a heartbeat before any launch, so this still
                // happens if both launches below fail.
                PlayerWatchdogManager.setEnabled(context, true)
                PlayerWatchdogManager.heartbeat(context)

                val activityIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP
                    // with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )
                }
                // runCatching catches every throwable, so the else branch rethrows anything other
                // than the three listed types.
                runCatching {
                    context.startActivity(activityIntent)
                }.onFailure { error ->
                    when (error) {
                        is ActivityNotFoundException -> Log.w(TAG, "Main activity not found during boot launch", error)
                        is IllegalStateException -> Log.w(TAG, "Boot-time activity launch blocked by system", error)
                        is SecurityException -> Log.w(TAG, "Boot-time activity launch denied by system", error)
                        else -> throw error
                    }
                }

                val serviceIntent = Intent(context, PlayerService::class.java).apply {
                    putExtra("operation_mode", operationMode)
                }
                runCatching {
                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService below that.
                    ContextCompat.startForegroundService(context, serviceIntent)
                }.onFailure { error ->
                    when (error) {
                        is IllegalStateException -> Log.w(TAG, "Boot-time foreground service start blocked by system", error)
                        is SecurityException -> Log.w(TAG, "Boot-time foreground service start denied by system", error)
                        else -> throw error
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "BootCompletedReceiver"
    }
}
