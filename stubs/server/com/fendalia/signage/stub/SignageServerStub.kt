// Stand-in for the signage server, a server that commands other machines and is not rebuilt here.
// It speaks the protocol of DeviceRegistrationManager and ContentSyncManager over HTTP on this
// machine's loopback and answers from one folder:
//   manifest.json              served to GET /devices/{id}/manifest
//   any other file             served to GET /<path>: the manifest's relative asset urls
//   auto-approve               while present, every registration is approved at once
//   approved/<device_id>       present: that screen is approved, else it stays pending
//   registrations/<id>.json    written: the last registration request and its pairing code
//   tokens/<id>                written: the token an approved screen gets
//   commands/<id>.json         queued {command, payload}; the next heartbeat delivers it, then
//                              it is renamed <id>.json.sent
//   acks/<command_id>.json     written: each acknowledgement
//   screenshots/<id>-<n>.jpg   written: each uploaded screenshot
// Every request but registration needs the Bearer token of an approved screen.
package com.fendalia.signage.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SignageServerStub(private val folder: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://localhost:${server.address.port}"

    fun start(): SignageServerStub {
        folder.mkdirs()
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val parts = path.trim('/').split('/')
        val post = exchange.requestMethod == "POST"
        val body = exchange.requestBody.readBytes()
        try {
            if (post && path == "/devices/register") return register(exchange, JSONObject(String(body)))
            if (parts.size >= 3 && parts[0] == "devices") {
                val deviceId = parts[1]
                if (bearer(exchange) != token(deviceId)) return send(exchange, 401, error("not authorized"))
                when {
                    !post && parts[2] == "manifest" -> sendFile(exchange, File(folder, "manifest.json"))
                    post && parts[2] == "heartbeat" -> send(exchange, 200, JSONObject().put("commands", queuedCommands()).toString())
                    post && parts[2] == "commands" && parts.size == 5 && parts[4] == "ack" -> {
                        val ack = JSONObject(String(body)).put("device_id", deviceId)
                        write("acks/${safe(parts[3])}.json", ack.toString(2).toByteArray())
                        send(exchange, 200, "{}")
                    }
                    post && parts[2] == "screenshot" -> {
                        val count = File(folder, "screenshots").list()?.size ?: 0
                        write("screenshots/${safe(deviceId)}-${count + 1}.jpg", body)
                        send(exchange, 200, "{}")
                    }
                    else -> send(exchange, 404, error("unknown request"))
                }
                return
            }
            val known = File(folder, "tokens").listFiles().orEmpty().map { it.readText() }
            if (bearer(exchange) !in known) return send(exchange, 401, error("not authorized"))
            val file = File(folder, path).canonicalFile
            if (!file.path.startsWith(folder.canonicalPath + File.separator)) return send(exchange, 404, error("not found"))
            sendFile(exchange, file)
        } catch (_: JSONException) {
            send(exchange, 400, error("body is not JSON"))
        }
    }

    private fun register(exchange: HttpExchange, request: JSONObject) {
        val deviceId = safe(request.optString("device_code"))
        if (deviceId.isBlank()) return send(exchange, 400, error("device_code missing"))
        val pairingCode = String.format("%06d", Math.floorMod((deviceId + request.optString("mac_id")).hashCode(), 1_000_000))
        write("registrations/$deviceId.json", request.put("pairing_code", pairingCode).toString(2).toByteArray())
        val answer = JSONObject().put("device_id", deviceId).put("pairing_code", pairingCode)
        if (File(folder, "auto-approve").exists() || File(folder, "approved/$deviceId").exists()) {
            val token = token(deviceId) ?: UUID.randomUUID().toString().also { write("tokens/$deviceId", it.toByteArray()) }
            answer.put("status", "approved").put("device_token", token)
        } else {
            answer.put("status", "pending")
        }
        send(exchange, 200, answer.toString())
    }

    private fun queuedCommands(): JSONArray {
        val commands = JSONArray()
        synchronized(this) {
            File(folder, "commands").listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedBy { it.name }.forEach { file ->
                val queued = JSONObject(file.readText())
                commands.put(
                    JSONObject()
                        .put("command_id", file.name.removeSuffix(".json"))
                        .put("command", queued.optString("command"))
                        .put("payload", queued.optJSONObject("payload") ?: JSONObject()),
                )
                file.renameTo(File(file.path + ".sent"))
            }
        }
        return commands
    }

    private fun token(deviceId: String): String? = File(folder, "tokens/${safe(deviceId)}").takeIf { it.isFile }?.readText()

    private fun bearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    private fun safe(name: String) = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    private fun error(message: String) = JSONObject().put("error", message).toString()

    private fun write(relative: String, bytes: ByteArray) {
        val file = File(folder, relative)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    private fun sendFile(exchange: HttpExchange, file: File) {
        if (!file.isFile) return send(exchange, 404, error("not found"))
        exchange.sendResponseHeaders(200, if (file.length() == 0L) -1 else file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
