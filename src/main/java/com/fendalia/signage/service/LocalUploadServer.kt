/*
 * Runs a small HTTP server on a fixed port so a device on the local network can upload media files
 * with a PIN, or list and download the current content files. start binds the socket and runs a
 * daemon accept loop that handles each connection on its own thread, and stop closes the socket,
 * which ends that loop. handle reads the header block and passes GET requests to handleGet. For a
 * POST it reads the body, splits it with parseMultipart and checks the pin field, then hands
 * copied files to onFilesUploaded before deleting the copies. HTML replies come from page, with a
 * status message where one applies.
 */
package com.fendalia.signage.service

import android.content.Context
import android.webkit.MimeTypeMap
import java.io.BufferedInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.concurrent.thread

/**
 * pinProvider is asked again on every check, onFilesUploaded returns the status text shown on the
 * result page, and contentFilesProvider is read again on every GET.
 */
class LocalUploadServer(
    private val context: Context,
    private val pinProvider: () -> String,
    private val onFilesUploaded: (List<File>) -> String,
    private val contentFilesProvider: () -> List<File>,
) {
    /**
     * The accept loop runs only while this is set, so stop clearing it ends the loop once the
     * closed socket makes accept throw.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Each upload request gets its own UUID subfolder here, and the folder is created when the
     * object is built.
     */
    private val uploadDir = File(context.cacheDir, "local-uploads").apply { mkdirs() }

    fun start() {
        // Calling start while the server is already running has no effect.
        if (serverSocket != null) return
        // If the port cannot be bound, for example because it is already in use, start returns
        // quietly and the server stays stopped.
        val socket = runCatching { ServerSocket(PORT) }.getOrNull() ?: return
        serverSocket = socket
        thread(isDaemon = true, name = "signage-local-upload") {
            while (serverSocket != null) {
                // runCatching swallows the exception accept throws after stop closes the socket,
                // so the loop re-checks serverSocket instead of dying.
                runCatching {
                    serverSocket?.accept()?.let { client ->
                        thread { runCatching { handle(client) } }
                    }
                }
            }
        }
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
    }

    private fun handle(socket: Socket) {
        // use closes the client connection on every return path below.
        socket.use { client ->
            val input = BufferedInputStream(client.getInputStream())
            // A connection that closes before the blank line ending the headers is dropped without
            // a reply.
            val headers = readHeaders(input) ?: return
            val requestLine = headers.lines.firstOrNull().orEmpty()
            if (requestLine.startsWith("GET ")) {
                handleGet(client, requestLine)
                return
            }
            // Any method other than GET or POST just receives the form page.
            if (!requestLine.startsWith("POST ")) {
                writeResponse(client, page())
                return
            }
            val contentType = headers.lines.find { it.startsWith("Content-Type:", ignoreCase = true) }
                ?.substringAfter(":", "")?.trim().orEmpty()
            val contentLength = headers.lines.find { it.startsWith("Content-Length:", ignoreCase = true) }
                ?.substringAfter(":", "")?.trim()?.toIntOrNull() ?: 0
            if (contentLength < 0) return
            // The body goes to a file as it arrives and is read back once, at its received size.
            val received = File.createTempFile("body-", null, context.cacheDir)
            val body = try {
                received.outputStream().use { output ->
                    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                    var remaining = contentLength
                    while (remaining > 0) {
                        val count = input.read(chunk, 0, minOf(chunk.size, remaining))
                        // If the stream ends early, handle returns without a reply, and the
                        // finally block still deletes the temp file.
                        if (count < 0) return
                        output.write(chunk, 0, count)
                        remaining -= count
                    }
                }
                received.readBytes()
            } finally {
                received.delete()
            }
            val multipart = parseMultipart(body, contentType)
            val pin = multipart["pin"]?.value
            if (!pinMatches(pin)) {
                writeResponse(client, page("Invalid PIN"))
                return
            }
            // File parts are keyed like "file-1#1", name plus entry count. When the pin part comes
            // first it takes key "pin", so the first file becomes "file-1#1".
            val files = multipart
                .filterKeys { it.startsWith("file-") }
                .values
                .mapNotNull { part ->
                    val source = part.file ?: return@mapNotNull null
                    // The UUID folder keeps uploads with the same name apart, and copyTo creates
                    // the missing parent folders.
                    source.copyTo(File(uploadDir, "${UUID.randomUUID()}/${source.name}"), overwrite = true)
                }
            val status = onFilesUploaded(files)
            // The copies are removed as soon as the callback returns, so the callback must finish
            // with the files or copy them before returning.
            files.forEach { it.parentFile?.deleteRecursively() }
            writeResponse(client, page(status))
        }
    }

    private fun handleGet(socket: Socket, requestLine: String) {
        // For "GET /download/a%20b.mp4?pin=1234 HTTP/1.1", path is "/download/a%20b.mp4" and the
        // query gives pin = "1234".
        val target = requestLine.substringAfter("GET ").substringBefore(" HTTP/")
        val path = target.substringBefore("?")
        val query = target.substringAfter("?", "").split("&").mapNotNull {
            // Pairs without "=" or with a blank key are skipped, and toMap keeps the last value
            // for a repeated key.
            val key = it.substringBefore("=", "").takeIf(String::isNotBlank) ?: return@mapNotNull null
            val value = it.substringAfter("=", "")
            key to URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.toMap()
        if (path == "/") {
            if (!pinMatches(query["pin"])) {
                writeResponse(socket, page("Enter the PIN to view available content."))
                return
            }
            // Each link repeats the pin exactly as it arrived, so the download request passes the
            // same check.
            writeResponse(socket, page(contentFilesProvider().joinToString("") { file ->
                "<a href=\"/download/${URLEncoder.encode(file.name, StandardCharsets.UTF_8.name())}?pin=${query["pin"]}\">${file.name}</a>"
            }))
            return
        }
        if (!path.startsWith("/download/") || !pinMatches(query["pin"])) {
            writeResponse(socket, page("Invalid content request or PIN."))
            return
        }
        // After decoding, only the text after the last slash or backslash is kept, and it must
        // exactly match the name of a provided file.
        val requested = URLDecoder.decode(path.removePrefix("/download/"), StandardCharsets.UTF_8.name())
            .substringAfterLast('/')
            .substringAfterLast('\\')
        val file = contentFilesProvider().firstOrNull { it.name == requested }
        if (file == null || !file.isFile) {
            writeResponse(socket, page("Content file not found."))
            return
        }
        writeFileResponse(socket, file)
    }

    // No PIN is taken before one is saved.
    private fun pinMatches(pin: String?) = !pin.isNullOrBlank() && pin == pinProvider()

    private fun page(message: String = ""): String {
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width">
        <title>Signage Upload</title></head><body>
        <h2>Cloud Signage Offline Upload</h2>
        <p>$message</p>
        <form method="post" enctype="multipart/form-data">
        <label>PIN <input name="pin" type="password" required></label><br><br>
        <input name="file-1" type="file" multiple required><br><br>
        <button type="submit">Upload and Play</button></form>
        <p>Use <code>/?pin=YOUR_PIN</code> to list downloadable content.</p>
        </body></html>"""
    }

    private fun writeResponse(socket: Socket, body: String) {
        val data = body.toByteArray(StandardCharsets.UTF_8)
        // Content-Length counts UTF-8 bytes, not characters.
        val headers = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${data.size}\r\nConnection: close\r\n\r\n"
            .toByteArray(StandardCharsets.UTF_8)
        socket.getOutputStream().use {
            it.write(headers)
            it.write(data)
            it.flush()
        }
    }

    private fun writeFileResponse(socket: Socket, file: File) {
        // An unknown or missing extension falls back to application/octet-stream.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        val headers = "HTTP/1.1 200 OK\r\nContent-Type: $mime\r\nContent-Length: ${file.length()}\r\nContent-Disposition: attachment; filename=\"${file.name}\"\r\nConnection: close\r\n\r\n"
            .toByteArray(StandardCharsets.UTF_8)
        socket.getOutputStream().use {
            it.write(headers)
            file.inputStream().use { input -> input.copyTo(it) }
            it.flush()
        }
    }

    private data class Headers(val lines: List<String>)

    private data class Part(val file: File?, val value: String?)

    /**
     * Bytes are read one at a time up to CRLFCRLF, so the body stays unread in the stream for
     * handle. ISO-8859-1 maps each byte to one character.
     */
    private fun readHeaders(input: BufferedInputStream): Headers? {
        val bytes = ArrayList<Byte>()
        while (true) {
            val value = input.read()
            if (value < 0) return null
            bytes.add(value.toByte())
            if (bytes.takeLast(4).toByteArray().contentEquals(byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte()))) break
        }
        return Headers(bytes.toByteArray().toString(Charsets.ISO_8859_1).trim().lines())
    }

    private fun parseMultipart(body: ByteArray, contentType: String): Map<String, Part> {
        // The boundary is everything after "boundary=" in the header, and without one no parts are
        // returned.
        val boundary = contentType.substringAfter("boundary=", "").trim()
        if (boundary.isBlank()) return emptyMap()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableMapOf<String, Part>()
        var cursor = 0
        while (true) {
            val start = indexOf(body, delimiter, cursor).takeIf { it >= 0 } ?: break
            // The extra 2 skips the CRLF after the delimiter. For example, a 10-byte delimiter at
            // 100 puts the part headers at 112.
            val headerStart = start + delimiter.size + 2
            val headerEnd = indexOf(body, byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte()), headerStart).takeIf { it >= 0 } ?: break
            val headerText = String(body, headerStart, headerEnd - headerStart, Charsets.ISO_8859_1)
            val contentStart = headerEnd + 4
            val next = indexOf(body, delimiter, contentStart).takeIf { it >= 0 } ?: break
            // Subtracting 2 drops the CRLF that comes before the next delimiter.
            val contentEnd = next - 2
            // An inconsistent layout ends parsing and returns the parts found so far.
            if (contentEnd < contentStart) return parts
            val name = Regex("name=\"([^\"]+)\"").find(headerText)?.groupValues?.get(1).orEmpty()
            val filename = Regex("filename=\"([^\"]*)\"").find(headerText)?.groupValues?.get(1).orEmpty()
            if (filename.isNotBlank()) {
                // The path is stripped and any other character becomes an underscore, so "my clip
                // (1).mp4" becomes "my_clip__1_.mp4".
                val safeName = filename.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^a-zA-Z0-9._-]"), "_")
                val temp = File(context.cacheDir, "upload-$safeName")
                temp.outputStream().use { it.write(body, contentStart, contentEnd - contentStart) }
                // Each file keeps its own entry, so several files sent in one field all arrive.
                parts["$name#${parts.size}"] = Part(file = temp, value = null)
            } else if (name.isNotBlank()) {
                parts[name] = Part(null, String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8).trim())
            }
            // The search resumes at the next delimiter. The closing "--boundary--" is then found
            // with no delimiter after it, which breaks the loop.
            cursor = contentEnd + 2
        }
        return parts
    }

    /**
     * This is a plain byte-by-byte search. It returns -1 when no match exists or when from is past
     * last, because the range is then empty.
     */
    private fun indexOf(source: ByteArray, target: ByteArray, from: Int): Int {
        val last = source.size - target.size
        for (i in from..last) {
            if (target.indices.all { source[i + it] == target[it] }) return i
        }
        return -1
    }

    companion object {
        const val PORT = 8765
    }
}
