/*
 * These tests cover SSDP handling without sockets. Raw datagrams are parsed into inbound messages,
 * the responder builds search replies and alive and byebye announcements from an identity and an
 * optional location provider, and separate checks cover the reply delay, which addresses count as
 * usable LAN endpoints, and how the device UUID is derived. Messages are built and inspected as
 * byte arrays, with headers pulled out by regex.
 */
package io.torsara.domain.ssdp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import kotlin.random.Random

class SsdpRulesTest {
    private val from = InetAddress.getByName("192.168.1.20")
    private val uuid = "uuid:0000-1111"
    private val identity = SsdpIdentity(uuid, "http://192.168.1.5:49152/desc.xml", "Android UPnP/1.0 TorsaRa/1.0")

    private fun parse(vararg lines: String) = SsdpMessageParser.parse((lines.joinToString("\r\n") + "\r\n\r\n").toByteArray(), from, 5000)

    private fun search(st: String) = SsdpInbound.MSearch(st, 1, "ssdp:discover", from, 5000)

    /**
     * Extracts one header value from each message. It matches the name case-sensitively and throws
     * if any message lacks it.
     */
    private fun List<ByteArray>.headers(name: String) =
        map { Regex("$name: (.*)\r\n").find(String(it))!!.groupValues[1] }

    @Test
    fun `an M-SEARCH needs MAN ssdp-discover and an ST, and MX is optional`() {
        // Header names are read regardless of case, and MAN is accepted with or without quotes, as
        // the next line shows.
        assertEquals(
            SsdpInbound.MSearch("ssdp:all", 3, "ssdp:discover", from, 5000),
            parse("M-SEARCH * HTTP/1.1", "man: \"ssdp:discover\"", "st: ssdp:all", "MX: 3"),
        )
        // A non-numeric MX still yields an M-SEARCH, with mxSeconds null.
        assertNull((parse("M-SEARCH * HTTP/1.1", "MAN: ssdp:discover", "ST: upnp:rootdevice", "MX: soon") as SsdpInbound.MSearch).mxSeconds)
        // A missing MAN, a MAN other than ssdp:discover, a missing ST, or a method other than
        // M-SEARCH each produce Ignored.
        assertTrue(parse("M-SEARCH * HTTP/1.1", "ST: ssdp:all") is SsdpInbound.Ignored)
        assertTrue(parse("M-SEARCH * HTTP/1.1", "MAN: \"ssdp:alive\"", "ST: ssdp:all") is SsdpInbound.Ignored)
        assertTrue(parse("M-SEARCH * HTTP/1.1", "MAN: \"ssdp:discover\"") is SsdpInbound.Ignored)
        assertTrue(parse("NOTIFY * HTTP/1.1", "MAN: \"ssdp:discover\"", "ST: ssdp:all") is SsdpInbound.Ignored)
        // Trailing NUL padding is stripped, and no closing blank line is needed.
        val padded = SsdpMessageParser.parse("M-SEARCH * HTTP/1.1\r\nMAN: ssdp:discover\r\nST: ssdp:all\u0000\u0000".toByteArray(), from)
        assertEquals("ssdp:all", (padded as SsdpInbound.MSearch).st)
    }

    @Test
    fun `each search target gets its own replies`() {
        val responder = SsdpResponder(identity)
        val all = responder.responsesFor(search("ssdp:all"))
        // ssdp:all returns the root device first, then the bare UUID, then every target after
        // SsdpTarget's first, all sharing one LOCATION.
        assertEquals(listOf("upnp:rootdevice", uuid) + SsdpTarget.entries.drop(1).map { it.nt }, all.headers("ST"))
        assertEquals("$uuid::upnp:rootdevice", all.headers("USN")[0])
        assertEquals(listOf("http://192.168.1.5:49152/desc.xml"), all.headers("LOCATION").distinct())
        // ST matches regardless of case, a search for the device UUID answers with that UUID as
        // USN, and foreign UUIDs or unknown service types get no reply.
        assertEquals(listOf("upnp:rootdevice"), responder.responsesFor(search("UPNP:ROOTDEVICE")).headers("ST"))
        assertEquals(listOf(uuid), responder.responsesFor(search(uuid)).headers("USN"))
        assertEquals(0, responder.responsesFor(search("uuid:someone-else")).size)
        assertEquals(listOf(SsdpTarget.AVT.nt), responder.responsesFor(search(SsdpTarget.AVT.nt)).headers("ST"))
        assertEquals(0, responder.responsesFor(search("urn:schemas-upnp-org:service:Printer:1")).size)
        assertEquals(6, responder.aliveMessages().size)
    }

    @Test
    fun `without a usable LOCATION nothing is announced or answered but byebye still goes out`() {
        for (location in listOf(null, " ", "http://0.0.0.0:49152/desc.xml")) {
            val responder = SsdpResponder(identity, locationProvider = { location })
            assertEquals(0, responder.responsesFor(search("ssdp:all")).size)
            assertEquals(0, responder.aliveMessages().size)
            val byebye = responder.byebyeMessages()
            assertEquals(6, byebye.size)
            assertTrue(byebye.none { String(it).contains("LOCATION") })
        }
    }

    @Test
    fun `the reply delay stays within MX capped at one second`() {
        // This Random returns the largest allowed value from nextInt and zero bits elsewhere, so
        // each result shows the upper bound of the delay.
        val highest = object : Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextInt(until: Int) = until - 1
        }
        val responder = SsdpResponder(identity)
        // MX 3 is capped at 1 000 ms, a missing MX also allows up to 1 000 ms, and zero or
        // negative MX means no delay.
        assertEquals(1000L, responder.responseDelayMs(3, highest))
        assertEquals(1000L, responder.responseDelayMs(null, highest))
        assertEquals(0L, responder.responseDelayMs(0, highest))
        assertEquals(0L, responder.responseDelayMs(-2, highest))
    }

    @Test
    fun `only real LAN addresses make endpoints and locations`() {
        // Null, blank, wildcard and loopback addresses are all unusable.
        for (ip in listOf(null, " ", "0.0.0.0", "127.0.0.1")) assertFalse(LanEndpointPolicy.isUsableLanIp(ip))
        // The IP is trimmed, and port 0 gives an empty endpoint.
        assertEquals("192.168.1.5:8080", LanEndpointPolicy.formatEndpoint(" 192.168.1.5 ", 8080))
        assertEquals("", LanEndpointPolicy.formatEndpoint("192.168.1.5", 0))
        assertEquals("http://10.0.0.2:80/desc.xml", LanEndpointPolicy.locationUrl("10.0.0.2", 80))
        assertNull(LanEndpointPolicy.locationUrl("127.0.0.1", 80))
    }

    @Test
    fun `the device uuid is stable per id and absent for unusable ids`() {
        // The same trimmed id always derives the same "uuid:" value, and a different id gives a
        // different one.
        val derived = DeviceUuid.derive("a1b2c3")!!
        assertTrue(derived.startsWith("uuid:"))
        assertEquals(derived, DeviceUuid.derive(" a1b2c3 "))
        assertNotEquals(derived, DeviceUuid.derive("a1b2c4"))
        // Null, empty, "unknown", "NULL" in any case and the listed fixed id all derive null.
        for (id in listOf(null, "", "unknown", "NULL", "9774D56D682E549C")) assertNull(DeviceUuid.derive(id))
    }
}
