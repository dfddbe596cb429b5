/*
 * Exercises the pure protocol helpers one at a time with fixed inputs: SOAP request parsing, UPnP
 * clock strings, GENA header parsing and sequence numbers, XML escaping, and the LastChange event
 * bodies with the transport actions they list. No test shares state with another, and none needs a
 * running session or player.
 */
package io.torsara.domain.upnp

import io.torsara.domain.cast.TransportActions
import io.torsara.domain.cast.TransportState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {
    /**
     * Wraps a SOAP body element in the envelope that the parser expects.
     */
    private fun envelope(body: String) =
        """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>$body</s:Body></s:Envelope>"""

    @Test
    fun `the SOAPAction header routes over the body, which alone gives the arguments`() {
        val body = envelope("""<u:SetVolume xmlns:u="${UpnpService.RCS.serviceType}"><DesiredVolume>20</DesiredVolume></u:SetVolume>""")
        // The header names AVT#Play while the body holds an RCS SetVolume element, and the result
        // takes service and action from the header but the arguments from the body. The
        // surrounding spaces and quotes of the header value are stripped.
        assertEquals(
            SoapRequest(UpnpService.AVT, "Play", mapOf("DesiredVolume" to "20")),
            SoapParser.parse(" \"${UpnpService.AVT.serviceType}#Play\" ", body),
        )
        // With no SOAPAction header, the body element's namespace and local name pick the service
        // and action.
        assertEquals(SoapRequest(UpnpService.RCS, "SetVolume", mapOf("DesiredVolume" to "20")), SoapParser.parse(null, body))
        // A known header with an empty body still routes and gives an empty argument map.
        assertEquals(SoapRequest(UpnpService.CM, "GetProtocolInfo", emptyMap()), SoapParser.parse("${UpnpService.CM.serviceType}#GetProtocolInfo", ""))
        // An unknown service type gives null rather than a request.
        assertNull(SoapParser.parse("urn:unknown#Play", envelope("""<u:Play xmlns:u="urn:unknown"/>""")))
        // Malformed XML with no header to fall back on gives null.
        assertNull(SoapParser.parse(null, "<s:Envelope><s:Body><u:Play>"))
        // A valid header does not rescue a body that fails to parse.
        assertNull(SoapParser.parse("${UpnpService.AVT.serviceType}#Play", "<not xml"))
    }

    @Test
    fun `an argument keeps its own text decoded and re-serialises nested elements`() {
        val request = SoapParser.parse(
            null,
            envelope(
                """<u:SetAVTransportURI xmlns:u="${UpnpService.AVT.serviceType}"><CurrentURI>http://a/?x=1&amp;y=2</CurrentURI>""" +
                    """<CurrentURIMetaData><DIDL-Lite><item id="1&amp;2">a&lt;b</item></DIDL-Lite></CurrentURIMetaData></u:SetAVTransportURI>""",
            ),
        )!!
        // A leaf argument's text is entity-decoded, so &amp; comes back as a bare &.
        assertEquals("http://a/?x=1&y=2", request.args["CurrentURI"])
        // A nested argument is written back out as markup, keeping its escapes in attributes
        // (&amp;) and text (&lt;).
        assertEquals("""<DIDL-Lite><item id="1&amp;2">a&lt;b</item></DIDL-Lite>""", request.args["CurrentURIMetaData"])
    }

    @Test
    fun `UPnP times render whole seconds and parse H-MM-SS with a fraction`() {
        // 3,723,999 ms is 1 h 2 min 3.999 s; the fraction is dropped, not rounded, and the hours
        // are not zero-padded.
        assertEquals("1:02:03", UpnpTime.renderMsToHms(3_723_999))
        // 360,000,000 ms is 100 hours, so the hours field grows past two digits.
        assertEquals("100:00:00", UpnpTime.renderMsToHms(360_000_000))
        // A negative time renders as zero.
        assertEquals("0:00:00", UpnpTime.renderMsToHms(-1))
        // The input is trimmed, and the fraction .25 adds 250 ms.
        assertEquals(3_723_250L, UpnpTime.parseHmsToMs(" 1:02:03.25 "))
        // Single-digit minutes and seconds are accepted.
        assertEquals(3_723_000L, UpnpTime.parseHmsToMs("1:2:3"))
        // A null input, two or four fields, non-numeric text and a negative hour all give null.
        for (bad in listOf(null, "01:02", "1:02:03:04", "abc", "-1:00:00")) assertNull(UpnpTime.parseHmsToMs(bad))
    }

    @Test
    fun `GENA timeouts clamp, callbacks are bracketed http URLs to real hosts, and seq wraps past zero`() {
        // A missing header falls back to 1800 seconds.
        assertEquals(1800, GenaProtocol.parseTimeout(null))
        assertEquals(300, GenaProtocol.parseTimeout("Second-300"))
        // The Second- prefix matches in any case, and 5 is raised to the 60-second floor.
        assertEquals(60, GenaProtocol.parseTimeout("second-5"))
        // Large values are cut to 86,400 seconds, one day.
        assertEquals(86_400, GenaProtocol.parseTimeout("Second-999999"))
        // Infinite, other units and non-numeric counts all fall back to the default.
        for (other in listOf("Second-infinite", "Minute-5", "Second-x")) assertEquals(1800, GenaProtocol.parseTimeout(other))

        // First-seen order is kept and the repeated URL is dropped; brackets may be separated by
        // spaces or by nothing.
        assertEquals(
            listOf("http://10.0.0.9:3000/a", "http://cp.lan/b"),
            GenaProtocol.parseCallbacks("<http://10.0.0.9:3000/a> <http://cp.lan/b><http://10.0.0.9:3000/a>"),
        )
        // Six bracketed callbacks yield only four.
        assertEquals(4, GenaProtocol.parseCallbacks((1..6).joinToString("") { "<http://10.0.0.$it/>" }).size)
        // The refused list covers https, loopback by address and by name, the unspecified address,
        // IPv6 loopback, and a non-http scheme.
        val refused = listOf("https://cp.lan/", "http://127.0.0.1/", "http://localhost/", "http://0.0.0.0/", "http://[::1]/", "ftp://cp.lan/")
        assertEquals(emptyList<String>(), GenaProtocol.parseCallbacks(refused.joinToString("") { "<$it>" }))
        // A URL outside angle brackets is not taken as a callback.
        assertEquals(emptyList<String>(), GenaProtocol.parseCallbacks("http://cp.lan/"))
        // A URL with an embedded CR LF is refused.
        assertFalse(GenaProtocol.isAllowedCallbackUrl("http://cp.lan/\r\nX: y"))
        assertTrue(GenaProtocol.isAllowedCallbackUrl("http://cp.lan:8080/x"))

        // The sequence starts at 1 after 0.
        assertEquals(1L, GenaProtocol.nextSeq(0))
        // 0xFFFFFFFF is the largest 32-bit unsigned value; the next sequence number is 1, so 0 is
        // skipped on wrap.
        assertEquals(1L, GenaProtocol.nextSeq(0xFFFFFFFFL))
    }

    @Test
    fun `XML escaping covers the five entities`() {
        // All five XML entities are produced: <, >, ", ' and &.
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom&apos;s &amp; co&lt;/a&gt;", XmlUtil.escape("<a href=\"x\">Tom's & co</a>"))
        // Null escapes to an empty string.
        assertEquals("", XmlUtil.escape(null))
    }

    @Test
    fun `LastChange events carry the state, escaped values and the actions it allows`() {
        // Undoes one level of escaping to recover the inner event document. &amp; is decoded last
        // so that text such as &amp;lt; becomes &lt; and not <.
        fun inner(body: String) = body.substringAfter("<LastChange>").substringBefore("</LastChange>")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        // The values are escaped inside the event and again as the LastChange text. After one
        // decode, the URI still shows &amp; and the metadata still shows &lt;…&gt;.
        val playing = inner(LastChangeEvent.avTransport("PLAYING", "http://a/?x&y", "0:01:00", "<DIDL-Lite/>", false, "1.5"))
        for (part in listOf(
            """<TransportState val="PLAYING"/>""", """<TransportPlaySpeed val="1.5"/>""", """<CurrentTrackURI val="http://a/?x&amp;y"/>""",
            """<CurrentTrackDuration val="0:01:00"/>""", """<CurrentTrackMetaData val="&lt;DIDL-Lite/&gt;"/>""",
            """<CurrentTransportActions val="Pause,Stop,Seek"/>""",
        )) assertTrue(part, playing.contains(part))
        // When the media is live, Seek is left out of the actions. With no metadata given, no
        // CurrentTrackMetaData element is written.
        val live = inner(LastChangeEvent.avTransport("PLAYING", "http://a/", "0:00:00", isLive = true))
        assertTrue(live.contains("""<CurrentTransportActions val="Pause,Stop"/>"""))
        assertFalse(live.contains("CurrentTrackMetaData"))
        // An unrecognised state string lists no actions.
        assertTrue(inner(LastChangeEvent.avTransport("BOGUS", null, "0:00:00")).contains("""<CurrentTransportActions val=""/>"""))
        // Both values are for the Master channel, and mute true is written as 1.
        assertTrue(inner(LastChangeEvent.renderingControl(30, true)).contains("""<Volume channel="Master" val="30"/><Mute channel="Master" val="1"/>"""))

        // Stopped with media allows Play and Seek, and without media allows nothing. Live media
        // drops Seek, paused live media allows Play and Stop, and transitioning allows only Stop.
        assertEquals("Play,Seek", TransportActions.forState(TransportState.STOPPED, hasMedia = true))
        assertEquals("", TransportActions.forState(TransportState.STOPPED, hasMedia = false))
        assertEquals("Play", TransportActions.forState(TransportState.STOPPED, hasMedia = true, isLive = true))
        assertEquals("Play,Stop", TransportActions.forState(TransportState.PAUSED_PLAYBACK, hasMedia = true, isLive = true))
        assertEquals("Stop", TransportActions.forState(TransportState.TRANSITIONING, hasMedia = true))
        assertEquals("", TransportActions.forState(TransportState.NO_MEDIA_PRESENT, hasMedia = false))
    }
}
