package com.fendalia.signage

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Looper
import com.fendalia.signage.receiver.SignageDeviceAdminReceiver
import com.fendalia.signage.receiver.UsbMediaReceiver
import com.fendalia.signage.service.PlayerService
import com.fendalia.signage.service.PlayerWatchdogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ReceiversTest : SignageTestBase() {
    private val shadowApp get() = shadowOf(app)

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun watchdogCheckRestartsOnlyStaleService() {
        val check = Intent(PlayerWatchdogManager.ACTION_CHECK_WATCHDOG)
        broadcast(check)
        assertNull(shadowApp.nextStartedService)

        prefs.edit().putLong(PlayerWatchdogManager.KEY_LAST_HEARTBEAT, System.currentTimeMillis() - 11 * 60_000L).commit()
        broadcast(check)
        val started = shadowApp.nextStartedService
        assertEquals(PlayerService::class.java.name, started.component?.className)
        assertEquals("online", started.getStringExtra("operation_mode"))
    }

    @Test
    fun bootStartsScreenAndServiceButUnknownActionNothing() {
        broadcast(Intent("com.fendalia.signage.UNKNOWN"))
        assertNull(shadowApp.nextStartedActivity)
        assertNull(shadowApp.nextStartedService)

        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        assertEquals(PlayerService::class.java.name, shadowApp.nextStartedService.component?.className)

        // The mode set on the screen is the mode the service starts in after the next boot.
        prefs.edit().putString("server_base_url", "http://localhost:1").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup().get().binding.modeOffline.performClick()
        shadowApp.clearStartedServices()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("offline", shadowApp.nextStartedService.getStringExtra("operation_mode"))
    }

    @Test
    fun usbAttachStartsOfflineServiceOnlyInOfflineMode() {
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertNull(shadowApp.nextStartedService)

        prefs.edit().putString("operation_mode", "offline").commit()
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        val started = shadowApp.nextStartedService
        assertEquals(PlayerService::class.java.name, started.component?.className)
        assertEquals("offline", started.getStringExtra("operation_mode"))

        // From Android 12 the system may refuse the start while the app is in the background.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw ForegroundServiceStartNotAllowedException("background")
        }
        UsbMediaReceiver().onReceive(refusing, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    }

    @Test
    fun deviceAdminReceiverIsDeclaredWithItsPolicies() {
        val receiver = app.packageManager.getReceiverInfo(
            ComponentName(app, SignageDeviceAdminReceiver::class.java),
            PackageManager.GET_META_DATA,
        )
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission)
        assertEquals(R.xml.device_admin_receiver, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
    }
}
