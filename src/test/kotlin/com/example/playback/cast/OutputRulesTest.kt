/*
 * Pins the pure message rules the output devices rest on. One part covers the DIDL-Lite and SOAP
 * text built for DLNA renderers, the other the parsing of SSDP replies, device descriptions and
 * UPnP times. The last part covers the JSON that Connect peers exchange for state and queue loads,
 * along with NSD name cleanup. Each check calls a companion function of DlnaCastManager,
 * UpMusicConnectServer or UpMusicConnectManager directly, so no socket or player takes part.
 */
package com.example.playback.cast

import com.example.playback.cast.DlnaCastManager.Companion.buildAvTransportSoapEnvelope
import com.example.playback.cast.DlnaCastManager.Companion.buildDidlLiteMetadata
import com.example.playback.cast.DlnaCastManager.Companion.buildDlnaDeviceId
import com.example.playback.cast.DlnaCastManager.Companion.formatUpnpTime
import com.example.playback.cast.DlnaCastManager.Companion.parseDlnaDeviceXml
import com.example.playback.cast.DlnaCastManager.Companion.parseSsdpResponseHeaders
import com.example.playback.cast.DlnaCastManager.Companion.parseUpnpTimeToMs
import com.example.playback.cast.UpMusicConnectServer.Companion.loadPayloadToJson
import com.example.playback.cast.UpMusicConnectServer.Companion.parseLoadPayload
import com.example.playback.cast.UpMusicConnectServer.Companion.parseStateJson
import com.example.playback.cast.UpMusicConnectServer.Companion.stateToJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the output devices rest on: DLNA messages and parsing, Connect payloads. */
@RunWith(RobolectricTestRunner::class)
class OutputRulesTest {

    @Test
    fun soapAndDidlLiteAreBuiltForATrack() {
        // The title and the query string carry XML metacharacters, and the flac extension sets the
        // MIME type.
        val track = buildDidlLiteMetadata(
            streamUrl = "http://h/a.flac?x=1&y=2", title = "A&B <live>", artist = "", album = "Disc",
            artworkUrl = "https://h/c.jpg", isLive = false
        )
        assertTrue(track.contains("<dc:title>A&amp;B &lt;live&gt;</dc:title>"))
        // An empty artist is written as "Up Music".
        assertTrue(track.contains("<upnp:artist>Up Music</upnp:artist>"))
        assertTrue(track.contains("<upnp:class>object.item.audioItem.musicTrack</upnp:class>"))
        assertTrue(track.contains("""<res protocolInfo="http-get:*:audio/flac:*">http://h/a.flac?x=1&amp;y=2</res>"""))
        assertTrue(track.contains("<upnp:albumArtURI>https://h/c.jpg</upnp:albumArtURI>"))

        // A live stream is written as a broadcast with the HLS MIME type, and with this local
        // artwork path no albumArtURI element is written at all.
        val live = buildDidlLiteMetadata("https://h/live.m3u8", "R", "S", "", "/local/c.jpg", isLive = true)
        assertTrue(live.contains("object.item.audioItem.audioBroadcast"))
        assertTrue(live.contains("http-get:*:application/x-mpegURL:*"))
        assertFalse(live.contains("albumArtURI"))
        // The MIME type follows the extension, and a URL without one falls back to audio/mpeg.
        assertTrue(buildDidlLiteMetadata("http://h/a.aac", "T", "A", "B", null, false).contains(":audio/aac:"))
        assertTrue(buildDidlLiteMetadata("http://h/a", "T", "A", "B", null, false).contains(":audio/mpeg:"))

        // 3,725,400 ms is 3,725 s, or 1 h 2 min 5 s, so the target reads 01:02:05 and the 400 ms
        // are dropped.
        val seek = buildAvTransportSoapEnvelope("Seek", "<Target>${formatUpnpTime(3_725_400)}</Target>")
        assertTrue(seek.contains("""<u:Seek xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">"""))
        assertTrue(seek.contains("<Target>01:02:05</Target>") && seek.contains("</u:Seek>"))
        assertTrue(buildAvTransportSoapEnvelope("Play", "<InstanceID>0</InstanceID>\n<Speed>1</Speed>").startsWith("<?xml"))
        // Negative times clamp to zero, and hours do not wrap at 24: 90,000,000 ms is 25 h.
        assertEquals("00:00:00", formatUpnpTime(-5))
        assertEquals("25:00:00", formatUpnpTime(90_000_000))
    }

