/*
 * These tests check CastSession's transport logic in isolation. A RecordingPort logs each player
 * command as a string and reports a fixed 42 s position, and an injected clock reads the mutable
 * now so elapsed-time arithmetic is exact. A listener records every state notification, repeats
 * included. playing() drives the normal start: setUri, play, then the prepared callback tagged
 * with the current media generation. The tests cover state moves, stale player events, live media,
 * speed steps, volume clamping and loopback URI rewriting.
 */
package io.torsara.domain.cast

import io.torsara.RecordingPort
import io.torsara.domain.cast.TransportState.NO_MEDIA_PRESENT
import io.torsara.domain.cast.TransportState.PAUSED_PLAYBACK
import io.torsara.domain.cast.TransportState.PLAYING
import io.torsara.domain.cast.TransportState.STOPPED
import io.torsara.domain.cast.TransportState.TRANSITIONING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CastSessionTest {
    private val port = RecordingPort(positionMs = 42_000)
    private var now = 0L
    /**
     * The clock lambda reads now on every call, so assigning now moves the session's time.
     */
    private val session = CastSession(port) { now }
    /**
     * The listener is registered as the list is built, so it sees every notification from the
     * first call onward.
     */
    private val states = ArrayList<TransportState>().also { seen ->
        session.addListener(object : CastSession.Listener {
            override fun onStateChanged(state: TransportState) { seen.add(state) }
        })
    }

    private fun playing(uri: String = "http://media.lan/a.mp4") {
        session.setUri(uri, null)
        session.play()
        // The prepared callback must carry the current generation, because events tagged with an
        // older one are ignored.
        session.onPlayerPrepared(session.mediaGeneration())
    }

    @Test
    fun `transport moves through its states and tells listeners of each move`() {
        // With no media loaded, play sends nothing to the port.
        session.play()
        assertEquals(emptyList<String>(), port.calls)
        session.setUri("  ", null)
        assertNull(session.currentUri)
        playing()
        // While playing, the position comes straight from the port's 42 000 ms.
        assertEquals(42_000, session.positionMs())
        // play during PLAYING issues no port command, while each of the two pauses is sent and
        // reported again.
        session.play()
        session.pause()
        session.pause()
        session.play()
        session.stop()
        // After stop, the position reads 0 instead of the port's value.
        assertEquals(0, session.positionMs())
        session.resume()
        session.onPlayerEnded()
        session.onPlayerEnded()
        playing()
        session.setUri("http://media.lan/b.mp4", null)
        assertEquals(
            listOf(NO_MEDIA_PRESENT, NO_MEDIA_PRESENT, TRANSITIONING, PLAYING, PAUSED_PLAYBACK, PAUSED_PLAYBACK, PLAYING, STOPPED,
                TRANSITIONING, STOPPED, NO_MEDIA_PRESENT, TRANSITIONING, PLAYING, NO_MEDIA_PRESENT),
            states,
        )
        val a = "prepare http://media.lan/a.mp4"
        // Speed commands are filtered out, so only transport commands are compared.
        assertEquals(listOf(a, "pause", "pause", "play", "stop", a, "stop", a, "stop"), port.calls.filterNot { it.startsWith("speed") })
    }

    @Test
    fun `player events for earlier media are ignored`() {
        session.setUri("http://media.lan/a.mp4", null)
        // The generation is captured before b replaces a, which makes every event tagged with it
        // stale.
        val stale = session.mediaGeneration()
        session.setUri("http://media.lan/b.mp4", null)
        session.play()
        session.onPlayerPrepared(stale)
        session.onPlayerError(stale, "HTTP 500")
        session.onPlayerEnded(stale)
        assertEquals(TRANSITIONING, session.state)
        assertNull(session.lastError)
        // A blank error message is replaced by "PLAYBACK_ERROR", and the error stops playback.
        session.onPlayerError(session.mediaGeneration(), " ")
        assertEquals(STOPPED, session.state)
        assertEquals("PLAYBACK_ERROR", session.lastError)
        // Starting playback again clears the previous error.
        session.play()
        assertNull(session.lastError)
    }

    @Test
    fun `live media counts elapsed play time and cannot seek or change speed`() {
        port.live = true
        playing()
        now = 10_000
        session.pause()
        now = 15_000
        session.play()
        now = 18_000
        // Live position is the clock time spent playing. Play runs from 0 to 10 s, pause from 10
        // to 15 s and play from 15 to 18 s, so 10 + 3 = 13 s, not the port's 42 s.
        assertEquals(13_000, session.positionMs())
        assertEquals(0, session.durationMs())
        // The seek on live media never reaches the port.
        session.seekTo(5_000)
        assertFalse(port.calls.any { it.startsWith("seek") })
        assertNull(session.cyclePlaybackSpeed())
        assertFalse(session.setPlaybackSpeed(1.5f))
    }

    @Test
    fun `speed steps cycle while media is loaded and reset with new media`() {
        val speeds = ArrayList<Float>()
        session.setSpeedSink(object : SpeedSink {
            override fun onSpeedChanged(speed: Float) { speeds.add(speed) }
        })
        // Without media, cycling returns null and does not notify the sink.
        assertNull(session.cyclePlaybackSpeed())
        playing()
        repeat(5) { session.cyclePlaybackSpeed() }
        // Five steps from 1.0 give 1.25, 1.5 and 2.0, then wrap to 0.75 and back to 1.0.
        assertEquals(listOf(1.25f, 1.5f, 2.0f, 0.75f, 1.0f), speeds)
        assertFalse(session.setPlaybackSpeed(1.3f))
        // A value within float noise of a step is accepted and snapped to 1.25, while 1.3 is
        // rejected.
        assertEquals(true, session.setPlaybackSpeed(1.2500001f))
        assertEquals(1.25f, session.playbackSpeed)
        assertEquals("speed 1.25", port.calls.last())
        session.setUri("http://media.lan/c.mp4", null)
        // Loading new media resets the speed to 1.0.
        assertEquals(1.0f, session.playbackSpeed)
    }

    @Test
    fun `volume is clamped and every change reaches the sinks and audio listeners`() {
        val heard = ArrayList<String>()
        session.setVolumeSink(object : VolumeSink {
            override fun onVolumeChanged(percent: Int) { heard.add("volume $percent") }
        })
        session.setMuteSink { heard.add("mute $it") }
        session.addAudioListener { volume, muted -> heard.add("audio $volume $muted") }
        session.setVolume(150)
        session.setVolume(-5)
        session.setMute(true)
        // Out-of-range volumes are clamped, 150 to 100 and -5 to 0. Each volume change reaches the
        // volume sink and then the audio listener with the current mute, and each mute change
        // reaches the mute sink and then the audio listener.
        assertEquals(listOf("volume 100", "audio 100 false", "volume 0", "audio 0 false", "mute true", "audio 0 true"), heard)
    }

    @Test
    fun `loopback hosts in http URIs are rewritten to the sender's host`() {
        val rewrite = LoopbackUriRewriter::rewrite
        // Only the authority's host is swapped, and the same address in the query stays.
        assertEquals("http://192.168.1.9:8000/a?b=127.0.0.1", rewrite("http://127.0.0.1:8000/a?b=127.0.0.1", "192.168.1.9"))
        // IPv6 loopback is replaced in brackets, the sender's "%wlan0" zone is dropped, and
        // userinfo and port are kept.
        assertEquals("https://u@[fe80::1]:443/x", rewrite("https://u@[::1]:443/x", "[fe80::1%wlan0]"))
        // The URI is trimmed, "LOCALHOST" matches regardless of case, and an IPv4-mapped sender
        // collapses to plain IPv4.
        assertEquals("http://10.0.0.2/x", rewrite(" http://LOCALHOST/x ", "::ffff:10.0.0.2"))
        assertEquals("http://0.0.0.0/x", rewrite("http://0.0.0.0/x", "127.0.0.1"))
        assertEquals("rtsp://127.0.0.1/x", rewrite("rtsp://127.0.0.1/x", "10.0.0.2"))
        assertEquals("http://media.lan/x", rewrite("http://media.lan/x", "10.0.0.2"))
        // Blank input becomes "", and null stays null.
        assertEquals("", rewrite("   ", "10.0.0.2"))
        assertNull(rewrite(null, "10.0.0.2"))
        // When senderHost is passed, setUri applies the rewrite and also remembers the host.
        session.setUri("http://127.0.0.1/v.mp4", null, senderHost = "10.0.0.7")
        assertEquals("http://10.0.0.7/v.mp4", session.currentUri)
        assertEquals("10.0.0.7", session.currentSenderHost)
    }
}
