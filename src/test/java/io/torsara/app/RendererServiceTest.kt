/*
 * These tests start a real RendererService under Robolectric and drive it over the network the way
 * a UPnP control point would. They search for it over SSDP multicast, fetch its description and
 * service descriptions over HTTP, send SOAP actions to the AVTransport, RenderingControl and
 * ConnectionManager services, and subscribe to events. Each test reads the service's HTTP port
 * from CastBus.endpoint after start-up. Media comes from small HTTP servers that each test opens
 * and adds to servers so stop can close them. Playback state is read from CastBus.session, and
 * tests wait on it with pumpUntil before asserting.
 */
package io.torsara.app

import android.media.AudioManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import io.torsara.LAN_HOST
import io.torsara.http
import io.torsara.pumpUntil
import io.torsara.reply
import io.torsara.serve
import io.torsara.soap
import io.torsara.domain.cast.TransportState
import io.torsara.domain.cast.VolumeMath
import io.torsara.domain.upnp.UpnpService.AVT
import io.torsara.domain.upnp.UpnpService.CM
import io.torsara.domain.upnp.UpnpService.RCS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RendererServiceTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own service controller and
     * server list.
     */
    private val service = Robolectric.buildService(RendererService::class.java)
    private val servers = ArrayList<HttpServer>()
    private var port = 0
    /**
     * Throws if no session has been published on CastBus, so tests read it only after casting.
     */
    private val session get() = CastBus.session!!

    @Before
    fun start() {
        // The port is taken from whatever follows "LAN_HOST:" in the endpoint, so an endpoint of
        // "$LAN_HOST:49152" gives 49152. toInt throws if anything trails the port, which makes
        // start-up fail loudly.
        service.create().startCommand(0, 1)
        port = CastBus.endpoint.substringAfter("$LAN_HOST:").toInt()
    }

    @After
    fun stop() {
        // The service is destroyed first, and then every media and callback server is stopped with
        // no grace delay.
        service.destroy()
        servers.forEach { it.stop(0) }
    }

    /**
     * Starts a server on host that records each request path and answers every request with status
     * and a short body. It returns a clip URL on that server's ephemeral port.
     */
    private fun media(status: Int, host: String = LAN_HOST, requests: MutableList<String> = ArrayList()): String {
        val server = serve(host) { requests.add(it.requestURI.path); it.reply(status, "media bytes") }
        servers.add(server)
        return "http://$host:${server.address.port}/clip.mp4"
    }

    /**
     * The URI goes into the SOAP body as it is, so it must not contain XML special characters.
     */
    private fun cast(uri: String) = soap(port, AVT, "SetAVTransportURI", "<CurrentURI>$uri</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")

    @Test
    fun `an M-SEARCH on the LAN is answered with a LOCATION whose description and SCPDs are served`() {
        val search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").toByteArray()
        // The socket is bound to the LAN address on an ephemeral port, and it sends on lan0 so the
        // search reaches the agent's interface.
        val reply = MulticastSocket(InetSocketAddress(LAN_HOST, 0)).use { socket ->
            socket.networkInterface = NetworkInterface.getByName("lan0")
            // Each attempt waits 1.5 s. With ten attempts, firstNotNullOf throws after about 15 s
            // if nothing answers.
            socket.soTimeout = 1_500
            val buffer = ByteArray(2048)
            val packet = DatagramPacket(buffer, buffer.size)
            // The agent binds its socket in the background, so the search is repeated until it answers.
            (1..10).firstNotNullOf {
                socket.send(DatagramPacket(search, search.size, InetAddress.getByName("239.255.255.250"), 1900))
                try {
                    socket.receive(packet)
                    // Only the first packet.length bytes are decoded, because the buffer is reused
                    // across attempts.
                    String(buffer, 0, packet.length)
                } catch (e: SocketTimeoutException) {
                    null
                }
            }
        }
        assertTrue(reply, reply.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1"))
        // The header name is matched case-sensitively, and the !! fails the test if the reply has
        // no LOCATION.
        val location = Regex("LOCATION: (.+)\r\n").find(reply)!!.groupValues[1]
        // The advertised description must sit on the same port the HTTP endpoint reported.
        assertEquals("http://$LAN_HOST:$port/desc.xml", location)
        val description = http(port, "GET", "/desc.xml")
        assertEquals("TorsaRa", description.tag("friendlyName"))
        // Each SCPDURL is passed to http as a path, so the description must list them as
        // server-relative paths.
        for (scpd in Regex("<SCPDURL>(.*?)</SCPDURL>").findAll(description.body).map { it.groupValues[1] }.toList()) {
            assertTrue(scpd, http(port, "GET", scpd).body.contains("<actionList>"))
        }
    }

    @Test
    fun `SetAVTransportURI plays the media, and Pause, Seek and Stop act on it`() {
        cast(media(200))
        pumpUntil { session.state == TransportState.PLAYING }
        assertEquals("PLAYING", soap(port, AVT, "GetTransportInfo").tag("CurrentTransportState"))
        // Idling the main looper advances its clock three seconds, which gives playback time to
        // move past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNotEquals("0:00:00", soap(port, AVT, "GetPositionInfo").tag("RelTime"))

        soap(port, AVT, "Pause")
        assertEquals("PAUSED_PLAYBACK", soap(port, AVT, "GetTransportInfo").tag("CurrentTransportState"))
        // The seek is issued while paused, and the position must still read exactly 0:01:00 two
        // seconds later, so a paused player must not advance.
        soap(port, AVT, "Seek", "<Unit>REL_TIME</Unit><Target>0:01:00</Target>")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("0:01:00", soap(port, AVT, "GetPositionInfo").tag("RelTime"))

        soap(port, AVT, "Stop")
        assertEquals("STOPPED", soap(port, AVT, "GetTransportInfo").tag("CurrentTransportState"))
    }

    @Test
    fun `a loopback media URI is fetched at the sender's host`() {
        // Only a LAN_HOST server exists, so a recorded request proves the loopback host was
        // replaced.
        val requests = CopyOnWriteArrayList<String>()
        // The media server listens on the LAN address alone, so 127.0.0.1 itself would be refused.
        cast(media(200, requests = requests).replace(LAN_HOST, "127.0.0.1"))
        pumpUntil { session.state == TransportState.PLAYING }
        // Exactly one request is expected, which rules out a refused attempt being retried against
        // the loopback address.
        assertEquals(listOf("/clip.mp4"), requests)
    }

    @Test
    fun `SetVolume and SetMute reach the music stream and GetVolume reads them back`() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
        soap(port, RCS, "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>")
        soap(port, RCS, "SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>")
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The stream level must equal VolumeMath's mapping of 40 percent onto this device's step
        // range.
        assertEquals(VolumeMath.mapPercentToSteps(40, max), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // GetVolume must return the 40 that was set, whatever rounding the step mapping did.
        assertEquals("40", soap(port, RCS, "GetVolume", "<Channel>Master</Channel>").tag("CurrentVolume"))
        assertEquals("1", soap(port, RCS, "GetMute", "<Channel>Master</Channel>").tag("CurrentMute"))
    }

    @Test
    fun `GetProtocolInfo lists the sink protocols`() {
        val reply = soap(port, CM, "GetProtocolInfo")
        assertEquals(200, reply.status)
        assertTrue(reply.tag("Sink")!!.contains("http-get:*:video/mp4:*"))
    }

    @Test
    fun `a subscriber gets the initial event and one per change, and renews and unsubscribes by SID`() {
        val notifications = CopyOnWriteArrayList<String>()
        // The callback records each NOTIFY body and always answers 200, so deliveries never count
        // as failures.
        val callback = serve { notifications.add(it.requestBody.readBytes().decodeToString()); it.reply(200) }
        servers.add(callback)
        // A first SUBSCRIBE carries CALLBACK in angle brackets, NT and a 300 s timeout. The
        // renewal below sends only SID and TIMEOUT.
        val subscribed = http(
            port, "SUBSCRIBE", "/evt/avt",
            mapOf("CALLBACK" to "<http://$LAN_HOST:${callback.address.port}/cb>", "NT" to "upnp:event", "TIMEOUT" to "Second-300"),
        )
        assertEquals(200, subscribed.status)
        // Header names are looked up in lower case, and getValue throws if the reply has no SID.
        val sid = subscribed.headers.getValue("sid")
        pumpUntil { notifications.isNotEmpty() }
        // The initial event's state sits inside an escaped LastChange document, hence &quot;.
        assertTrue(notifications[0].contains("TransportState val=&quot;NO_MEDIA_PRESENT&quot;"))

        cast(media(200))
        pumpUntil { notifications.any { it.contains("TransportState val=&quot;PLAYING&quot;") } }

        assertEquals(200, http(port, "SUBSCRIBE", "/evt/avt", mapOf("SID" to sid, "TIMEOUT" to "Second-600")).status)
        assertEquals(200, http(port, "UNSUBSCRIBE", "/evt/avt", mapOf("SID" to sid)).status)
        // A released SID is unknown afterwards, so a second UNSUBSCRIBE, like a renewal of a
        // never-issued SID, gets 412.
        assertEquals(412, http(port, "UNSUBSCRIBE", "/evt/avt", mapOf("SID" to sid)).status)
        assertEquals(412, http(port, "SUBSCRIBE", "/evt/avt", mapOf("SID" to "uuid:unknown")).status)
    }

    @Test
    fun `a media URI that answers 404 ends STOPPED with the HTTP error`() {
        cast(media(404))
        pumpUntil { session.state == TransportState.STOPPED }
        // A 404 from the media server ends as STOPPED, with the status kept in lastError as "HTTP
        // 404".
        assertEquals("HTTP 404", session.lastError)
    }
}
