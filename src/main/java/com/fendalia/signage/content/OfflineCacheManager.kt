/*
 * Keeps one local folder of playable media and replaces its contents wholesale from one of three
 * sources: a server manifest downloaded over HTTP, a USB folder reached through a storage-access
 * tree or by scanning mounted drives, or files handed in directly. Each sync copies its files into
 * a staging folder and stops early if nothing arrived. Otherwise it passes the staged files to
 * replaceActiveContent, which swaps them into the media folder through a temporary folder, and
 * then empties staging. Shared preferences hold per-source signatures for skipping unchanged
 * syncs, the source that last filled the folder, and a version timestamp that is bumped on every
 * successful replacement. Each sync method reports its outcome as a SyncResult whose message names
 * what happened.
 */
package com.fendalia.signage.content

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every sync method clears and fills the same stagingDir and writes the same preference keys, so
 * two syncs need to run one at a time or they would delete each other's staged files.
 */
class OfflineCacheManager(
    private val context: Context,
) {
    /**
     * One client is reused for every download, and no timeouts are set here, so OkHttp's defaults
     * apply.
     */
    private val client = OkHttpClient()

    /**
     * Only the top-level files of this folder count as active content for cachedFiles,
     * cachedFileEntries and the skip checks. It is created when the manager is constructed.
     */
    private val mediaDir: File = File(context.filesDir, "signage-offline").apply { mkdirs() }
    /**
     * Every sync attempt that reaches the copy step empties this folder at its start and again at
     * its end, so it holds nothing between syncs.
     */
    private val stagingDir: File = File(context.filesDir, "signage-staging").apply { mkdirs() }

    /**
     * Writes go through apply(), which updates memory at once and writes to disk in the
     * background, so later reads in the same process already see the new values.
     */
    private val preferences = context.getSharedPreferences("signage-device", Context.MODE_PRIVATE)
    /**
     * Extensions are stored in lower case and compared after lower-casing, so "PHOTO.JPG" matches
     * "jpg". This set alone decides local files and files found on mounted drives; tree documents
     * can also pass by MIME type.
     */
    private val supportedExtensions = setOf(
        "jpg",
        "jpeg",
        "png",
        "gif",
        "webp",
        "bmp",
        "tif",
        "tiff",
        "svg",
        "mp4",
        "mkv",
        "avi",
        "mov",
        "mpeg",
        "mpg",
        "webm",
        "3gp",
        "m4v",
        "flv",
        "pdf",
        "html",
        "htm",
        "ppt",
        "pptx",
        "xls",
        "xlsx",
        "csv"
    )

    /**
     * Milliseconds from System.currentTimeMillis at the last successful replacement, or 0 if none
     * has happened; clearManagedCache leaves it unchanged.
     */
    fun cacheVersion(): Long {
        return preferences.getLong(KEY_CACHE_VERSION, 0L)
    }

    /**
     * Falls back to DEFAULT_USB_FOLDER when nothing has been saved.
     */
    fun getRequiredUsbFolderName(): String {
        return preferences.getString(KEY_USB_REQUIRED_FOLDER, defaultUsbFolder()).orEmpty()
    }

    /**
     * Blank or whitespace-only input is stored as the default name. The return value is what was
     * actually stored, so "  Promo " comes back as "Promo".
     */
    fun setRequiredUsbFolderName(folderName: String): String {
        val normalized = folderName.trim().ifBlank { defaultUsbFolder() }
        preferences.edit().putString(KEY_USB_REQUIRED_FOLDER, normalized).apply()
        return normalized
    }

    fun setUsbFolderUri(uri: Uri) {
        preferences.edit().putString(KEY_USB_TREE_URI, uri.toString()).apply()
    }

    /**
     * A missing or blank saved value gives null, which syncFromConfiguredUsbFolder reports as "USB
     * folder not selected".
     */
    fun getUsbFolderUri(): Uri? {
        val saved = preferences.getString(KEY_USB_TREE_URI, "").orEmpty()
        return if (saved.isBlank()) null else Uri.parse(saved)
    }

    /**
     * Partial success still replaces content under a new signature. With 5 assets and 3 successful
     * downloads, the media folder ends with those 3 files, importedCount 3 and totalCount 5. A
     * blank bearerToken sends no Authorization header.
     */
    fun replaceWithServerAssets(assets: List<ContentAsset>, bearerToken: String): SyncResult {
        // An empty manifest leaves the current files in place rather than wiping them.
        if (assets.isEmpty()) {
            return SyncResult(
                source = "server",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "No server assets in manifest"
            )
        }

        // Entries are joined in list order, so reordering the same assets counts as a change, as
        // does any change to an asset's id, url or fileName.
        val serverSignature = assets.joinToString(separator = "|") { "${it.id}:${it.url}:${it.fileName}" }
        val previousSignature = preferences.getString(KEY_LAST_SERVER_SIGNATURE, null)
        // A matching signature skips the download only while the media folder still holds files,
        // for server content one for every asset, so clearing the cache or a failed asset forces
        // the next sync to fetch again.
        if (serverSignature == previousSignature && cachedFiles().isNotEmpty() &&
            (preferences.getString(KEY_ACTIVE_SOURCE, null) != "server" || cachedFiles().size >= assets.size)
        ) {
            return SyncResult(
                source = "server",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Server content already up to date"
            )
        }

        // Clearing first removes leftovers of an interrupted earlier sync. clearDirectory only
        // empties the folder, and mkdirs covers the case where it was deleted.
        clearDirectory(stagingDir)
        stagingDir.mkdirs()

        var successCount = 0
        // The index becomes a numbered prefix in buildAssetFileName, so two assets with the same
        // fileName still get different staged names and play in manifest order.
        assets.forEachIndexed { index, asset ->
            val targetFile = File(stagingDir, buildAssetFileName(asset, index))
            val downloaded = downloadAsset(asset.url, targetFile, bearerToken)
            if (downloaded) {
                successCount += 1
            }
        }

        // Returning before replaceActiveContent keeps whatever is playing now.
        if (successCount == 0) {
            clearDirectory(stagingDir)
            return SyncResult(
                source = "server",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Server sync failed: no assets downloaded"
            )
        }

        // Fetched again for a failed asset, the same manifest replaces the content only once more
        // assets arrive, so playback doesn't start over on every sync.
        if (serverSignature == previousSignature && successCount <= cachedFiles().size) {
            // For example, with 5 assets of which 3 are cached, a repeat run that again gets 3
            // keeps the old files, while a run that gets 4 replaces them.
            clearDirectory(stagingDir)
            return SyncResult(
                source = "server",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Server sync incomplete: ${assets.size - successCount} of ${assets.size} assets failed"
            )
        }

        // An unreadable staging folder makes listFiles return null, which becomes an empty list
        // that replaceActiveContent rejects.
        val replaced = replaceActiveContent(stagingDir.listFiles()?.toList() ?: emptyList())
        // Staging is emptied whether or not the replacement worked.
        clearDirectory(stagingDir)

        if (!replaced) {
            return SyncResult(
                source = "server",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Server sync failed while replacing local content"
            )
        }

        // The signature and source are saved only after a replacement, so a failed sync keeps the
        // old signature and the next sync tries again. The USB signature stays, but the USB skip
        // check also needs the active source to be "usb", so the drive is copied again on its next
        // sync.
        preferences.edit()
            .putString(KEY_LAST_SERVER_SIGNATURE, serverSignature)
            .putString(KEY_ACTIVE_SOURCE, "server")
            .putLong(KEY_CACHE_VERSION, System.currentTimeMillis())
            .apply()

        // importedCount is below totalCount when some assets failed.
        return SyncResult(
            source = "server",
            changed = true,
            importedCount = successCount,
            activeCount = cachedFiles().size,
            message = "Server sync complete",
            totalCount = assets.size
        )
    }

    /**
     * Each early return leaves current content untouched. syncFromUsbConfiguredOrDetectedFolder
     * matches the message texts of the first three returns, so changing that wording changes when
     * the drive scan runs.
     */
    fun syncFromConfiguredUsbFolder(): SyncResult {
        val folderUri = getUsbFolderUri()
            ?: return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB folder not selected"
            )

        val tree = DocumentFile.fromTreeUri(context, folderUri)
            ?: return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB folder access is not available"
            )

        // The picked folder itself or one of its direct children must carry the required name,
        // compared without regard to case.
        val requiredFolder = getRequiredUsbFolderName()
        val contentRoot = resolveUsbContentFolder(tree, requiredFolder)
            ?: return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Required USB folder \"$requiredFolder\" not found"
            )

        // Supported files are collected from every level under the content root, in the order the
        // provider lists them.
        val sourceFiles = findSupportedFiles(contentRoot)
        if (sourceFiles.isEmpty()) {
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "No supported USB files found in \"$requiredFolder\""
            )
        }

        // Each file contributes its name, size and modification time, so an edit that changes none
        // of these isn't detected. A provider that lists the same files in a different order
        // produces a new signature and a re-import.
        val usbSignature = sourceFiles.joinToString(separator = "|") {
            "${it.name}:${it.length()}:${it.lastModified()}"
        }
        val previousSignature = preferences.getString(KEY_LAST_USB_SIGNATURE, null)
        // Unlike the server check, this one also requires the active source to be "usb", so after
        // a server or local import the same drive is copied again.
        if (usbSignature == previousSignature && preferences.getString(KEY_ACTIVE_SOURCE, null) == "usb" && cachedFiles().isNotEmpty()) {
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB content already up to date"
            )
        }

        clearDirectory(stagingDir)
        stagingDir.mkdirs()

        var successCount = 0
        // A document's name can be null; orEmpty then lets buildUsbFileName fall back to
        // "usb-file-N", where N is the index plus one.
        sourceFiles.forEachIndexed { index, source ->
            val target = File(stagingDir, buildUsbFileName(source.name.orEmpty(), index))
            if (copyDocumentToFile(source, target)) {
                successCount += 1
            }
        }

        if (successCount == 0) {
            clearDirectory(stagingDir)
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB sync failed: no files imported"
            )
        }

        val replaced = replaceActiveContent(stagingDir.listFiles()?.toList() ?: emptyList())
        clearDirectory(stagingDir)

        if (!replaced) {
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB sync failed while replacing local content"
            )
        }

        preferences.edit()
            .putString(KEY_LAST_USB_SIGNATURE, usbSignature)
            .putString(KEY_ACTIVE_SOURCE, "usb")
            .putLong(KEY_CACHE_VERSION, System.currentTimeMillis())
            .apply()

        return SyncResult(
            source = "usb",
            changed = true,
            importedCount = successCount,
            activeCount = cachedFiles().size,
            message = "USB sync complete",
            totalCount = sourceFiles.size
        )
    }

    /**
     * Tries the picked tree first and scans mounted drives only when there was no usable tree or
     * required folder. Other results, such as "no supported files" or "already up to date", are
     * returned as they are.
     */
    fun syncFromUsbConfiguredOrDetectedFolder(): SyncResult {
        val configured = syncFromConfiguredUsbFolder()
        if (configured.changed) {
            return configured
        }

        // The choice rests on message text, so these strings must stay identical to the ones
        // syncFromConfiguredUsbFolder returns.
        val shouldFallbackToDetected = configured.message == "USB folder not selected" ||
            configured.message == "USB folder access is not available" ||
            configured.message.contains("Required USB folder", ignoreCase = true)

        if (shouldFallbackToDetected) {
            return syncFromDetectedUsbFolder()
        }

        return configured
    }

    /**
     * Follows the same steps as syncFromConfiguredUsbFolder but works on plain File paths found by
     * scanning mount points instead of on a document tree.
     */
    private fun syncFromDetectedUsbFolder(): SyncResult {
        // On API 30 and later, reading raw paths on other volumes needs the all-files-access
        // grant, so without it the sync stops before scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Grant 'All files access' permission in Offline mode to read USB content"
            )
        }

        val requiredFolder = getRequiredUsbFolderName()
        val contentRoot = resolveMountedUsbFolder(requiredFolder)
            ?: return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Required USB folder \"$requiredFolder\" not detected on connected drives"
            )

        val sourceFiles = findSupportedFiles(contentRoot)
        if (sourceFiles.isEmpty()) {
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "No supported USB files found in \"$requiredFolder\""
            )
        }

        // This writes the same preference key as the tree-based sync, so a signature stored by one
        // path is compared against the one built by the other.
        val usbSignature = sourceFiles.joinToString(separator = "|") {
            "${it.name}:${it.length()}:${it.lastModified()}"
        }
        val previousSignature = preferences.getString(KEY_LAST_USB_SIGNATURE, null)
        if (usbSignature == previousSignature && preferences.getString(KEY_ACTIVE_SOURCE, null) == "usb" && cachedFiles().isNotEmpty()) {
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB content already up to date"
            )
        }

        clearDirectory(stagingDir)
        stagingDir.mkdirs()

        var successCount = 0
        // File.name is never null, so no orEmpty is needed here, unlike the tree path.
        sourceFiles.forEachIndexed { index, source ->
            val target = File(stagingDir, buildUsbFileName(source.name, index))
            // copyFileToFile also counts a zero-length result as a failure.
            if (copyFileToFile(source, target)) {
                successCount += 1
            }
        }

        if (successCount == 0) {
            clearDirectory(stagingDir)
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB sync failed: no files imported"
            )
        }

        val replaced = replaceActiveContent(stagingDir.listFiles()?.toList() ?: emptyList())
        clearDirectory(stagingDir)

        if (!replaced) {
            return SyncResult(
                source = "usb",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "USB sync failed while replacing local content"
            )
        }

        preferences.edit()
            .putString(KEY_LAST_USB_SIGNATURE, usbSignature)
            .putString(KEY_ACTIVE_SOURCE, "usb")
            .putLong(KEY_CACHE_VERSION, System.currentTimeMillis())
            .apply()

        return SyncResult(
            source = "usb",
            changed = true,
            importedCount = successCount,
            activeCount = cachedFiles().size,
            message = "USB sync complete",
            totalCount = sourceFiles.size
        )
    }

    /**
     * Returns names only, sorted without regard to case, so the order follows file names. Server
     * names carry a three-digit prefix, which keeps manifest order up to 999 assets; "1000_x"
     * would sort between "100_x" and "101_x".
     */
    fun cachedFiles(): List<String> {
        return mediaDir.listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name.lowercase() }
            ?.map { it.name }
            ?: emptyList()
    }

    /**
     * Uses the same filter and order as cachedFiles but returns File objects, so callers get full
     * paths.
     */
    fun cachedFileEntries(): List<File> {
        return mediaDir.listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()
    }

    /**
     * Only top-level files are counted, although clearDirectory also deletes any subfolders.
     * Dropping both signatures makes the next sync of any source download or copy again even if
     * nothing changed. KEY_CACHE_VERSION and the USB settings stay.
     */
    fun clearManagedCache(): Int {
        val removed = mediaDir.listFiles()?.count { it.isFile } ?: 0
        clearDirectory(mediaDir)
        clearDirectory(stagingDir)
        preferences.edit()
            .remove(KEY_LAST_SERVER_SIGNATURE)
            .remove(KEY_LAST_USB_SIGNATURE)
            .remove(KEY_ACTIVE_SOURCE)
            .apply()
        return removed
    }

    /**
     * Files are accepted by extension only; unlike the tree path, no MIME check applies.
     * Directories and missing paths are dropped. Staged names keep the sanitised original name
     * without a numbered prefix.
     */
    fun importLocalFiles(sourceFiles: List<File>): SyncResult {
        val supportedFiles = sourceFiles.filter { file ->
            file.isFile && supportedExtensions.contains(file.extension.lowercase())
        }

        if (supportedFiles.isEmpty()) {
            return SyncResult(
                source = "local",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "No supported uploaded files found"
            )
        }

        clearDirectory(stagingDir)
        stagingDir.mkdirs()

        var importedCount = 0
        supportedFiles.forEachIndexed { index, source ->
            val target = File(stagingDir, buildUsbFileName(source.name, index))
            // An I/O failure on one file counts it as not copied, and the loop carries on with the
            // rest. Unlike copyFileToFile, an empty copied file still counts as copied.
            val copied = runCatching {
                source.inputStream().use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                true
            }.getOrElse { false }
            if (copied) {
                importedCount += 1
            }
        }

        if (importedCount == 0) {
            clearDirectory(stagingDir)
            return SyncResult(
                source = "local",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Local upload failed"
            )
        }

        val replaced = replaceActiveContent(stagingDir.listFiles()?.toList() ?: emptyList())
        clearDirectory(stagingDir)

        if (!replaced) {
            return SyncResult(
                source = "local",
                changed = false,
                importedCount = 0,
                activeCount = cachedFiles().size,
                message = "Local upload failed while replacing content"
            )
        }

        // Removing the USB signature makes the next USB sync copy the drive again. The server
        // signature is left as it was.
        preferences.edit()
            .putString(KEY_ACTIVE_SOURCE, "local")
            .remove(KEY_LAST_USB_SIGNATURE)
            .putLong(KEY_CACHE_VERSION, System.currentTimeMillis())
            .apply()

        return SyncResult(
            source = "local",
            changed = true,
            importedCount = importedCount,
            activeCount = cachedFiles().size,
            message = "Local upload complete",
            totalCount = supportedFiles.size
        )
    }

    /**
     * Only the given folder and its direct children are checked; deeper folders are not searched.
     * A null name never matches.
     */
    private fun resolveUsbContentFolder(root: DocumentFile, requiredFolderName: String): DocumentFile? {
        if (root.isDirectory && root.name.equals(requiredFolderName, ignoreCase = true)) {
            return root
        }

        return root.listFiles().firstOrNull { child ->
            child.isDirectory && child.name.equals(requiredFolderName, ignoreCase = true)
        }
    }

    /**
     * Recurses into every subfolder with no depth limit and keeps the provider's listing order at
     * each level.
     */
    private fun findSupportedFiles(root: DocumentFile): List<DocumentFile> {
        val collected = mutableListOf<DocumentFile>()
        root.listFiles().forEach { child ->
            if (child.isDirectory) {
                collected += findSupportedFiles(child)
            } else if (isSupportedMedia(child)) {
                collected += child
            }
        }
        return collected
    }

    /**
     * The MIME type is checked first, so a file with an unlisted extension but an image/ or video/
     * type is accepted. PDF is the only application/ type admitted by MIME; other documents need
     * their extension. A null type becomes "" and falls through to the extension check. A name
     * without a dot gives "", which is not in the set.
     */
    private fun isSupportedMedia(file: DocumentFile): Boolean {
        val mime = file.type.orEmpty()
        if (mime.startsWith("image/") || mime.startsWith("video/") || mime == "application/pdf") {
            return true
        }

        val extension = file.name.orEmpty().substringAfterLast('.', "").lowercase()
        return extension in supportedExtensions
    }

    /**
     * Searches in this order: the root of each app-visible volume, then the direct children of
     * each fixed root that exists, then up to three levels below that root. The first match wins.
     */
    private fun resolveMountedUsbFolder(requiredFolderName: String): File? {
        val roots = listOf(
            File("/storage"),
            File("/mnt/media_rw"),
            File("/storage/usbotg")
        ).filter { it.exists() && it.isDirectory }

        // For these volumes only the folder directly at the volume root is checked.
        discoverExternalStorageRoots().forEach { mountRoot ->
            val direct = File(mountRoot, requiredFolderName)
            if (direct.isDirectory) {
                return direct
            }
        }

        for (root in roots) {
            // The "emulated" and "self" entries are skipped, so internal shared storage is not
            // searched here. A root that can't be listed gives an empty list.
            val firstLevelMatch = root.listFiles().orEmpty().firstOrNull { child ->
                child.isDirectory &&
                    !child.name.equals("emulated", ignoreCase = true) &&
                    !child.name.equals("self", ignoreCase = true) &&
                    File(child, requiredFolderName).isDirectory
            }

            if (firstLevelMatch != null) {
                return File(firstLevelMatch, requiredFolderName)
            }

            // With maxDepth 3, names are compared at the root and down to three levels below it.
            // For example, "/storage/X/a/SignageContent" is two levels below "/storage" and is
            // found; a folder four levels down is not.
            val nestedMatch = findDirectoryByName(root, requiredFolderName, maxDepth = 3)
            if (nestedMatch != null) {
                return nestedMatch
            }
        }

        return null
    }

    /**
     * Each non-null entry is an app folder inside "<volume>/Android/data/", so cutting the path at
     * "/Android/data/" yields the volume root. Null entries, which stand for unavailable volumes,
     * are dropped, and paths that differ only in case are kept once.
     */
    private fun discoverExternalStorageRoots(): List<File> {
        return context.getExternalFilesDirs(null)
            .mapNotNull { file ->
                file?.absolutePath
                    ?.substringBefore("/Android/data/")
                    ?.takeIf { it.isNotBlank() }
                    ?.let(::File)
            }
            .filter { it.exists() && it.isDirectory }
            .distinctBy { it.absolutePath.lowercase() }
    }

    /**
     * Searches depth first and returns the first match in listing order, which can be the root
     * itself. Each level down lowers maxDepth by one, and the search stops below 0.
     */
    private fun findDirectoryByName(root: File, requiredFolderName: String, maxDepth: Int): File? {
        if (maxDepth < 0 || !root.exists() || !root.isDirectory) {
            return null
        }

        if (root.name.equals(requiredFolderName, ignoreCase = true)) {
            return root
        }

        val children = root.listFiles().orEmpty()
        for (child in children) {
            if (!child.isDirectory || child.name.equals("emulated", ignoreCase = true) || child.name.equals("self", ignoreCase = true)) {
                continue
            }

            val nested = findDirectoryByName(child, requiredFolderName, maxDepth - 1)
            if (nested != null) {
                return nested
            }
        }

        return null
    }

    /**
     * Works like the DocumentFile version on plain files and returns an empty list for a missing
     * root or one that is not a directory.
     */
    private fun findSupportedFiles(root: File): List<File> {
        if (!root.exists() || !root.isDirectory) {
            return emptyList()
        }

        val collected = mutableListOf<File>()
        root.listFiles().orEmpty().forEach { child ->
            if (child.isDirectory) {
                collected += findSupportedFiles(child)
            } else if (isSupportedMedia(child)) {
                collected += child
            }
        }
        return collected
    }

    /**
     * Raw files carry no MIME type here, so only the extension decides.
     */
    private fun isSupportedMedia(file: File): Boolean {
        val extension = file.extension.lowercase()
        return extension in supportedExtensions
    }

    /**
     * The index is used only when the sanitised name is blank. For example, "my clip (1).mp4"
     * becomes "my_clip__1_.mp4".
     */
    private fun buildUsbFileName(originalName: String, index: Int): String {
        val safeName = sanitizeFileName(originalName)
        return if (safeName.isNotBlank()) safeName else "usb-file-${index + 1}"
    }

    /**
     * For example, index 0 with "Menu Board.png" gives "001_Menu_Board.png", and a blank fileName
     * gives "001_server-file-1". Locale.ROOT keeps the digits ASCII whatever the device locale is.
     */
    private fun buildAssetFileName(asset: ContentAsset, index: Int): String {
        val prefix = String.format(Locale.ROOT, "%03d", index + 1)
        val safeName = sanitizeFileName(asset.fileName)
        if (safeName.isNotBlank()) {
            return "${prefix}_$safeName"
        }
        return "${prefix}_server-file-${index + 1}"
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_". Slashes are
     * replaced too, so the result is always a single path segment; "../x" becomes ".._x".
     */
    private fun sanitizeFileName(value: String): String {
        return value.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    /**
     * Returns true only when a successful response with a non-empty body has been written to
     * targetFile. The call runs synchronously through execute(), blocking the calling thread. Any
     * exception, including an invalid URL rejected by Request.Builder, is logged and gives false.
     */
    private fun downloadAsset(url: String, targetFile: File, bearerToken: String): Boolean {
        if (url.isBlank()) {
            return false
        }

        return try {
            val requestBuilder = Request.Builder().url(url).get()
            if (bearerToken.isNotBlank()) {
                requestBuilder.addHeader("Authorization", "Bearer $bearerToken")
            }

            client.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Asset download failed: HTTP ${response.code} for $url")
                    return false
                }

                val responseBody = response.body ?: return false
                // A length of -1 means the size is unknown (e.g. chunked), not empty
                if (responseBody.contentLength() == 0L) {
                    Log.w(TAG, "Asset download skipped: empty body for $url")
                    return false
                }

                FileOutputStream(targetFile).use { output ->
                    responseBody.byteStream().copyTo(output)
                }

                // Checks the bytes actually written, so a body of unknown length that turns out to
                // be empty counts as a failure.
                targetFile.length() > 0L
            }
        } catch (e: Exception) {
            Log.e(TAG, "Asset download exception for $url", e)
            false
        }
    }

    /**
     * A null stream from openInputStream is logged and counts as a failure. Unlike copyFileToFile,
     * an empty copied document still counts as a success.
     */
    private fun copyDocumentToFile(document: DocumentFile, destination: File): Boolean {
        return try {
            context.contentResolver.openInputStream(document.uri)?.use { input ->
                FileOutputStream(destination).use { output ->
                    input.copyTo(output)
                }
                true
            } ?: run {
                Log.w(TAG, "Unable to open USB source file: ${document.uri}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy USB file ${document.name}", e)
            false
        }
    }

    /**
     * A destination of zero length counts as a failure.
     */
    private fun copyFileToFile(source: File, destination: File): Boolean {
        return try {
            source.inputStream().use { input ->
                FileOutputStream(destination).use { output ->
                    input.copyTo(output)
                }
            }
            destination.length() > 0L
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy USB file ${source.absolutePath}", e)
            false
        }
    }

    /**
     * Returns false for an empty list. Files keep their staged names through the temporary folder
     * into the media folder, so playback order comes from the names staging gave them.
     */
    private fun replaceActiveContent(stagedFiles: List<File>): Boolean {
        if (stagedFiles.isEmpty()) {
            return false
        }

        return try {
            // Copy staged files to a temporary folder before the active media folder is wiped
            val tempActive = File(context.filesDir, "signage-active-tmp")
            clearDirectory(tempActive)
            tempActive.mkdirs()

            stagedFiles.forEach { source ->
                source.copyTo(File(tempActive, source.name), overwrite = true)
            }

            clearDirectory(mediaDir)
            mediaDir.mkdirs()

            tempActive.listFiles().orEmpty().forEach { source ->
                source.copyTo(File(mediaDir, source.name), overwrite = true)
            }

            clearDirectory(tempActive)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed replacing active local content", e)
            false
        }
    }

    /**
     * Deletes the folder's contents recursively but leaves the folder itself, and does nothing for
     * a missing folder. The results of delete() are not checked, so a file that can't be deleted
     * stays without an error.
     */
    private fun clearDirectory(dir: File) {
        if (!dir.exists()) {
            return
        }

        dir.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                clearDirectory(child)
            }
            child.delete()
        }
    }

    private fun defaultUsbFolder(): String = DEFAULT_USB_FOLDER

    /**
     * source is "server", "usb" or "local". changed is true only when the media folder was
     * replaced, and activeCount is the media folder's file count after the call. totalCount is set
     * only on success and is 0 otherwise.
     */
    data class SyncResult(
        val source: String,
        val changed: Boolean,
        val importedCount: Int,
        val activeCount: Int,
        val message: String,
        val totalCount: Int = 0
    )

    /**
     * Devices already in use hold their state under these key strings, so renaming one makes the
     * code read the default value in its place.
     */
    companion object {
        private const val TAG = "OfflineCacheManager"
        private const val KEY_ACTIVE_SOURCE = "active_source"
        private const val KEY_CACHE_VERSION = "cache_version"
        private const val KEY_LAST_SERVER_SIGNATURE = "server_signature"
        private const val KEY_LAST_USB_SIGNATURE = "usb_signature"
        private const val KEY_USB_TREE_URI = "usb_tree_uri"
        private const val KEY_USB_REQUIRED_FOLDER = "usb_required_folder"
        private const val DEFAULT_USB_FOLDER = "SignageContent"
    }
}
