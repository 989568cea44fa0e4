package com.fendalia.signage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import com.fendalia.signage.service.PlayerService
import com.fendalia.signage.service.PlayerWatchdogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : SignageTestBase() {
    @Before
    fun pointAtNoServer() {
        // Nothing listens on port 1 here: the start-up sync fails at once.
        prefs.edit().putString("server_base_url", "http://localhost:1").commit()
    }

    @Test
    fun opensBoundWithSettingsRestored() {
        prefs.edit()
            .putString("operation_mode", "offline")
            .putString("display_mode", "crop")
            .putString("screen_orientation", "portrait")
            .putInt("volume_level", 3)
            .putString("local_upload_pin", "4321")
            .commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = activity.binding
        assertTrue(binding.modeOffline.isChecked)
        assertEquals(View.VISIBLE, binding.offlineControlsContainer.visibility)
        assertEquals(View.GONE, binding.onlineControlsContainer.visibility)
        assertTrue(binding.displayModeCrop.isChecked)
        assertTrue(binding.screenOrientationPortrait.isChecked)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(3, binding.volumeSeekBar.progress)
        assertTrue(binding.volumeValueText.text.startsWith("Volume: 3 /"))
        assertEquals("4321", binding.localUploadPinInput.text.toString())
        assertTrue(binding.localUploadUrlText.text.endsWith(":8765/"))
        waitUntil { binding.brandingView.visibility == View.GONE }
        assertEquals(binding.statusText.text, binding.bootStatusText.text)
    }

    @Test
    fun modeSwitchShowsOfflineControlsAndStoresMode() {
        val binding = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        assertEquals(View.VISIBLE, binding.onlineControlsContainer.visibility)
        binding.modeOffline.performClick()
        assertEquals("offline", prefs.getString("operation_mode", ""))
        assertEquals(View.VISIBLE, binding.offlineControlsContainer.visibility)
        assertEquals(View.GONE, binding.onlineControlsContainer.visibility)
    }

    @Test
    fun remoteConfigurationAppliesOrientation270AsReverseLandscape() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        prefs.edit().putString("screen_orientation", "270").commit()
        app.sendBroadcast(Intent(PlayerService.ACTION_CONFIGURATION_CHANGED))
        waitUntil { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE }
        assertTrue(activity.binding.screenOrientation270.isChecked)
    }

    @Test
    fun serviceAndWatchdogButtons() {
        val binding = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        binding.startServiceButton.performClick()
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(binding.toggleWatchdogButton.text.startsWith("Watchdog: on"))
        binding.toggleWatchdogButton.performClick()
        assertFalse(PlayerWatchdogManager.isEnabled(app))
        assertTrue(binding.toggleWatchdogButton.text.startsWith("Watchdog: off"))
    }

    @Test
    fun dashboardOpensOverPlaybackWithAboutAndSettings() {
        java.io.File(app.filesDir, "signage-offline/001_d.csv").writeText("item,price")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.binding
        waitUntil { screen.playbackSurface.visibility == View.VISIBLE }
        screen.playbackSurface.performClick()
        assertEquals(View.VISIBLE, screen.dashboardDrawer.visibility)
        assertEquals("screen-robolectric", screen.drawerDeviceIdText.text.toString())
        screen.dashboardAboutButton.performClick()
        val about = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(about).message.toString().endsWith(activity.getString(R.string.support_footer)))
        screen.dashboardSettingsButton.performClick()
        assertEquals(View.GONE, screen.playbackSurface.visibility)
        assertEquals(View.VISIBLE, screen.controlsScrollView.visibility)
        assertEquals(View.GONE, screen.dashboardDrawer.visibility)
    }
}
