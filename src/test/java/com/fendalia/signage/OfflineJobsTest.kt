package com.fendalia.signage

import android.Manifest
import android.view.View
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OfflineJobsTest : SignageTestBase() {
    @Before
    fun offlineMode() {
        prefs.edit().putString("operation_mode", "offline").commit()
    }

    private fun openScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding.also { screen ->
        waitUntil { screen.brandingView.visibility == View.GONE }
    }

    @Test
    fun usbSyncImportsSupportedFilesFromDetectedDrive() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // A mounted volume: the root of the app's external files folder.
        val volume = app.getExternalFilesDirs(null).first().path.substringBefore("/Android/data/")
        val drive = File(volume, "SignageContent").apply { mkdirs() }
        File(drive, "a.png").writeText("image")
        File(drive, "clips").mkdirs()
        File(drive, "clips/b.mp4").writeText("video")
        File(drive, "c.exe").writeText("program")

        val screen = openScreen()
        assertTrue(screen.statusText.text.toString(), screen.statusText.text.startsWith("Download complete\nTotal: 2 | Images: 1 | Videos: 1\nSuccess: 2 | Failed: 0"))
        assertEquals(listOf("a.png", "b.mp4"), app.offlineCacheManager.cachedFiles())

        screen.syncButton.performClick()
        waitUntil { screen.statusText.text == "USB content already up to date" }

        screen.usbFolderNameInput.setText("Missing")
        screen.saveUsbFolderButton.performClick()
        assertEquals("Missing", app.offlineCacheManager.getRequiredUsbFolderName())
        screen.dashboardUsbButton.performClick()
        waitUntil { screen.statusText.text == "Required USB folder \"Missing\" not detected on connected drives" }
        assertEquals(listOf("a.png", "b.mp4"), app.offlineCacheManager.cachedFiles())
    }

    @Test
    fun wifiUploadNeedsThePinThenListsAndServesFiles() {
        val screen = openScreen()
        val client = OkHttpClient()
        fun upload(pin: String) = client.newCall(
            Request.Builder().url("http://localhost:8765/").post(
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("pin", pin)
                    .addFormDataPart("file-1", "a.png", "image".toRequestBody("image/png".toMediaType()))
                    .addFormDataPart("file-1", "b.csv", "item,price".toRequestBody("text/csv".toMediaType()))
                    .build(),
            ).build(),
        ).execute().use { it.body!!.string() }
        fun get(path: String) = client.newCall(Request.Builder().url("http://localhost:8765$path").build()).execute()
            .use { it.body!!.string() }

        // No upload is taken before a PIN is saved.
        assertTrue(upload("1234").contains("Invalid PIN"))
        // A PIN of this test's own: only this application's server can accept it.
        val pin = System.nanoTime().toString().takeLast(6)
        screen.localUploadPinInput.setText(pin)
        screen.saveLocalUploadPinButton.performClick()
        assertTrue(upload("0000").contains("Invalid PIN"))
        assertTrue(app.offlineCacheManager.cachedFiles().isEmpty())
        assertTrue(upload(pin).contains("Local upload complete"))
        assertTrue(app.offlineCacheManager.cacheVersion() > 0)
        assertEquals(listOf("upload-a.png", "upload-b.csv"), app.offlineCacheManager.cachedFiles())

        val listing = get("/?pin=$pin")
        assertTrue(listing.contains("/download/upload-a.png?pin=$pin") && listing.contains("/download/upload-b.csv?pin=$pin"))
        assertTrue(get("/?pin=0000").contains("Enter the PIN"))
        assertEquals("item,price", get("/download/upload-b.csv?pin=$pin"))

        screen.goToPlaybackButton.performClick()
        waitUntil { screen.playerStatusCard.text == "Playing: upload-a.png" }
        assertEquals(View.VISIBLE, screen.playbackSurface.visibility)
    }
}
