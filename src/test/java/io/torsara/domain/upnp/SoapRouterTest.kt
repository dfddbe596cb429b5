package io.torsara.domain.upnp

import android.os.Looper
import io.torsara.LAN_HOST
import io.torsara.RecordingPort
import io.torsara.app.ExoPlayerPort
import io.torsara.pumpUntil
import io.torsara.reply
import io.torsara.serve
import io.torsara.tag
import io.torsara.domain.cast.CastSession
import io.torsara.domain.cast.TransportState
import io.torsara.domain.upnp.UpnpService.AVT
import io.torsara.domain.upnp.UpnpService.CM
import io.torsara.domain.upnp.UpnpService.RCS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SoapRouterTest {
    /**
     * Builds the SoapRequest directly, so these tests never go through SoapParser.
     */
    private fun SoapRouter.call(service: UpnpService, action: String, vararg args: Pair<String, String>) =
        route(SoapRequest(service, action, mapOf(*args)))

    @Test
    fun `the AVTransport queries and Play with a Speed act on a real player`() {
        val media = serve { it.reply(200, "media bytes") }
        val port = ExoPlayerPort(RuntimeEnvironment.getApplication())
        val session = CastSession(port).also { port.session = it }
        val router = SoapRouter(session)
        val uri = "http://$LAN_HOST:${media.address.port}/a.mp4"
        val meta = """<DIDL-Lite><item><dc:title xmlns:dc="http://purl.org/dc/elements/1.1/">Clip</dc:title></item></DIDL-Lite>"""
        router.call(AVT, "SetAVTransportURI", "CurrentURI" to uri, "CurrentURIMetaData" to meta)
        pumpUntil { session.state == TransportState.PLAYING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val position = router.call(AVT, "GetPositionInfo").body
        assertEquals("1", position.tag("Track"))
        assertEquals(uri, position.tag("TrackURI"))
        // Metadata comes back escaped once in the response body.
        assertEquals(XmlUtil.escape(meta), position.tag("TrackMetaData"))
        assertNotEquals("0:00:00", position.tag("RelTime"))
        val info = router.call(AVT, "GetMediaInfo").body
        assertEquals("1", info.tag("NrTracks"))
        assertEquals(uri, info.tag("CurrentURI"))
        assertEquals(XmlUtil.escape(meta), info.tag("CurrentURIMetaData"))

        assertEquals(200, router.call(AVT, "Play", "Speed" to "2").httpStatus)
        assertEquals(2.0f, session.playbackSpeed)
        // A speed of 2.0f is reported as "2", not "2.0".
        assertEquals("2", router.call(AVT, "GetTransportInfo").body.tag("CurrentSpeed"))
        assertEquals("Pause,Stop,Seek", router.call(AVT, "GetCurrentTransportActions").body.tag("Actions"))
        // Releases the player and stops the media server so no loader thread or socket outlives
        // the test.
        port.release()
        media.stop(0)
    }

    @Test
    fun `a missing request gets 400 and an unknown action a 401 fault`() {
        val router = SoapRouter(CastSession(RecordingPort()))
        // A null request gets HTTP 400 with UPnP error code 402.
        val missing = router.route(null)
        assertEquals(400, missing.httpStatus)
        assertEquals("402", missing.body.tag("errorCode"))
        // An unknown action on every service gets HTTP 401 with error code 401.
        for (service in UpnpService.entries) {
            val unknown = router.call(service, "SelfDestruct")
            assertEquals(401, unknown.httpStatus)
            assertEquals("401", unknown.body.tag("errorCode"))
        }
    }

    @Test
    fun `Seek moves only for REL_TIME with a valid target`() {
        val port = RecordingPort()
        val session = CastSession(port)
        val router = SoapRouter(session)
        router.call(AVT, "SetAVTransportURI", "CurrentURI" to "http://media.lan/a.mp4")
        // Marks the media as prepared by hand; clearing calls afterwards leaves only what Seek
        // causes.
        session.onPlayerPrepared()
        port.calls.clear()
        // Each of the four seeks returns 200. Only REL_TIME 0:01:30.5 moves the player, to 90,500
        // ms; ABS_TIME, unparseable text and TRACK_NR are accepted but ignored.
        for (target in listOf("REL_TIME" to "0:01:30.5", "ABS_TIME" to "0:02:00", "REL_TIME" to "ninety", "TRACK_NR" to "1")) {
            assertEquals(200, router.call(AVT, "Seek", "Unit" to target.first, "Target" to target.second).httpStatus)
        }
        assertEquals(listOf("seek 90500"), port.calls)
    }

    @Test
    fun `volume and mute follow the Master channel and UPnP booleans`() {
        val session = CastSession(RecordingPort())
        val router = SoapRouter(session)
        // A channel other than Master is ignored, so the volume stays at 100.
        router.call(RCS, "SetVolume", "Channel" to "LF", "DesiredVolume" to "10")
        assertEquals(100, session.volume)
        // The channel name matches regardless of case.
        router.call(RCS, "SetVolume", "Channel" to "master", "DesiredVolume" to "30")
        assertEquals(30, session.volume)
        // A non-numeric volume leaves 30 unchanged.
        router.call(RCS, "SetVolume", "DesiredVolume" to "loud")
        assertEquals(30, session.volume)
        // " Yes " is trimmed and taken as true, and a missing channel counts as Master.
        router.call(RCS, "SetMute", "DesiredMute" to " Yes ")
        assertTrue(session.muted)
        // A value that is not a UPnP boolean leaves mute unchanged.
        router.call(RCS, "SetMute", "Channel" to "Master", "DesiredMute" to "maybe")
        assertTrue(session.muted)
        router.call(RCS, "SetMute", "Channel" to "Master", "DesiredMute" to "0")
        assertFalse(session.muted)
        assertEquals("30", router.call(RCS, "GetVolume").body.tag("CurrentVolume"))
        assertEquals("0", router.call(RCS, "GetMute").body.tag("CurrentMute"))
        // The only connection ID reported is 0.
        assertEquals("0", router.call(CM, "GetCurrentConnectionIDs").body.tag("ConnectionIDs"))
    }
}