    @Test
    fun rendererRepliesDescriptionsAndPositionsAreParsed() {
        // Header names are lowercased and values kept; the status line and the empty EXT header
        // are left out.
        val headers = parseSsdpResponseHeaders("HTTP/1.1 200 OK\r\nLocation: http://h:1/d.xml\r\nusn: uuid:1\r\nEXT:\r\n\r\n")
        assertEquals(mapOf("location" to "http://h:1/d.xml", "usn" to "uuid:1"), headers)

        fun service(type: String, url: String) =
            "<service><serviceType>urn:schemas-upnp-org:service:$type:1</serviceType><controlURL>$url</controlURL></service>"
        // The nested device has its own friendlyName, but the outer device's name is the one read.
        val xml = "<root><device><friendlyName>Sala</friendlyName><manufacturer>Acme</manufacturer>" +
            "<device><friendlyName>Inner</friendlyName></device><serviceList>" +
            service("AVTransport", "/av/control") + service("RenderingControl", "rc") + "</serviceList></device></root>"
        // Control URLs resolve against the description URL: "/av/control" replaces the whole path,
        // while "rc" resolves within "/dev/".
        val desc = parseDlnaDeviceXml(xml, "http://10.0.0.5:8080/dev/d.xml", "uuid:1")!!
        assertEquals("Sala", desc.friendlyName)
        assertEquals("Acme", desc.manufacturer)
        assertEquals("http://10.0.0.5:8080/av/control", desc.avTransportControlUrl)
        assertEquals("http://10.0.0.5:8080/dev/rc", desc.renderingControlUrl)
        assertEquals("dlna:uuid:1", buildDlnaDeviceId(desc))
        // The id prefixes "dlna:" to the USN, and an empty USN falls back to the AVTransport
        // control URL.
        assertEquals("dlna:http://10.0.0.5:8080/av/control", buildDlnaDeviceId(desc.copy(usn = "")))

        val based = parseDlnaDeviceXml(
            "<root><URLBase>http://b:9/</URLBase><device>" + service("AVTransport", "x") + "</device></root>", "http://h/d", "u"
        )!!
        // Without a friendlyName the device is named "Smart TV DLNA", and without RenderingControl
        // its URL is null.
        assertEquals("Smart TV DLNA", based.friendlyName)
        assertEquals("http://b:9/x", based.avTransportControlUrl)
        assertNull(based.renderingControlUrl)
        // A description without an AVTransport service yields no device at all.
        assertNull(parseDlnaDeviceXml("<root>" + service("RenderingControl", "rc") + "</root>", "http://h/d", "u"))

        // Fractions are dropped: 0:03:07.500 is 3 × 60 + 7 = 187 s.
        assertEquals(187_000L, parseUpnpTimeToMs("0:03:07.500"))
        // Surrounding spaces are trimmed, and a value that is not a time reads as 0.
        assertEquals(3_725_000L, parseUpnpTimeToMs(" 01:02:05 "))
        assertEquals(0L, parseUpnpTimeToMs("NOT_IMPLEMENTED"))
    }

    @Test
    fun peerStateAndLoadPayloadsSurviveTheWireWithTheirDefaults() {
        val state = ConnectRemoteStateSnapshot(
            "Pixel", true, false, "t1", "Song", "Artist", "Album", null, 12_000, 180_000, 0.4f, "Radio X"
        )
        // A fully filled snapshot comes back equal after a round trip through JSON.
        assertEquals(state, parseStateJson(stateToJson(state).toString()))
        // The string "null" becomes a null trackId, a missing label becomes "Up Music", volume 3
        // clamps to 1 and −4 clamps to 0.
        val sparse = parseStateJson("""{"trackId":"null","volume":3,"positionMs":-4}""")!!
        assertNull(sparse.trackId)
        assertEquals("Up Music", sparse.deviceLabel)
        assertEquals(1f, sparse.volume)
        assertEquals(0L, sparse.positionMs)
        // Text that is not JSON gives null rather than an exception.
        assertNull(parseStateJson("<html>"))

        val items = (0 until 60).map { ConnectMediaItemPayload("id$it", "T$it", "A", "B", "http://h/$it.mp3", null, 1_000, false) }
        val payload = ConnectLoadPayload("Phone", 3, 5_000, "Radio", null, "98.1", items)
        val back = parseLoadPayload(loadPayloadToJson(payload))!!
        // 60 items go out and only the first 50 come back; the other fields survive unchanged.
        assertEquals(payload.copy(queue = items.take(50)), back)

        // startIndex −2 clamps to 0, and the item with a blank streamUrl is dropped.
        val loose = parseLoadPayload(
            """{"startIndex":-2,"queue":[{"streamUrl":" "},{"streamUrl":"http://h/x","artworkUrl":"null"},{"id":"k","title":"K","streamUrl":"u"}]}"""
        )!!
        assertEquals("Outro celular", loose.controllerName)
        assertEquals(0, loose.startIndex)
        // Missing fields get defaults: the controller becomes "Outro celular", the title "Up
        // Music", and the id "remote_1" for the item that sat at index 1 in the sent array.
        assertEquals(listOf("remote_1" to "Up Music", "k" to "K"), loose.queue.map { it.id to it.title })
        assertNull(loose.queue[0].artworkUrl)
        // A JSON array instead of an object gives null.
        assertNull(parseLoadPayload("[]"))

        // The "+" is removed while letters, digits, spaces and brackets stay, and a name with none
        // of those left falls back to "Up Music".
        assertEquals("Galaxy S23 [ab12cd]", UpMusicConnectManager.sanitizeNsdName("Galaxy S23+ [ab12cd]"))
        assertEquals("Up Music", UpMusicConnectManager.sanitizeNsdName("ÇÃ"))
    }
}
