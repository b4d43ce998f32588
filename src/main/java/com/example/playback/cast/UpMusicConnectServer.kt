/*
 * Runs a small HTTP/1.1 server on a free local port so another device can read playback state,
 * load a queue, send playback commands and download audio bytes. start binds the socket and
 * launches an accept loop in an IO coroutine scope, and each accepted connection gets its own
 * child coroutine. That coroutine runs handleClient, which parses one request with
 * readHttpRequest, routes it by method and path to the delegate, and answers through
 * writeJsonResponse or a raw audio stream before closing. The companion helpers turn state
 * snapshots and load payloads into JSON and back, and the load route relies on parseLoadPayload.
 * stop releases the socket and reports a detached controller to the delegate.
 */
package com.example.playback.cast

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one ServerSocket and one accept job at a time, and listeningPort is zero whenever
 * no server is bound.
 */
class UpMusicConnectServer(private val delegate: ConnectServerDelegate) {

    /**
     * The SupervisorJob keeps one client coroutine's failure from cancelling its siblings or the
     * accept loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var acceptJob: Job? = null
    private var serverSocket: ServerSocket? = null

    /**
     * Written by start and stop and read from other threads, so it is volatile for visibility;
     * zero means not listening.
     */
    @Volatile
    var listeningPort: Int = 0
        private set

    /**
     * Returns the bound port, or 0 if binding failed. If a server is already running it reuses it;
     * otherwise it first tears down any previous one.
     */
    fun start(): Int {
        if (acceptJob?.isActive == true && listeningPort > 0) {
            return listeningPort
        }
        // stop also reports a null controller to the delegate, so every fresh start begins with no
        // controller attached.
        stop()
        // Port 0 lets the OS pick any free port. If binding throws, the result is 0 and the server
        // stays stopped.
        val socket = runCatching { ServerSocket(0) }.getOrNull() ?: return 0
        serverSocket = socket
        listeningPort = socket.localPort
        acceptJob = scope.launch {
            // Each accepted client is served in its own child coroutine; a failed accept ends the loop.
            while (isActive && !socket.isClosed) {
                // When stop closes the socket, the blocked accept throws, and that failure ends
                // the loop here through break.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // A separate child coroutine means a slow client does not hold up the next accept.
                launch { handleClient(client) }
            }
        }
        return listeningPort
    }

    /**
     * Can be called when nothing is running. Every call still reports a null controller to the
     * delegate.
     */
    fun stop() {
        acceptJob?.cancel()
        acceptJob = null
        listeningPort = 0
        // Closing the socket unblocks the pending accept in the loop started by start.
        runCatching { serverSocket?.close() }
        serverSocket = null
        delegate.onRemoteControllerAttached(null)
    }

