/*
 * These are plain JVM tests of stateless helpers: on-screen label formatting, the pending-seek
 * hold, seek step growth, the speed ladder, when the player is surfaced, and how playback errors
 * become codes, kinds and retry delays. Each assertion feeds in fixed inputs, and many are
 * boundary values chosen to show rounding, clamping or fallback.
 */
package io.torsara.domain.cast

import io.torsara.domain.cast.PlaybackErrorClassifier.Kind
import io.torsara.domain.cast.PlaybackErrorClassifier.classify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

/** The rules the player screen rests on. */
class PlayerRulesTest {
    @Test
    fun `OSD labels round, sign and bound their values`() {
        assertEquals("+0s", OsdFormatter.formatSeekDelta(0))
        // -1 999 ms shows as "-1s", so the value is truncated toward zero, not rounded. Zero keeps
        // a "+" sign, and one minute or more switches to m:ss.
        assertEquals("-1s", OsdFormatter.formatSeekDelta(-1_999))
        assertEquals("+1:30", OsdFormatter.formatSeekDelta(90_000))
        // 3 725 000 ms is 1 h 2 min 5 s, so h:mm:ss is used from one hour up. Shorter times use
        // zero-padded mm:ss, and negative times clamp to 00:00.
        assertEquals("1:02:05", OsdFormatter.formatClock(3_725_000))
        assertEquals("01:05", OsdFormatter.formatClock(65_000))
        assertEquals("00:00", OsdFormatter.formatClock(-5_000))
        // A zero duration gives 0 instead of dividing by it, and a position past the end is capped
        // at 1000.
        assertEquals(0, OsdFormatter.progressPermille(5_000, 0))
        assertEquals(250, OsdFormatter.progressPermille(250, 1_000))
        assertEquals(1000, OsdFormatter.progressPermille(2_000, 1_000))
        // Trailing zeros are dropped while needed digits stay, so "1.5x" and "1.25x".
        assertEquals("1.5x", OsdFormatter.formatSpeed(1.5f))
        assertEquals("1.25x", OsdFormatter.formatSpeed(1.25f))
    }

    @Test
    fun `a pending seek holds until the position settles near it or times out`() {
        val tracker = PendingSeekTracker()
        // With no seek pending, the base position is just the reported one.
        assertEquals(5_000, tracker.basePosition(5_000, nowMs = 0))
        tracker.recordSeek(60_000, nowMs = 0)
        assertEquals(60_000, tracker.basePosition(5_000, nowMs = 1_000))
        // 5 000 ms is far from the 60 000 ms target, so the display holds the target. 59 000 ms is
        // near enough to release the hold, after which the base follows the player again.
        assertEquals(60_000, tracker.resolveDisplayPosition(5_000, nowMs = 1_000))
        assertEquals(59_000, tracker.resolveDisplayPosition(59_000, nowMs = 1_000))
        assertEquals(5_000, tracker.basePosition(5_000, nowMs = 1_000))

        // A negative target is clamped to 0, and the hold lapses after 2 s: still held at 1 999
        // ms, released at 2 000 ms.
        tracker.recordSeek(-10, nowMs = 0)
        assertEquals(0, tracker.basePosition(5_000, nowMs = 1_999))
        assertEquals(5_000, tracker.basePosition(5_000, nowMs = 2_000))
    }

    @Test
    fun `seek steps climb a rung every five repeats and stop at the top`() {
        // Repeat counts 0 to 4 step 10 s, the fifth climbs to 30 s, and very high counts stop at
        // 300 s. Backward steps are negated.
        assertEquals(10_000, SeekStepPolicy.stepFor(4))
        assertEquals(30_000, SeekStepPolicy.stepFor(5))
        assertEquals(300_000, SeekStepPolicy.stepFor(100))
        assertEquals(-10_000, SeekStepPolicy.stepFor(0, forward = false))
    }

    @Test
    fun `speeds cycle through the canonical steps and only those parse`() {
        // 2.0 wraps to 0.75, and a speed off the ladder such as 1.1 goes back to 1.0.
        assertEquals(1.25f, PlaybackSpeedPolicy.nextSpeed(1.0f))
        assertEquals(0.75f, PlaybackSpeedPolicy.nextSpeed(2.0f))
        assertEquals(1.0f, PlaybackSpeedPolicy.nextSpeed(1.1f))
        // Only trimmed ladder values parse, and "1" yields null even though 1.0 is on the ladder.
        assertEquals(1.5f, PlaybackSpeedPolicy.parseExplicitUpnpSpeed(" 1.5 "))
        assertNull(PlaybackSpeedPolicy.parseExplicitUpnpSpeed("1"))
        assertNull(PlaybackSpeedPolicy.parseExplicitUpnpSpeed("1.3"))
        assertNull(PlaybackSpeedPolicy.parseExplicitUpnpSpeed("fast"))
        // Whole speeds are printed without ".0".
        assertEquals("2", PlaybackSpeedPolicy.formatUpnpSpeed(2.0f))
        assertEquals("1.5", PlaybackSpeedPolicy.formatUpnpSpeed(1.5f))
        assertEquals("0.75", PlaybackSpeedPolicy.formatUpnpSpeed(0.75f))
    }

