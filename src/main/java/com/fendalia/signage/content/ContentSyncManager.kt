/*
 * Downloads this device's content manifest over HTTP, keeps the layout JSON and a file name for
 * each asset in the "signage-device" shared preferences, and later rebuilds a SignageLayout from
 * that stored JSON. syncLatestManifest writes those preference keys, and activeLayout,
 * activeLayoutRaw and cachedFileForContent only read them, so they return nothing until a sync has
 * succeeded. Relative URLs from both the manifest and the layout are resolved against the server
 * base URL held in the same preferences. isZoneItemScheduledNow decides whether a parsed zone
 * item's schedule allows it to play at a given moment.
 */
package com.fendalia.signage.content

import android.content.Context
import com.fendalia.signage.BuildConfig
import java.io.File
import java.util.Calendar
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ContentSyncManager(private val context: Context) {
    companion object {
        private const val KEY_ACTIVE_LAYOUT = "active_layout_json"
        /**
         * Each key is this prefix plus a content id, and its value is the on-disk name built
         * during sync, such as "001_promo.mp4".
         */
        private const val KEY_CONTENT_FILE_PREFIX = "content_file_"
    }

    private val client = OkHttpClient()
    /**
     * This is a getter with no backing field, so preferences is read on each call and not during
     * construction. A changed server_base_url applies to the next request without rebuilding this
     * object.
     */
    private val baseUrl get() = preferences.getString("server_base_url", BuildConfig.SERVER_BASE_URL).orEmpty()

    private val preferences = context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)

    fun activeLayoutRaw(): String = preferences.getString(KEY_ACTIVE_LAYOUT, "").orEmpty()

    /**
     * Returns null when nothing is stored, when "elements" is missing, when the JSON fails to
     * parse, or when no element ends up with any playable item.
     */
    fun activeLayout(): SignageLayout? {
        val raw = activeLayoutRaw()
        if (raw.isBlank()) return null
        return try {
            val root = JSONObject(raw)
            val elements = root.optJSONArray("elements") ?: return null
            // The canvas defaults to 1920x1080 when the stored layout omits its size.
            val canvasWidth = root.optInt("width", 1920)
            val canvasHeight = root.optInt("height", 1080)
            val parsed = mutableListOf<LayoutElement>()
            for (i in 0 until elements.length()) {
                val item = elements.getJSONObject(i)
                val props = item.optJSONObject("properties")
                val asset = item.optJSONObject("asset")
                val zoneItems = mutableListOf<ZoneContentItem>()
                val items = item.optJSONArray("items")
                if (items != null) {
                    for (itemIndex in 0 until items.length()) {
                        val zoneItem = items.getJSONObject(itemIndex)
                        val zoneContentId = zoneItem.optString("content_id")
                        // Zone entries without a content_id are dropped, so one bad entry does not
                        // discard the whole zone.
                        if (zoneContentId.isBlank()) continue
                        zoneItems.add(
                            ZoneContentItem(
                                contentId = zoneContentId,
                                name = zoneItem.optString("name", zoneContentId),
                                mimeType = zoneItem.optString("mime_type", ""),
                                durationSec = zoneItem.optInt("duration", 0),
                                durationMode = zoneItem.optString("duration_mode", "auto"),
                                schedule = parseZoneSchedule(zoneItem.optJSONObject("schedule")),
                                feedUrl = resolveUrl(zoneItem.optString("feed_url", "")),
                                live = zoneItem.optBoolean("live", false),
                            ),
                        )
                    }
                }
                val contentId = props?.optString("content_id").orEmpty()
                // The single-asset form (properties.content_id plus an asset object) is used only
                // when the "items" array produced nothing.
                if (zoneItems.isEmpty() && contentId.isNotBlank() && asset != null) {
                    zoneItems.add(
                        ZoneContentItem(
                            contentId = contentId,
                            name = asset.optString("name", contentId),
                            mimeType = asset.optString("mime_type", ""),
                            durationSec = 0,
                            durationMode = "auto",
                            schedule = null,
                        ),
                    )
                }
                // An element with no playable item is left out of the layout entirely.
                if (zoneItems.isEmpty()) continue
                parsed.add(
                    LayoutElement(
                        type = item.optString("element_type", "image"),
                        x = item.optInt("x"),
                        y = item.optInt("y"),
                        width = item.optInt("width", 100),
                        height = item.optInt("height", 100),
                        contentId = zoneItems.first().contentId,
                        label = props?.optString("label", zoneItems.first().name) ?: zoneItems.first().name,
                        fit = props?.optString("fit", "cover") ?: "cover",
                        items = zoneItems,
                    ),
                )
            }
            // A layout in which every element was skipped becomes null, the same as having no
            // layout.
            SignageLayout(canvasWidth = canvasWidth, canvasHeight = canvasHeight, elements = parsed).takeIf {
                it.elements.isNotEmpty()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A null schedule always allows playback. Each check below (weekday, date range, time window)
     * can only reject the item.
     */
    fun isZoneItemScheduledNow(schedule: ZoneSchedule?, now: Calendar = Calendar.getInstance()): Boolean {
        if (schedule == null) return true
        if (schedule.days.isNotEmpty()) {
            // Calendar numbers Sunday as 1, so subtracting one maps Sunday to 0 through Saturday
            // to 6, which is the numbering the "days" list is compared against.
            val today = now.get(Calendar.DAY_OF_WEEK) - 1
            if (today !in schedule.days) {
                return false
            }
        }
        // The date is built zero-padded as year-month-day so that plain string comparison orders
        // it chronologically. startDate and endDate must use the same format, or the comparison is
        // meaningless.
        val todayDate = String.format(
            Locale.ROOT,
            "%04d-%02d-%02d",
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH) + 1,
            now.get(Calendar.DAY_OF_MONTH),
        )
        if (schedule.startDate.isNotBlank() && todayDate < schedule.startDate) {
            return false
        }
        if (schedule.endDate.isNotBlank() && todayDate > schedule.endDate) {
            return false
        }

        // Minutes since midnight, for example 14:30 gives 870.
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val startMinutes = parseTimeToMinutes(schedule.startTime) ?: 0
        // A missing or unparseable time widens the window to 00:00 or 23:59, and both ends are
        // inclusive.
        val endMinutes = parseTimeToMinutes(schedule.endTime) ?: 23 * 60 + 59
        // A start later than the end means the window wraps past midnight
        return if (startMinutes <= endMinutes) {
            nowMinutes in startMinutes..endMinutes
        } else {
            // For example, a start of 22:00 (1320) and an end of 06:00 (360) allow 23:00 (1380)
            // and 05:00 (300) but reject 12:00 (720).
            nowMinutes >= startMinutes || nowMinutes <= endMinutes
        }
    }

    private fun parseZoneSchedule(value: JSONObject?): ZoneSchedule? {
        if (value == null) return null
        val daysJson = value.optJSONArray("days")
        val days = mutableListOf<Int>()
        if (daysJson != null) {
            for (index in 0 until daysJson.length()) {
                days.add(daysJson.optInt(index))
            }
        }
        return ZoneSchedule(
            startTime = value.optString("start_time", ""),
            endTime = value.optString("end_time", ""),
            days = days,
            startDate = value.optString("start_date", ""),
            endDate = value.optString("end_date", ""),
        )
    }

    /**
     * Accepts only a single "H:M" pair with numeric parts and returns null for any other shape. No
     * range check is made, so "7:5" gives 425.
     */
    private fun parseTimeToMinutes(value: String): Int? {
        val parts = value.split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        return hour * 60 + minute
    }

    /**
     * Only looks up the name recorded during sync. It returns null when there is no mapping or
     * when the file is not present under filesDir/signage-offline.
     */
    fun cachedFileForContent(contentId: String): File? {
        val fileName = preferences.getString(KEY_CONTENT_FILE_PREFIX + contentId, "").orEmpty()
        if (fileName.isBlank()) return null
        val file = File(context.filesDir, "signage-offline/$fileName")
        return file.takeIf { it.exists() }
    }

    /**
     * The device_id and device_token written elsewhere are required, and an empty list is returned
     * without a request if either is blank. execute() blocks, so this must run off the Android
     * main thread.
     */
    fun syncLatestManifest(): List<ContentAsset> {
        val deviceId = preferences.getString("device_id", "").orEmpty()
        val token = preferences.getString("device_token", "").orEmpty()
        if (deviceId.isBlank() || token.isBlank()) return emptyList()

        return try {
            val request = Request.Builder()
                .url("$baseUrl/devices/$deviceId/manifest")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            // use closes the response on every path, and each return emptyList() inside it returns
            // from syncLatestManifest itself.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()

                val payload = response.body?.string().orEmpty()
                if (payload.isBlank()) return emptyList()

                val json = JSONObject(payload)
                // When "assets" is missing, this returns before the layout key is touched, so the
                // previously stored layout stays in place.
                val items = json.optJSONArray("assets") ?: return emptyList()
                val layout = json.optJSONObject("layout")
                // A manifest without a layout removes the stored one, so activeLayout then returns
                // null.
                if (layout != null) {
                    preferences.edit().putString(KEY_ACTIVE_LAYOUT, layout.toString()).apply()
                } else {
                    preferences.edit().remove(KEY_ACTIVE_LAYOUT).apply()
                }
                val assets = mutableListOf<ContentAsset>()
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val resolvedUrl = resolveUrl(item.optString("url", ""))
                    // This 1-based name is used when the entry has no "name" and becomes the last
                    // resort in deriveFileName.
                    val fallbackName = "asset-${i + 1}"
                    val mimeType = inferMimeType(item.optString("mime_type", ""), resolvedUrl)
                    val asset = ContentAsset(
                        id = item.optString("content_id", "asset-$i"),
                        url = resolvedUrl,
                        type = item.optString("type", "image"),
                        durationSec = item.optInt("duration_sec", 10),
                        scheduleSource = "active-schedule",
                        fileName = deriveFileName(
                            preferredName = item.optString("name", fallbackName),
                            url = resolvedUrl,
                            fallback = fallbackName,
                            mimeType = mimeType,
                        ),
                        mimeType = mimeType,
                    )
                    assets.add(asset)
                    // The three-digit position prefix keeps manifest order in the stored name, for
                    // example index 0 with "promo.mp4" gives "001_promo.mp4".
                    preferences.edit().putString(
                        KEY_CONTENT_FILE_PREFIX + asset.id,
                        "${String.format(Locale.ROOT, "%03d", i + 1)}_${asset.fileName}",
                    ).apply()
                }
                assets
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Absolute http or https URLs, matched case-insensitively, pass through unchanged. Anything
     * else is appended to baseUrl with exactly one leading slash, so "media/a.png" and
     * "/media/a.png" resolve the same.
     */
    private fun resolveUrl(rawUrl: String): String {
        if (rawUrl.isBlank()) return ""
        return if (rawUrl.startsWith("http://", true) || rawUrl.startsWith("https://", true)) {
            rawUrl
        } else {
            "$baseUrl${if (rawUrl.startsWith("/")) rawUrl else "/$rawUrl"}"
        }
    }

    /**
     * The URL step is reached only when "name" is present but blank, because the caller already
     * substitutes the fallback for a missing name.
     */
    private fun deriveFileName(preferredName: String, url: String, fallback: String, mimeType: String): String {
        val trimmedPreferred = preferredName.trim()
        if (trimmedPreferred.isNotBlank()) {
            return ensureExtension(sanitizeFileName(trimmedPreferred), mimeType)
        }
        val urlName = url.substringAfterLast('/').substringBefore('?').trim()
        if (urlName.isNotBlank()) {
            return ensureExtension(sanitizeFileName(urlName), mimeType)
        }
        return ensureExtension(sanitizeFileName(fallback), mimeType)
    }

    /**
     * An explicit mime type always wins. Otherwise the text after the last dot is used with any
     * query removed, so "/media/clip.MP4?v=2" gives "mp4" and then "video/mp4". A URL with no dot
     * gives "application/octet-stream".
     */
    private fun inferMimeType(rawMimeType: String, url: String): String {
        if (rawMimeType.isNotBlank()) return rawMimeType
        val ext = url
            .substringAfterLast('.', "")
            .substringBefore('?')
            .lowercase(Locale.ROOT)
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "mkv" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "pdf" -> "application/pdf"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "application/octet-stream"
        }
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "Summer
     * Sale!.png" becomes "Summer_Sale_.png". Length is preserved, so the "asset-file" default
     * applies only to empty input.
     */
    private fun sanitizeFileName(value: String): String {
        val cleaned = value.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return if (cleaned.isBlank()) "asset-file" else cleaned
    }

    private fun ensureExtension(fileName: String, mimeType: String): String {
        // Any text after the last dot counts as an extension, so "report.v2" is returned
        // unchanged.
        if (fileName.substringAfterLast('.', "").isNotBlank()) return fileName
        val ext = extensionFromMimeType(mimeType)
        return if (ext.isBlank()) fileName else "$fileName.$ext"
    }

    private fun extensionFromMimeType(mimeType: String): String {
        return when (mimeType.lowercase(Locale.ROOT)) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "video/mp4" -> "mp4"
            "video/quicktime" -> "mov"
            "video/x-msvideo" -> "avi"
            "video/x-matroska" -> "mkv"
            "application/pdf" -> "pdf"
            "application/vnd.ms-powerpoint" -> "ppt"
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
            "application/vnd.ms-excel" -> "xls"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
            "text/csv" -> "csv"
            "text/plain" -> "txt"
            "text/html" -> "html"
            else -> ""
        }
    }
}
