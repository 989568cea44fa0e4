/*
 * Helpers for zone playback: file readers that turn any read failure into fallback text, suspend
 * wrappers around the deferreds for a zone's surface and finish, and MainActivity extensions that
 * forward to its decode, render, sync and cache members.
 */
package com.fendalia.signage

import android.graphics.Bitmap
import android.view.Surface
import android.widget.FrameLayout
import com.fendalia.signage.content.LayoutElement
import com.fendalia.signage.content.ZoneContentItem
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/**
 * Keeps at most the first 2,000 characters, so a 5,000-character file yields 2,000; any Throwable
 * gives the fixed message instead.
 */
internal fun readPreviewText(file: File): String = try {
    file.readText().take(2_000)
} catch (_: Throwable) {
    "Unable to read file"
}

/**
 * A deferred completed with an exception yields null, the same result as a null surface.
 */
internal suspend fun awaitZoneSurface(surfaceDeferred: CompletableDeferred<Surface?>): Surface? = try {
    surfaceDeferred.await()
} catch (_: Exception) {
    null
}

internal suspend fun awaitZoneFinished(finished: CompletableDeferred<Unit>) {
    finished.await()
}

internal suspend fun MainActivity.runZonePlaylistFor(
    layout: FrameLayout,
    element: LayoutElement,
    list: List<Pair<ZoneContentItem, File>>,
) {
    runZonePlaylist(layout, element, list)
}

internal fun MainActivity.decodeZoneImage(file: File): Bitmap? = decodeBitmapForDisplay(file)

internal fun MainActivity.renderZonePdfFirstPage(file: File): Bitmap? = renderPdfFirstPage(file)

/**
 * Returns the whole text, or an empty string on failure, so an unreadable file looks the same as
 * an empty one.
 */
internal fun readZoneWebText(file: File): String = try {
    file.readText()
} catch (_: Throwable) {
    ""
}

internal fun MainActivity.coldBootSyncStatus(deviceId: String, macId: String): String =
    syncOnline(deviceId, macId)

internal fun MainActivity.cachedFileEntriesForPlayback(): List<File> =
    app.offlineCacheManager.cachedFileEntries()

internal fun MainActivity.usbSyncResult(): String = syncOfflineUsb(false)
