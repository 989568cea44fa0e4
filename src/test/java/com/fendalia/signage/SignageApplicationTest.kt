package com.fendalia.signage

import android.app.AlarmManager
import com.fendalia.signage.service.SignageLogManager
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignageApplicationTest : SignageTestBase() {
    @Test
    fun startWritesLogServesUploadsAndArmsWatchdog() {
        val log = File(app.filesDir, "logs/signage.log")
        assertTrue(log.readText().contains("[INFO] Application started"))
        val page = URL("http://localhost:8765/").readText()
        assertTrue(page.contains("Enter the PIN to view available content."))
        // A stray percent escape ends its own request, not the app.
        runCatching { URL("http://localhost:8765/?pin=%zz").readText() }
        Thread.sleep(500)
        assertFalse(log.readText().contains("[FATAL]"))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertNotNull(alarm)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm!!.type)
    }

    @Test
    fun logRotatesPastLimitKeepingThreeArchives() {
        val entry = "x".repeat(10_000)
        repeat(110) { SignageLogManager.info(app, entry) }
        val logs = File(app.filesDir, "logs")
        assertTrue(File(logs, "signage.log").length() <= 256 * 1024)
        (1..3).forEach { assertTrue(File(logs, "signage.log.$it").exists()) }
        assertFalse(File(logs, "signage.log.4").exists())
        assertFalse(File(logs, "signage.log.3").readText().contains("Application started"))
    }
}
