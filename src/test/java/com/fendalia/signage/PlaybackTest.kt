package com.fendalia.signage

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest : SignageTestBase() {
    @Before
    fun pointAtNoServer() {
        prefs.edit().putString("server_base_url", "http://localhost:1").commit()
    }

    private fun cache(name: String, bytes: ByteArray) =
        File(app.filesDir, "signage-offline/$name").apply { writeBytes(bytes) }

    private fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun openScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitUntil { activity.binding.brandingView.visibility == View.GONE }
    }

    private fun nextItem() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    @Test
    fun passShowsEachKindOfFileInItsView() {
        cache("001_a.png", png())
        cache("002_b.pdf", "%PDF-1.4\n%%EOF".toByteArray())
        cache("003_c.html", "<p>hello</p>".toByteArray())
        cache("004_d.csv", "item,price".toByteArray())
        val screen = openScreen().binding
        screen.startLocalPlaybackButton.performClick()
        assertEquals(View.VISIBLE, screen.playbackSurface.visibility)
        assertEquals(View.GONE, screen.controlsScrollView.visibility)

        assertEquals("Playing: 001_a.png", screen.playerStatusCard.text.toString())
        assertEquals(64, (screen.playbackImageView.drawable as BitmapDrawable).bitmap.width)
        assertEquals(ImageView.ScaleType.FIT_CENTER, screen.playbackImageView.scaleType)
        nextItem()
        assertEquals("Playing: 002_b.pdf", screen.playerStatusCard.text.toString())
        assertTrue(screen.playbackImageView.visibility == View.VISIBLE || screen.playbackInfoText.text == "002_b.pdf")
        nextItem()
        assertEquals(View.VISIBLE, screen.playbackWebView.visibility)
        assertTrue(shadowOf(screen.playbackWebView).lastLoadedUrl.endsWith("/003_c.html"))
        // A file that arrives mid-pass starts the pass anew: it plays next, not 004_d.csv.
        cache("000_n.csv", "item,price".toByteArray())
        nextItem()
        assertEquals("Playing: 000_n.csv", screen.playerStatusCard.text.toString())
        assertEquals(View.VISIBLE, screen.playbackInfoText.visibility)
        assertEquals("item,price", screen.playbackInfoText.text.toString())

        screen.stopLocalPlaybackButton.performClick()
        assertEquals(View.GONE, screen.playbackSurface.visibility)
        assertEquals(View.VISIBLE, screen.controlsScrollView.visibility)
    }

    @Test
    fun layoutPlaysScaledZonesAndSkipsUnscheduledItems() {
        cache("001_a.png", png())
        cache("002_d.csv", "item,price".toByteArray())
        prefs.edit()
            .putString("content_file_img", "001_a.png")
            .putString("content_file_csv", "002_d.csv")
            .putString(
                "active_layout_json",
                """{"width": 1000, "height": 500, "elements": [
                    {"x": 0, "y": 0, "width": 500, "height": 500, "items": [{"content_id": "img"}]},
                    {"x": 500, "y": 250, "width": 500, "height": 250, "properties": {"fit": "contain"}, "items": [
                        {"content_id": "img", "schedule": {"end_date": "2000-01-01"}},
                        {"content_id": "csv", "duration": 5, "duration_mode": "fixed"}]}]}""",
            ).commit()
        val screen = openScreen().binding
        val zones = screen.layoutZoneContainer
        assertEquals(2, zones.childCount)
        val width = screen.root.width
        val height = screen.root.height
        val first = zones.getChildAt(0) as FrameLayout
        val second = zones.getChildAt(1) as FrameLayout
        val firstBounds = first.layoutParams as FrameLayout.LayoutParams
        val secondBounds = second.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(Math.round(width / 2f), height, 0, 0), listOf(firstBounds.width, firstBounds.height, firstBounds.leftMargin, firstBounds.topMargin))
        assertEquals(listOf(Math.round(width / 2f), Math.round(height / 2f), Math.round(width / 2f), Math.round(height / 2f)), listOf(secondBounds.width, secondBounds.height, secondBounds.leftMargin, secondBounds.topMargin))
        assertTrue(first.getChildAt(0) is ImageView)
        assertEquals("item,price", (second.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun brokenImageDecodesToNull() {
        val activity = openScreen()
        assertNull(activity.decodeBitmapForDisplay(cache("x.png", "not an image".toByteArray())))
    }
}
