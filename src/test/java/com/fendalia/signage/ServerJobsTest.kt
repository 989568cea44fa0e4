package com.fendalia.signage

import android.content.pm.ActivityInfo
import android.view.View
import com.fendalia.signage.service.PlayerService
import com.fendalia.signage.stub.SignageServerStub
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric

class ServerJobsTest : SignageTestBase() {
    @get:Rule
    val temporary = TemporaryFolder()
    private lateinit var folder: File
    private lateinit var server: SignageServerStub

    @Before
    fun startServer() {
        folder = temporary.newFolder("server")
        File(folder, "media").mkdirs()
        File(folder, "media/a.csv").writeText("item,price\ntea,2")
        manifest("""{"content_id": "a", "name": "a.csv", "url": "media/a.csv"}""", """{"content_id": "b", "name": "b.png", "url": "media/gone.png"}""")
        server = SignageServerStub(folder).start()
        prefs.edit().putString("server_base_url", server.baseUrl).commit()
    }

    @After
    fun stopServer() = server.stop()

    private fun manifest(vararg assets: String) =
        File(folder, "manifest.json").writeText("""{"assets": [${assets.joinToString()}]}""")

    private fun openScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitUntil { activity.binding.brandingView.visibility == View.GONE }
    }

    @Test
    fun registerButtonWaitsForApprovalThenSyncsAndPlays() {
        val screen = openScreen().binding
        assertEquals("Waiting for approval", screen.registrationStatusText.text.toString())
        assertTrue(screen.statusText.text.startsWith("Waiting for approval: pairing code "))
        assertEquals(View.VISIBLE, screen.pairingQrImage.visibility)
        assertTrue(File(folder, "registrations/screen-robolectric.json").exists())

        File(folder, "auto-approve").createNewFile()
        screen.registerDeviceButton.performClick()
        waitUntil { screen.playerStatusCard.text.startsWith("Playing") }
        assertEquals("Registered: screen-robolectric", screen.registrationStatusText.text.toString())
        assertEquals(View.GONE, screen.pairingQrImage.visibility)
        assertTrue(screen.syncStatusCard.text.contains("Total: 2 | Images: 0 | Videos: 0\nSuccess: 1 | Failed: 1"))
        assertEquals(listOf("001_a.csv"), app.offlineCacheManager.cachedFiles())
        assertEquals("Playing: 001_a.csv", screen.playerStatusCard.text.toString())
        assertEquals("item,price\ntea,2", screen.playbackInfoText.text.toString())
    }

    @Test
    fun syncButtonFetchesChangedManifest() {
        File(folder, "auto-approve").createNewFile()
        val screen = openScreen().binding
        assertEquals(listOf("001_a.csv"), app.offlineCacheManager.cachedFiles())
        // A failed asset is fetched again by the next sync; until it arrives the content stays.
        val version = app.offlineCacheManager.cacheVersion()
        screen.syncButton.performClick()
        waitUntil { screen.statusText.text == "Server sync incomplete: 1 of 2 assets failed" }
        assertEquals(version, app.offlineCacheManager.cacheVersion())
        File(folder, "media/gone.png").writeText("png")
        screen.syncButton.performClick()
        waitUntil { app.offlineCacheManager.cachedFiles() == listOf("001_a.csv", "002_b.png") }
        File(folder, "media/c.html").writeText("<p>new</p>")
        manifest("""{"content_id": "c", "name": "c.html", "url": "media/c.html"}""")
        screen.syncButton.performClick()
        waitUntil { app.offlineCacheManager.cachedFiles() == listOf("001_c.html") }
        waitUntil { screen.statusText.text.startsWith("Download complete\nTotal: 1") }
        screen.syncButton.performClick()
        waitUntil { screen.statusText.text == "Server content already up to date" }
    }

    @Test
    fun serviceRunsHeartbeatCommandsAndLeavesSummaryForScreen() {
        val activity = openScreen()
        File(folder, "approved").mkdirs()
        File(folder, "approved/screen-robolectric").createNewFile()
        File(folder, "commands").mkdirs()
        File(folder, "commands/c1.json").writeText("""{"command": "screenshot"}""")
        File(folder, "commands/c2.json").writeText("""{"command": "configuration", "payload": {"orientation": "270"}}""")
        val service = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1)
        try {
            waitUntil { File(folder, "acks/c2.json").exists() && File(folder, "screenshots").list()?.size == 1 }
            assertEquals("accepted", JSONObject(File(folder, "acks/c1.json").readText()).getString("status"))
            assertEquals("completed", JSONObject(File(folder, "acks/c2.json").readText()).getString("status"))
            assertTrue(File(folder, "commands/c1.json.sent").exists())
            waitUntil { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE }
            waitUntil { activity.binding.syncStatusCard.text.startsWith("Download complete\nTotal: 2") }
            assertFalse(prefs.contains("pending_sync_summary"))
            assertEquals("Registered: screen-robolectric", activity.binding.registrationStatusText.text.toString())
            assertEquals(listOf("001_a.csv"), app.offlineCacheManager.cachedFiles())
        } finally {
            service.destroy()
        }
    }

    @Test
    fun serverErrorsComeBackAsStatus() {
        val registration = app.deviceRegistrationManager
        val closedPort = ServerSocket(0).use { it.localPort }
        prefs.edit().putString("server_base_url", "http://localhost:$closedPort").commit()
        assertTrue(registration.registerDevice("screen-1", "demo-tenant", "mac").startsWith("Registration failed: "))

        var status = 500
        var body = "{}"
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        failing.start()
        try {
            prefs.edit().putString("server_base_url", "http://localhost:${failing.address.port}")
                .putString("device_id", "screen-1").putString("device_token", "token").commit()
            assertEquals("Registration failed: HTTP 500", registration.registerDevice("screen-1", "demo-tenant", "mac"))
            assertEquals("Heartbeat failed: HTTP 500", registration.sendHeartbeat("screen-1", true))
            assertFalse(registration.acknowledgeCommand("screen-1", "c1", "completed", JSONObject()))
            assertTrue(app.contentSyncManager.syncLatestManifest().isEmpty())

            status = 200
            body = "<html>not json</html>"
            assertTrue(registration.registerDevice("screen-1", "demo-tenant", "mac").startsWith("Registration failed: "))
            assertTrue(registration.sendHeartbeat("screen-1", true).startsWith("Heartbeat failed: "))
            assertTrue(registration.drainRemoteCommands().isEmpty())
            assertTrue(app.contentSyncManager.syncLatestManifest().isEmpty())
            assertEquals("token", registration.deviceToken)
        } finally {
            failing.stop(0)
        }
    }
}