    @Test
    fun `the player surfaces for starting or playing media unless it already shows`() {
        // Of all states, exactly TRANSITIONING and PLAYING surface the player, listed in enum
        // order.
        val surfacing = TransportState.entries.filter { PlayerLaunchPolicy.shouldSurfacePlayer(it) }
        assertEquals(listOf(TransportState.TRANSITIONING, TransportState.PLAYING), surfacing)
        assertFalse(PlayerLaunchPolicy.shouldSurfacePlayer(TransportState.PLAYING, playerVisible = true))
    }

    @Test
    fun `errors are classified by status, then cause, then code name`() {
        // An HTTP status wins over both the cause and the code name, while a status of 0 does not
        // count, so the name decides.
        assertEquals("HTTP 503", classify(503, "ERROR_CODE_IO_BAD_HTTP_STATUS", ConnectException()).code)
        assertEquals(Kind.CLEARTEXT, classify(0, "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED", null).kind)
        // A handshake failure whose message mentions a certificate is TLS_CERT, and any other
        // handshake failure is TLS. A timeout found in the cause chain beats the SSL wrapper.
        assertEquals(Kind.TLS_CERT, classify(null, null, SSLHandshakeException("certificate expired")).kind)
        assertEquals(Kind.TIMEOUT, classify(null, null, SSLException("x", SocketTimeoutException())).kind)
        assertEquals(Kind.TLS, classify(null, null, SSLHandshakeException("handshake aborted")).kind)
        // The host for a DNS code comes from the media URI when the exception carries none.
        assertEquals("DNS · media.lan", classify(null, null, UnknownHostException(), "http://media.lan/a").code)
        // A SocketException nested in an IOException is CONN_RESET, while a bare IOException falls
        // back to the code name.
        assertEquals(Kind.CONN_RESET, classify(null, null, IOException(SocketException("reset"))).kind)
        assertEquals(Kind.NETWORK, classify(null, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", IOException()).kind)
        assertEquals(Kind.CODEC, classify(null, "ERROR_CODE_DECODING_FAILED", null).kind)
        assertEquals(Kind.FORMAT, classify(null, "ERROR_CODE_PARSING_CONTAINER_MALFORMED", null).kind)
        // Unknown names keep their text minus the "ERROR_CODE_" prefix, and with nothing to go on
        // the code is PLAYBACK_ERROR.
        assertEquals("IO_UNSPECIFIED", classify(null, "ERROR_CODE_IO_UNSPECIFIED", null).code)
        assertEquals("PLAYBACK_ERROR", classify(null, null, null).code)
    }

    @Test
    fun `refused connections carry their endpoint and retry twice unless loopback`() {
        // The endpoint is the host name before the slash plus the "(port 8080)" value. Attempts 0
        // and 1 retry after 400 and 800 ms, and attempt 2 gets null.
        val remote = classify(null, null, ConnectException("failed to connect to media.lan/10.0.0.5 (port 8080) after 8000ms"))
        assertEquals("CONN_REFUSED · media.lan:8080", remote.code)
        assertEquals(listOf(400L, 800L, null), (0..2).map { PlaybackErrorClassifier.retryDelayMs(remote, it) })
        val local = classify(null, null, ConnectException("failed to connect to localhost/127.0.0.1:8000"))
        assertEquals("CONN_REFUSED · 127.0.0.1:8000", local.code)
        assertTrue(local.isLoopback)
        assertNull(PlaybackErrorClassifier.retryDelayMs(local, 0))
        assertNull(PlaybackErrorClassifier.retryDelayMs(classify(null, null, UnknownHostException()), 0))
        // With no message, the endpoint comes from the URI's host and port.
        assertEquals("CONN_REFUSED · 10.0.0.5:8000", classify(null, null, ConnectException(), "http://10.0.0.5:8000/a").code)
    }

    @Test
    fun `codes map back to their kind and loopback endpoints are recognised`() {
        // kindOf reads the prefix before " · " regardless of case. A bare name or null is OTHER.
        assertEquals(Kind.HTTP, PlaybackErrorClassifier.kindOf("HTTP 404"))
        assertEquals(Kind.DNS, PlaybackErrorClassifier.kindOf("dns · host:443"))
        assertEquals(Kind.OTHER, PlaybackErrorClassifier.kindOf("IO_BAD_HTTP_STATUS"))
        assertEquals(Kind.OTHER, PlaybackErrorClassifier.kindOf(null))
        // isLoopbackError checks the host after " · ", so [::1] and LOCALHOST count, and a code
        // without an endpoint never does.
        assertTrue(PlaybackErrorClassifier.isLoopbackError("CONN_REFUSED · [::1]:80"))
        assertTrue(PlaybackErrorClassifier.isLoopbackError("UNREACHABLE · LOCALHOST:80"))
        assertFalse(PlaybackErrorClassifier.isLoopbackError("CONN_REFUSED · 10.0.0.5:80"))
        assertFalse(PlaybackErrorClassifier.isLoopbackError("TIMEOUT"))
    }
}