    /**
     * Serves exactly one request per connection. socket.use closes the connection afterwards, and
     * runCatching swallows any error, so a failing route just drops the connection, possibly with
     * a partial response.
     */
    private fun handleClient(socket: Socket) {
        socket.use { client ->
            runCatching {
                // Any read blocking longer than five seconds throws. runCatching catches it, so a
                // silent client cannot pin its coroutine.
                client.soTimeout = 5_000
                val input = BufferedInputStream(client.getInputStream())
                // This is a non-local return from handleClient, so a truncated or malformed
                // request closes the connection without any reply; use still closes the socket.
                val request = readHttpRequest(input) ?: return
                val output = client.getOutputStream()
                when {
                    // The ping reply returns a fixed app identifier plus a small subset of the
                    // state, which is enough for a controller to recognise the device.
                    request.method == "GET" && request.path == "/connect/ping" -> {
                        val snapshot = delegate.currentStateSnapshot()
                        writeJsonResponse(
                            output,
                            200,
                            "OK",
                            JSONObject().apply {
                                put("app", "UpMusic")
                                put("deviceLabel", snapshot.deviceLabel)
                                put("isPlaying", snapshot.isPlaying)
                                put("title", snapshot.title)
                            }.toString()
                        )
                    }
                    request.method == "GET" && request.path == "/connect/state" -> {
                        val snapshot = delegate.currentStateSnapshot()
                        writeJsonResponse(output, 200, "OK", stateToJson(snapshot).toString())
                    }
                    request.method == "POST" && request.path == "/connect/load" -> {
                        val payload = parseLoadPayload(request.bodyText)
                        // Items with a blank streamUrl are dropped while parsing, so a queue made
                        // only of such items is also rejected with 400.
                        if (payload == null || payload.queue.isEmpty()) {
                            writeJsonResponse(output, 400, "Bad Request", """{"error":"invalid_payload"}""")
                        } else {
                            // The controller is attached before the load is handed over, and the
                            // reply reflects the state after the delegate has applied the load.
                            delegate.onRemoteControllerAttached(payload.controllerName)
                            delegate.onRemoteLoadPlayback(payload)
                            val snapshot = delegate.currentStateSnapshot()
                            writeJsonResponse(output, 200, "OK", stateToJson(snapshot).toString())
                        }
                    }
                    request.method == "POST" && request.path == "/connect/command" -> {
                        val json = runCatching { JSONObject(request.bodyText) }.getOrNull()
                        if (json == null) {
                            writeJsonResponse(output, 400, "Bad Request", """{"error":"invalid_json"}""")
                        } else {
                            // A missing or blank controllerName falls back to a fixed default
                            // name.
                            val controllerName = json.optString("controllerName").ifBlank { "Outro celular" }
                            val action = json.optString("action").lowercase()
                            // The has check keeps an absent field distinct from an explicit 0, so
                            // an absent field reaches the delegate as null.
                            val positionMs = if (json.has("positionMs")) json.optLong("positionMs") else null
                            // Volume is forwarded as sent; this route does not range-check it.
                            val volume = if (json.has("volume")) json.optDouble("volume").toFloat() else null
                            // A disconnect only detaches the controller and sends no command to
                            // the delegate, but it still returns the current state.
                            if (action == "disconnect") {
                                delegate.onRemoteControllerAttached(null)
                            } else {
                                delegate.onRemoteControllerAttached(controllerName)
                                delegate.onRemoteCommand(
                                    controllerName = controllerName,
                                    action = action,
                                    positionMs = positionMs,
                                    volume = volume
                                )
                            }
                            val snapshot = delegate.currentStateSnapshot()
                            writeJsonResponse(output, 200, "OK", stateToJson(snapshot).toString())
                        }
                    }
                    request.method == "GET" && request.path.startsWith("/connect/media/") -> {
                        // For example, "/connect/media/abc" yields "abc". readHttpRequest has
                        // already removed any query, so substringBefore only matters if that
                        // stripping is bypassed.
                        val mediaId = request.path.removePrefix("/connect/media/").substringBefore('?')
                        val streamResult = delegate.openMediaStreamBytes(mediaId)
                        if (streamResult == null) {
                            writeJsonResponse(output, 404, "Not Found", """{"error":"not_found"}""")
                        } else {
                            // When contentLength is not positive, the Content-Length header is
                            // left out and the end of the body is marked only by the connection
                            // closing.
                            val (contentLength, stream) = streamResult
                            stream.use { source ->
                                val header = buildString {
                                    append("HTTP/1.1 200 OK\r\n")
                                    append("Content-Type: audio/mpeg\r\n")
                                    if (contentLength > 0) {
                                        append("Content-Length: $contentLength\r\n")
                                    }
                                    append("Connection: close\r\n\r\n")
                                }.toByteArray(Charsets.UTF_8)
                                output.write(header)
                                // The header has already been sent, so if the copy fails partway
                                // the client receives a truncated body and the error is swallowed
                                // in handleClient.
                                source.copyTo(output, bufferSize = 16 * 1024)
                                output.flush()
                            }
                        }
                    }
                    else -> {
                        writeJsonResponse(output, 404, "Not Found", """{"error":"unknown_route"}""")
                    }
                }
            }
        }
    }

    /**
     * Holds the upper-cased method, the path without its query, and the body decoded as UTF-8.
     */
    private data class ParsedHttpRequest(
        val method: String,
        val path: String,
        val bodyText: String
    )

