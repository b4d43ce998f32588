/*
 * Finds UPnP media renderers on the local network and drives playback on them. It sends SSDP
 * M-SEARCH requests, fetches each responder's device description and extracts its AVTransport and
 * RenderingControl control URLs. discoverRenderers runs that discovery off the main thread, then
 * publishes the results through dlnaDevices and isScanning; descriptorsById keeps the parsed
 * descriptors so getDescriptor can turn a published id back into one. Each playback method builds
 * a SOAP envelope and POSTs it to the renderer, reporting success as a Boolean, or null when a
 * position query fails. The companion's pure helpers handle header parsing, description parsing,
 * escaping and time conversion.
 */
package com.example.playback.cast

import android.content.Context
import android.net.wifi.WifiManager
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Holds one coroutine scope for scanning, plus a derived HTTP client that is used both for
 * description downloads and for every SOAP call.
 */
class DlnaCastManager(
    context: Context,
    baseHttpClient: OkHttpClient
) {

    private val appContext = context.applicationContext
    /**
     * Scan coroutines start on the main thread, so the state flows and descriptorsById are only
     * touched there. The SupervisorJob keeps a failed scan from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Shares the base client's configuration but uses short timeouts, so a renderer that stops
     * answering fails a call within seconds instead of blocking.
     */
    private val soapHttpClient = baseHttpClient
        .newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Replaced as a whole list after each scan that completes; if discovery throws, the previous
     * list stays published.
     */
    private val _dlnaDevices = MutableStateFlow<List<OutputDeviceItem>>(emptyList())
    val dlnaDevices: StateFlow<List<OutputDeviceItem>> = _dlnaDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Keyed by buildDlnaDeviceId, and it keeps insertion order, so the published list follows the
     * order in which descriptions were resolved.
     */
    private val descriptorsById = LinkedHashMap<String, DlnaRendererDescriptor>()

    private var scanJob: Job? = null

    /**
     * Discovers UPnP media renderers via SSDP multicast M-SEARCH.
     */
    fun discoverRenderers(timeoutMs: Int = 2400) {
        // A call made while a scan is still running is ignored rather than queued, and its
        // timeoutMs is dropped.
        if (scanJob?.isActive == true) return

        scanJob = scope.launch {
            _isScanning.value = true

            try {
                val discovered = withContext(Dispatchers.IO) {
                    performSsdpDiscovery(timeoutMs)
                }

                // The map is cleared only after discovery returns, so earlier devices stay
                // resolvable during a scan; a renderer that does not answer this time disappears.
                // If two descriptors yield the same id, the later one wins.
                descriptorsById.clear()
                discovered.forEach { desc ->
                    val id = buildDlnaDeviceId(desc)
                    descriptorsById[id] = desc
                }

                // Volume support is advertised only when the description listed a RenderingControl
                // service; the subtitle falls back to a fixed text when the manufacturer is blank.
                _dlnaDevices.value = descriptorsById.map { (id, desc) ->
                    OutputDeviceItem(
                        id = id,
                        name = desc.friendlyName,
                        subtitle = if (desc.manufacturer.isNotBlank()) {
                            "${desc.manufacturer} • DLNA Wi-Fi"
                        } else {
                            "Smart TV / Som DLNA Wi-Fi"
                        },
                        kind = OutputTransportKind.DLNA_RENDERER,
                        supportsVolume = desc.renderingControlUrl != null,
                        dlnaControlUrl = desc.avTransportControlUrl,
                        dlnaRenderingControlUrl = desc.renderingControlUrl
                    )
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown so the job ends as cancelled; any other failure is
                // swallowed and leaves the published list as it was.
                if (t is CancellationException) throw t
            } finally {
                // Runs on success, on failure and on cancellation, so the scanning flag never
                // stays stuck at true.
                _isScanning.value = false
            }
        }
    }

    /**
     * Returns null for any id that was not present in the most recent completed scan.
     */
    fun getDescriptor(deviceId: String): DlnaRendererDescriptor? {
        return descriptorsById[deviceId]
    }

    /**
     * Loads the stream URL on the renderer via AVTransport SetAVTransportURI, then starts playback.
     */
    suspend fun playStream(
        descriptor: DlnaRendererDescriptor,
        streamUrl: String,
        title: String,
        artist: String,
        album: String,
        artworkUrl: String?,
        isLive: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        // The DIDL-Lite fields are escaped once inside the builder, and the whole document is
        // escaped again below because it travels as text inside CurrentURIMetaData. For example, a
        // title "A&B" goes on the wire as "A&amp;amp;B" and reads as "A&amp;B" once the renderer
        // unwraps the outer layer.
        val escapedMetadata = buildDidlLiteMetadata(
            streamUrl = streamUrl,
            title = title,
            artist = artist,
            album = album,
            artworkUrl = artworkUrl,
            isLive = isLive
        )

        // The stream URL is escaped here because buildAvTransportSoapEnvelope inserts its inner
        // XML without escaping.
        val setUriInnerBody = """
                <InstanceID>0</InstanceID>
                <CurrentURI>${escapeXml(streamUrl)}</CurrentURI>
                <CurrentURIMetaData>${escapeXml(escapedMetadata)}</CurrentURIMetaData>
            """.trimIndent()

        val setUriSuccess = postSoapAction(
            controlUrl = descriptor.avTransportControlUrl,
            serviceUrn = AV_TRANSPORT_SERVICE_URN,
            action = "SetAVTransportURI",
            soapBody = buildAvTransportSoapEnvelope("SetAVTransportURI", setUriInnerBody)
        )

        // If the renderer rejects the URI, Play is never sent and the call returns false.
        if (!setUriSuccess) return@withContext false

        // Short pause between SetAVTransportURI and Play
        delay(120L)

        val playInnerBody = """
            <InstanceID>0</InstanceID>
            <Speed>1</Speed>
        """.trimIndent()

        // The Play result becomes the function's result, so true means both requests got a 2xx
        // response.
        postSoapAction(
            controlUrl = descriptor.avTransportControlUrl,
            serviceUrn = AV_TRANSPORT_SERVICE_URN,
            action = "Play",
            soapBody = buildAvTransportSoapEnvelope("Play", playInnerBody)
        )
    }

    suspend fun pause(descriptor: DlnaRendererDescriptor): Boolean = withContext(Dispatchers.IO) {
        val body = buildAvTransportSoapEnvelope("Pause", "<InstanceID>0</InstanceID>")
        postSoapAction(
            controlUrl = descriptor.avTransportControlUrl,
            serviceUrn = AV_TRANSPORT_SERVICE_URN,
            action = "Pause",
            soapBody = body
        )
    }

    suspend fun resume(descriptor: DlnaRendererDescriptor): Boolean = withContext(Dispatchers.IO) {
        // Sends the same Play action as the second step of playStream, but without reloading the
        // URI, so the renderer continues whatever it already has loaded.
        val body = buildAvTransportSoapEnvelope("Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
        postSoapAction(
            controlUrl = descriptor.avTransportControlUrl,
            serviceUrn = AV_TRANSPORT_SERVICE_URN,
            action = "Play",
            soapBody = body
        )
    }

    suspend fun stop(descriptor: DlnaRendererDescriptor): Boolean = withContext(Dispatchers.IO) {
        val body = buildAvTransportSoapEnvelope("Stop", "<InstanceID>0</InstanceID>")
        postSoapAction(
            controlUrl = descriptor.avTransportControlUrl,
            serviceUrn = AV_TRANSPORT_SERVICE_URN,
            action = "Stop",
            soapBody = body
        )
    }

    suspend fun seekTo(descriptor: DlnaRendererDescriptor, positionMs: Long): Boolean = withContext(Dispatchers.IO) {
        // The position is truncated to whole seconds and negative values become zero. For example,
        // 3_725_400 ms becomes "01:02:05".
        val seekTime = formatUpnpTime(positionMs)
        val seekBody = """
            <InstanceID>0</InstanceID>
            <Unit>REL_TIME</Unit>
            <Target>$seekTime</Target>
        """.trimIndent()

        postSoapAction(
            controlUrl = descriptor.avTransportControlUrl,
            serviceUrn = AV_TRANSPORT_SERVICE_URN,
            action = "Seek",
            soapBody = buildAvTransportSoapEnvelope("Seek", seekBody)
        )
    }

    suspend fun setVolume(descriptor: DlnaRendererDescriptor, fraction: Float): Boolean = withContext(Dispatchers.IO) {
        // Renderers without a RenderingControl URL return false immediately, without any network
        // call.
        val controlUrl = descriptor.renderingControlUrl ?: return@withContext false
        // The fraction is clamped, scaled and truncated: 0.456 becomes 45.6 and then 45, so the
        // result always lies between 0 and 100.
        val volumePercent = (fraction.coerceIn(0f, 1f) * 100).toInt().coerceIn(0, 100)

        // Built inline because buildAvTransportSoapEnvelope hard-codes the AVTransport namespace,
        // while SetVolume belongs to RenderingControl.
        val volumeEnvelope = """
            <?xml version="1.0" encoding="utf-8"?>
            <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
              <s:Body>
                <u:SetVolume xmlns:u="$RENDERING_CONTROL_SERVICE_URN">
                  <InstanceID>0</InstanceID>
                  <Channel>Master</Channel>
                  <DesiredVolume>$volumePercent</DesiredVolume>
                </u:SetVolume>
              </s:Body>
            </s:Envelope>
        """.trimIndent()

        postSoapAction(
            controlUrl = controlUrl,
            serviceUrn = RENDERING_CONTROL_SERVICE_URN,
            action = "SetVolume",
            soapBody = volumeEnvelope
        )
    }

    /**
     * Returns position and duration in milliseconds. It returns null only when the request fails
     * or gets a non-2xx response; a missing or unparseable tag yields 0 for that value.
     */
    suspend fun fetchPositionMs(descriptor: DlnaRendererDescriptor): Pair<Long, Long>? = withContext(Dispatchers.IO) {
        val envelope = buildAvTransportSoapEnvelope("GetPositionInfo", "<InstanceID>0</InstanceID>")
        val responseXml = postSoapActionForBody(
            controlUrl = descriptor.avTransportControlUrl,
            serviceUrn = AV_TRANSPORT_SERVICE_URN,
            action = "GetPositionInfo",
            soapBody = envelope
        ) ?: return@withContext null

        // The tag is matched as plain text. A prefixed element, or one carrying attributes, is
        // therefore not found and yields a position of 0.
        val relTimeRaw = extractXmlTagValue(responseXml, "RelTime")
        val posMs = if (relTimeRaw != null) parseUpnpTimeToMs(relTimeRaw) else 0L

        val durationRaw = extractXmlTagValue(responseXml, "TrackDuration")
        val durMs = if (durationRaw != null) parseUpnpTimeToMs(durationRaw) else 0L

        Pair(posMs, durMs)
    }

    /**
     * Blocks for about timeoutMs plus the time taken by the description fetches, so it must run
     * off the main thread, as discoverRenderers does.
     */
    private fun performSsdpDiscovery(timeoutMs: Int): List<DlnaRendererDescriptor> {
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Android's Wi-Fi stack filters multicast traffic unless a multicast lock is held. The
        // lock is not reference-counted, so one release frees it. If it cannot be created or
        // acquired, discovery continues without it.
        val multicastLock: WifiManager.MulticastLock? = try {
            wifiManager?.createMulticastLock("upmusic_dlna_ssdp")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Throwable) {
            null
        }

        // Keyed by LOCATION so that repeated replies from the same device collapse into one entry;
        // the first USN seen for a location is kept.
        val discoveredLocations = LinkedHashMap<String, String>()

        val socket = try {
            DatagramSocket().apply {
                // The 450 ms receive timeout makes receive return regularly, so the loop below can
                // check its deadline; replies arrive at this socket's ephemeral port.
                soTimeout = 450
                broadcast = true
            }
        } catch (_: Throwable) {
            null
        }

        // If the socket could not be created, no search is sent and the method ends with an empty
        // list.
        if (socket != null) {
            try {
                val group = InetAddress.getByName(SSDP_ADDRESS)
                // One search targets the renderer device type and one the AVTransport service. A
                // device answering both reports the same location and is deduplicated.
                val searchTargets = listOf(
                    "urn:schemas-upnp-org:device:MediaRenderer:1",
                    AV_TRANSPORT_SERVICE_URN
                )

                for (st in searchTargets) {
                    // SSDP headers need CRLF line endings and a blank line to end the request. MX
                    // 2 lets devices delay their reply by up to 2 seconds, which fits inside the
                    // default 2400 ms window.
                    val msearchMessage = buildString {
                        append("M-SEARCH * HTTP/1.1\r\n")
                        append("HOST: $SSDP_ADDRESS:$SSDP_PORT\r\n")
                        append("MAN: \"ssdp:discover\"\r\n")
                        append("MX: 2\r\n")
                        append("ST: $st\r\n")
                        append("\r\n")
                    }

                    val bytes = msearchMessage.toByteArray(Charsets.UTF_8)
                    val packet = DatagramPacket(bytes, bytes.size, group, SSDP_PORT)
                    // A failed send for one target is ignored, so the other search target is still
                    // tried.
                    try {
                        socket.send(packet)
                    } catch (_: Throwable) {
                    }
                }

                // The deadline uses the wall clock and is checked only between receives, so the
                // loop can overrun it by up to one socket timeout.
                val endTime = System.currentTimeMillis() + timeoutMs
                // The buffer is reused for every packet and decoded before the next receive
                // overwrites it. Replies longer than 4096 bytes are truncated.
                val buffer = ByteArray(4096)

                while (System.currentTimeMillis() < endTime) {
                    val receivePacket = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(receivePacket)
                        val payload = String(receivePacket.data, 0, receivePacket.length, Charsets.UTF_8)
                        val headers = parseSsdpResponseHeaders(payload)
                        // Replies without a LOCATION header are skipped; when USN is missing, the
                        // location itself stands in as the identifier.
                        val locationUrl = headers["location"] ?: continue
                        val usn = headers["usn"] ?: locationUrl

                        if (!discoveredLocations.containsKey(locationUrl)) {
                            discoveredLocations[locationUrl] = usn
                        }
                    } catch (_: SocketTimeoutException) {
                        // No response within the socket timeout; keep polling until the deadline
                    }
                }
            } catch (_: Throwable) {
            } finally {
                try {
                    socket.close()
                } catch (_: Throwable) {
                }
            }
        }

        // The lock is released once the socket is closed and before the HTTP fetches, so it is not
        // held while descriptions download.
        if (multicastLock != null && multicastLock.isHeld) {
            try {
                multicastLock.release()
            } catch (_: Throwable) {
            }
        }

        // Resolve details for each location URL
        val parsedDescs = discoveredLocations.mapNotNull { (locationUrl, usn) ->
            fetchAndParseDescriptor(locationUrl, usn)
        }
        // Different USNs that resolve to the same AVTransport control URL collapse into the first
        // descriptor.
        return parsedDescs.distinctBy { it.avTransportControlUrl }
    }

    /**
     * Returns null on a non-2xx response, an empty body, a parse failure or any exception, so
     * mapNotNull drops that device.
     */
    private fun fetchAndParseDescriptor(locationUrl: String, usn: String): DlnaRendererDescriptor? {
        return try {
            val req = Request.Builder().url(locationUrl).get().build()
            soapHttpClient.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val xml = response.body?.string().orEmpty()
                if (xml.isBlank()) return@use null
                parseDlnaDeviceXml(
                    xml = xml,
                    locationUrl = locationUrl,
                    usn = usn
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The SOAPACTION header carries the quoted "serviceUrn#action" pair. Only the HTTP status
     * decides success, and any exception is reported as false.
     */
    private fun postSoapAction(
        controlUrl: String,
        serviceUrn: String,
        action: String,
        soapBody: String
    ): Boolean {
        return try {
            val req = Request.Builder()
                .url(controlUrl)
                .header("Content-Type", "text/xml; charset=\"utf-8\"")
                .header("SOAPACTION", "\"$serviceUrn#$action\"")
                .post(soapBody.toRequestBody(XML_MEDIA_TYPE))
                .build()

            // use closes the response, which releases the connection back to the client's pool.
            soapHttpClient.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Same request shape as postSoapAction, but returns the response text on 2xx and null
     * otherwise, including on exceptions.
     */
    private fun postSoapActionForBody(
        controlUrl: String,
        serviceUrn: String,
        action: String,
        soapBody: String
    ): String? {
        return try {
            val req = Request.Builder()
                .url(controlUrl)
                .header("Content-Type", "text/xml; charset=\"utf-8\"")
                .header("SOAPACTION", "\"$serviceUrn#$action\"")
                .post(soapBody.toRequestBody(XML_MEDIA_TYPE))
                .build()

            soapHttpClient.newCall(req).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun release() {
        // Cancels only a running scan; the suspend playback calls run in their callers' coroutines
        // and are not affected.
        scanJob?.cancel()
    }

    companion object {
        /**
         * Standard SSDP multicast group and port, used both as the packet destination and in the
         * HOST header.
         */
        private const val SSDP_ADDRESS = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val AV_TRANSPORT_SERVICE_URN = "urn:schemas-upnp-org:service:AVTransport:1"
        private const val RENDERING_CONTROL_SERVICE_URN = "urn:schemas-upnp-org:service:RenderingControl:1"
        private val XML_MEDIA_TYPE = "text/xml; charset=utf-8".toMediaType()

        internal fun buildDlnaDeviceId(desc: DlnaRendererDescriptor): String {
            val safeUsn = desc.usn.ifBlank { desc.avTransportControlUrl }
            return "dlna:$safeUsn"
        }

        internal fun parseSsdpResponseHeaders(rawPayload: String): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            val lines = rawPayload.lineSequence()
            for (line in lines) {
                val separatorIndex = line.indexOf(':')
                if (separatorIndex <= 0) continue
                val key = line.substring(0, separatorIndex).trim().lowercase(Locale.ROOT)
                val value = line.substring(separatorIndex + 1).trim()
                if (key.isNotEmpty() && value.isNotEmpty()) {
                    map[key] = value
                }
            }
            return map
        }

        /**
         * Parsing is not namespace-aware, and tag names are lowercased for comparison. The tag of
         * the last start element decides where text goes, and for urlBase, friendlyName and
         * manufacturer the first occurrence in document order wins.
         */
        internal fun parseDlnaDeviceXml(
            xml: String,
            locationUrl: String,
            usn: String
        ): DlnaRendererDescriptor? {
            return try {
                val factory = XmlPullParserFactory.newInstance().apply {
                    isNamespaceAware = false
                }
                val parser = factory.newPullParser()
                parser.setInput(StringReader(xml))

                var eventType = parser.eventType
                var urlBase = ""
                var friendlyName = ""
                var manufacturer = ""
                var avTransportUrl: String? = null
                var renderingControlUrl: String? = null

                // State of the <service> block currently being parsed
                var inService = false
                // Reset at every service start so that a type or URL from one service block cannot
                // leak into the next.
                var currentServiceType = ""
                var currentControlUrl = ""
                // Cleared on every end tag, so whitespace or text after a closing element is not
                // credited to that element.
                var currentTag = ""

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            currentTag = parser.name?.lowercase(Locale.ROOT).orEmpty()
                            if (currentTag == "service") {
                                inService = true
                                currentServiceType = ""
                                currentControlUrl = ""
                            }
                        }

                        XmlPullParser.TEXT -> {
                            val value = parser.text?.trim().orEmpty()
                            if (value.isNotEmpty()) {
                                when (currentTag) {
                                    "urlbase" -> {
                                        if (urlBase.isEmpty()) urlBase = value
                                    }
                                    "friendlyname" -> {
                                        if (friendlyName.isEmpty()) friendlyName = value
                                    }
                                    "manufacturer" -> {
                                        if (manufacturer.isEmpty()) manufacturer = value
                                    }
                                    "servicetype" -> {
                                        if (inService) currentServiceType = value
                                    }
                                    "controlurl" -> {
                                        if (inService) currentControlUrl = value
                                    }
                                }
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            val endTag = parser.name?.lowercase(Locale.ROOT).orEmpty()
                            if (endTag == "service") {
                                // Relative control URLs are resolved against URLBase when the
                                // description declares one, and otherwise against the
                                // description's own location.
                                val effectiveUrlBase = if (urlBase.isBlank()) locationUrl else urlBase
                                // If several services match the same kind, the last one in the
                                // document overwrites the earlier ones.
                                if (currentServiceType.contains("AVTransport", ignoreCase = true) && currentControlUrl.isNotBlank()) {
                                    avTransportUrl = resolveServiceUrl(effectiveUrlBase, currentControlUrl)
                                } else if (currentServiceType.contains("RenderingControl", ignoreCase = true) && currentControlUrl.isNotBlank()) {
                                    renderingControlUrl = resolveServiceUrl(effectiveUrlBase, currentControlUrl)
                                }
                                inService = false
                            }
                            currentTag = ""
                        }
                    }
                    eventType = parser.next()
                }

                // Devices that list no AVTransport service yield null and are never offered as
                // renderers.
                val finalAvTransport = avTransportUrl ?: return null
                DlnaRendererDescriptor(
                    usn = usn,
                    friendlyName = friendlyName.ifBlank { "Smart TV DLNA" },
                    manufacturer = manufacturer,
                    locationUrl = locationUrl,
                    avTransportControlUrl = finalAvTransport,
                    renderingControlUrl = renderingControlUrl
                )
            } catch (_: Throwable) {
                null
            }
        }

        internal fun resolveServiceUrl(baseUrl: String, relativeOrAbsolute: String): String {
            return try {
                val baseUri = URI(baseUrl)
                baseUri.resolve(relativeOrAbsolute).toString()
            } catch (_: Throwable) {
                relativeOrAbsolute
            }
        }

        internal fun buildDidlLiteMetadata(
            streamUrl: String,
            title: String,
            artist: String,
            album: String,
            artworkUrl: String?,
            isLive: Boolean
        ): String {
            // Blank fields are replaced with a fixed placeholder before escaping, so the renderer
            // always receives non-empty text.
            val safeTitle = escapeXml(title.ifBlank { "Up Music" })
            val safeArtist = escapeXml(artist.ifBlank { "Up Music" })
            val safeAlbum = escapeXml(album.ifBlank { "Up Music" })
            val safeUrl = escapeXml(streamUrl)

            // Live streams are labelled as broadcasts and everything else as a music track.
            val upnpClass = if (isLive) "object.item.audioItem.audioBroadcast" else "object.item.audioItem.musicTrack"
            
            // guess MIME type from the stream URL
            val mime = when {
                // Each substring check runs against the whole URL, query string included, and the
                // first match in this order wins; unmatched URLs default to audio/mpeg.
                streamUrl.contains(".m3u8", ignoreCase = true) -> "application/x-mpegURL"
                streamUrl.contains(".aac", ignoreCase = true) -> "audio/aac"
                streamUrl.contains(".flac", ignoreCase = true) -> "audio/flac"
                else -> "audio/mpeg"
            }

            // Only artwork URLs starting with "http", which also covers https, are included; any
            // other value omits the element entirely.
            val artUriXml = artworkUrl?.takeIf { it.startsWith("http", ignoreCase = true) }?.let {
                "<upnp:albumArtURI>${escapeXml(it)}</upnp:albumArtURI>"
            }.orEmpty()

            return """
                <DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">
                  <item id="upmusic-0" parentID="-1" restricted="1">
                    <dc:title>$safeTitle</dc:title>
                    <dc:creator>$safeArtist</dc:creator>
                    <upnp:artist>$safeArtist</upnp:artist>
                    <upnp:album>$safeAlbum</upnp:album>
                    $artUriXml
                    <upnp:class>$upnpClass</upnp:class>
                    <res protocolInfo="http-get:*:${mime}:*">${safeUrl}</res>
                  </item>
                </DIDL-Lite>
            """.trimIndent()
        }

        /**
         * innerXml is inserted without escaping, so callers must escape their values first, as
         * playStream does.
         */
        internal fun buildAvTransportSoapEnvelope(action: String, innerXml: String): String {
            return """
                <?xml version="1.0" encoding="utf-8"?>
                <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
                  <s:Body>
                    <u:$action xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
                      $innerXml
                    </u:$action>
                  </s:Body>
                </s:Envelope>
            """.trimIndent().trimStart()
        }

        /**
         * Splits whole seconds into hours, minutes and seconds; hours are not wrapped, so 90000 s
         * formats as "25:00:00".
         */
        internal fun formatUpnpTime(positionMs: Long): String {
            val seconds = (positionMs / 1_000L).coerceAtLeast(0L)
            val h = seconds / 3600L
            val m = (seconds % 3600L) / 60L
            val s = seconds % 60L
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
        }

        internal fun parseUpnpTimeToMs(raw: String): Long {
            // Fractional seconds are dropped before splitting. For example, "0:03:07.500" becomes
            // 187000 ms.
            val cleaned = raw.trim().substringBefore('.')
            val parts = cleaned.split(':')
            // Values that do not have exactly three parts, such as "NOT_IMPLEMENTED", give 0.
            if (parts.size != 3) return 0L

            // A part that is not a number counts as zero, so the remaining parts still contribute.
            val h = parts[0].toLongOrNull() ?: 0L
            val m = parts[1].toLongOrNull() ?: 0L
            val s = parts[2].toLongOrNull() ?: 0L

            return ((h * 3600L) + (m * 60L) + s).coerceAtLeast(0L) * 1_000L
        }

        /**
         * Replaces the five XML special characters with entities; the extra capacity leaves room
         * for a few replacements before the builder grows.
         */
        internal fun escapeXml(input: String): String {
            val sb = StringBuilder(input.length + 16)
            for (char in input) {
                when (char) {
                    '&' -> sb.append("&amp;")
                    '<' -> sb.append("&lt;")
                    '>' -> sb.append("&gt;")
                    '"' -> sb.append("&quot;")
                    '\'' -> sb.append("&apos;")
                    else -> sb.append(char)
                }
            }
            return sb.toString()
        }

        /**
         * Takes the first case-insensitive match of the exact tag and trims its contents. For
         * example, "<RelTime> 00:01:05 </RelTime>" yields "00:01:05", and a missing open or close
         * tag yields null.
         */
        private fun extractXmlTagValue(xml: String, tagName: String): String? {
            val openTag = "<$tagName>"
            val closeTag = "</$tagName>"
            val startIndex = xml.indexOf(openTag, ignoreCase = true)
            if (startIndex < 0) return null
            val contentStart = startIndex + openTag.length
            val endIndex = xml.indexOf(closeTag, contentStart, ignoreCase = true)
            if (endIndex < 0) return null
            return xml.substring(contentStart, endIndex).trim()
        }
    }
}