    /**
     * Returns null if the stream ends before the header terminator or if the request line has
     * fewer than two space-separated parts. The body length comes only from Content-Length.
     */
    private fun readHttpRequest(input: BufferedInputStream): ParsedHttpRequest? {
        val headerBuffer = ByteArrayOutputStream()
        /**
         * These three variables hold the last three bytes read, a sliding window for spotting CRLF
         * CRLF.
         */
        var prev3 = -1
        var prev2 = -1
        var prev1 = -1
        var current: Int
        // Read byte by byte until the blank line (CRLF CRLF) ending the headers, or the size cap.
        while (headerBuffer.size() < MAX_HEADER_BYTES) {
            current = input.read()
            if (current == -1) return null
            headerBuffer.write(current)
            // The fourth byte completes "\r\n\r\n". It is already written to the buffer, so the
            // header text ends with an empty line.
            if (prev3 == '\r'.code && prev2 == '\n'.code && prev1 == '\r'.code && current == '\n'.code) {
                break
            }
            prev3 = prev2
            prev2 = prev1
            prev1 = current
        }
        val headerText = headerBuffer.toString(Charsets.UTF_8.name())
        val lines = headerText.split("\r\n")
        val requestLine = lines.firstOrNull()?.trim().orEmpty()
        val requestParts = requestLine.split(' ')
        if (requestParts.size < 2) return null
        val method = requestParts[0].uppercase()
        /**
         * For example, "GET /connect/state?x=1 HTTP/1.1" gives method GET and path
         * "/connect/state".
         */
        val path = requestParts[1].substringBefore('?')
        /**
         * The first Content-Length header wins. A non-numeric value becomes 0, a negative one 0,
         * and "300000" is clamped to 262144.
         */
        val contentLength = lines.drop(1)
            .firstNotNullOfOrNull { line ->
                val index = line.indexOf(':')
                if (index <= 0) {
                    null
                } else {
                    val key = line.substring(0, index).trim()
                    if (key.equals("Content-Length", ignoreCase = true)) {
                        line.substring(index + 1).trim()
                    } else {
                        null
                    }
                }
            }
            ?.toIntOrNull()
            ?.coerceIn(0, MAX_BODY_BYTES)
            ?: 0
        val bodyText = if (contentLength <= 0) {
            ""
        } else {
            // The body is read from the same BufferedInputStream used for the headers, so body
            // bytes that were buffered during the byte-by-byte header scan are not lost.
            val bodyBytes = ByteArray(contentLength)
            var readTotal = 0
            while (readTotal < contentLength) {
                val read = input.read(bodyBytes, readTotal, contentLength - readTotal)
                // If the client sends fewer bytes than announced, reading stops at end of stream
                // and only the bytes received are decoded.
                if (read <= 0) break
                readTotal += read
            }
            String(bodyBytes, 0, readTotal, Charsets.UTF_8)
        }
        return ParsedHttpRequest(method = method, path = path, bodyText = bodyText)
    }

    /**
     * Content-Length counts encoded bytes, not characters. For example, a body of "é" is 1
     * character but 2 bytes.
     */
    private fun writeJsonResponse(output: OutputStream, statusCode: Int, statusText: String, jsonBody: String) {
        val body = jsonBody.toByteArray(Charsets.UTF_8)
        val header = buildString {
            append("HTTP/1.1 ").append(statusCode).append(' ').append(statusText).append("\r\n")
            append("Content-Type: application/json; charset=utf-8\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Connection: close\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        output.write(header)
        output.write(body)
        output.flush()
    }

    companion object {
        private const val MAX_HEADER_BYTES = 16 * 1024
        private const val MAX_BODY_BYTES = 256 * 1024

        /**
         * Nullable fields are written as JSONObject.NULL, so every key is always present in the
         * output.
         */
        internal fun stateToJson(snapshot: ConnectRemoteStateSnapshot): JSONObject {
            return JSONObject().apply {
                put("deviceLabel", snapshot.deviceLabel)
                put("isPlaying", snapshot.isPlaying)
                put("isLive", snapshot.isLive)
                put("trackId", snapshot.trackId ?: JSONObject.NULL)
                put("title", snapshot.title)
                put("artist", snapshot.artist)
                put("album", snapshot.album)
                put("artworkUrl", snapshot.artworkUrl ?: JSONObject.NULL)
                put("positionMs", snapshot.positionMs)
                put("durationMs", snapshot.durationMs)
                put("volume", snapshot.volume)
                put("radioName", snapshot.radioName ?: JSONObject.NULL)
            }
        }

        /**
         * Reverses stateToJson and returns null on invalid JSON. org.json's optString turns a JSON
         * null into the text "null", so that text is treated as absent. Positions are clamped to
         * at least 0 and volume to 0..1, defaulting to 0.75.
         */
        internal fun parseStateJson(raw: String): ConnectRemoteStateSnapshot? {
            return runCatching {
                val json = JSONObject(raw)
                ConnectRemoteStateSnapshot(
                    deviceLabel = json.optString("deviceLabel", "Up Music"),
                    isPlaying = json.optBoolean("isPlaying", false),
                    isLive = json.optBoolean("isLive", false),
                    trackId = json.optString("trackId").takeIf { it.isNotBlank() && it != "null" },
                    title = json.optString("title"),
                    artist = json.optString("artist"),
                    album = json.optString("album"),
                    artworkUrl = json.optString("artworkUrl").takeIf { it.isNotBlank() && it != "null" },
                    positionMs = json.optLong("positionMs", 0L).coerceAtLeast(0L),
                    durationMs = json.optLong("durationMs", 0L).coerceAtLeast(0L),
                    volume = json.optDouble("volume", 0.75).toFloat().coerceIn(0f, 1f),
                    radioName = json.optString("radioName").takeIf { it.isNotBlank() && it != "null" }
                )
            }.getOrNull()
        }

        /**
         * Only the first 50 queue items are written; for example, an 80-item queue sends items 0
         * to 49. startIndex is written as given.
         */
        internal fun loadPayloadToJson(payload: ConnectLoadPayload): String {
            val queueArray = JSONArray()
            payload.queue.take(50).forEach { item ->
                queueArray.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("title", item.title)
                        put("artist", item.artist)
                        put("album", item.album)
                        put("streamUrl", item.streamUrl)
                        put("artworkUrl", item.artworkUrl ?: JSONObject.NULL)
                        put("durationMs", item.durationMs)
                        put("isLive", item.isLive)
                    }
                )
            }
            return JSONObject().apply {
                put("controllerName", payload.controllerName)
                put("startIndex", payload.startIndex)
                put("positionMs", payload.positionMs)
                put("radioName", payload.radioName ?: JSONObject.NULL)
                put("liveRadioName", payload.liveRadioName ?: JSONObject.NULL)
                put("liveFrequency", payload.liveFrequency ?: JSONObject.NULL)
                put("queue", queueArray)
            }.toString()
        }

        /**
         * Returns null on invalid JSON. Array entries that are not objects, or that have a blank
         * streamUrl, are skipped, but the fallback id uses the original array index. For example,
         * if the first entry is skipped, a second entry with no id becomes "remote_1". startIndex
         * is not checked against the queue size here.
         */
        internal fun parseLoadPayload(raw: String): ConnectLoadPayload? {
            return runCatching {
                val json = JSONObject(raw)
                val queueJson = json.optJSONArray("queue") ?: JSONArray()
                val queue = buildList {
                    for (index in 0 until queueJson.length()) {
                        val item = queueJson.optJSONObject(index) ?: continue
                        val streamUrl = item.optString("streamUrl").trim()
                        if (streamUrl.isBlank()) continue
                        add(
                            ConnectMediaItemPayload(
                                id = item.optString("id").ifBlank { "remote_$index" },
                                title = item.optString("title").ifBlank { "Up Music" },
                                artist = item.optString("artist"),
                                album = item.optString("album"),
                                streamUrl = streamUrl,
                                artworkUrl = item.optString("artworkUrl").takeIf { it.isNotBlank() && it != "null" },
                                durationMs = item.optLong("durationMs", 0L).coerceAtLeast(0L),
                                isLive = item.optBoolean("isLive", false)
                            )
                        )
                    }
                }
                ConnectLoadPayload(
                    controllerName = json.optString("controllerName").ifBlank { "Outro celular" },
                    startIndex = json.optInt("startIndex", 0).coerceAtLeast(0),
                    positionMs = json.optLong("positionMs", 0L).coerceAtLeast(0L),
                    radioName = json.optString("radioName").takeIf { it.isNotBlank() && it != "null" },
                    liveRadioName = json.optString("liveRadioName").takeIf { it.isNotBlank() && it != "null" },
                    liveFrequency = json.optString("liveFrequency").takeIf { it.isNotBlank() && it != "null" },
                    queue = queue
                )
            }.getOrNull()
        }
    }
}
