/*
 * Tests PlayerActivity by casting to a running RendererService. A SOAP SetAVTransportURI points
 * the renderer at a local media server, and the test waits for the session to settle. It then
 * opens the player activity the service asked for and sends it remote keys, reading the results
 * from CastBus.session.
 */
package io.torsara.app

import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import io.torsara.LAN_HOST
import io.torsara.pumpUntil
import io.torsara.reply
import io.torsara.screenText
import io.torsara.serve
import io.torsara.soap
import io.torsara.domain.cast.TransportState
import io.torsara.domain.upnp.UpnpService.AVT
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val service = Robolectric.buildService(RendererService::class.java).create()
    private var media: HttpServer? = null
    private var screen: ActivityController<PlayerActivity>? = null
    /**
     * The !! makes any read fail at once when no session is set.
     */
    private val session get() = CastBus.session!!

    @After
    fun stop() {
        screen?.pause()?.stop()?.destroy()
        service.destroy()
        media?.stop(0)
    }

    /** Casts media that answers [status] and opens the player screen that the service asks for. */
    private fun castAndOpen(status: Int, settled: TransportState): PlayerActivity {
        // Every path answers the given status with the same body.
        media = serve { it.reply(status, "media bytes") }
        val port = CastBus.endpoint.substringAfter(':').toInt()
        soap(port, AVT, "SetAVTransportURI", "<CurrentURI>http://$LAN_HOST:${media!!.address.port}/a.mp4</CurrentURI>")
        pumpUntil { session.state == settled }
        // The player screen comes from the start request that the service queued.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        screen = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        return screen!!.get()
    }

    /**
     * Only a key-down is sent, with the given repeat count.
     */
    private fun PlayerActivity.press(keyCode: Int, repeat: Int = 0) =
        dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat))

    @Test
    fun `the remote pauses, seeks, changes speed and exits`() {
        val player = castAndOpen(200, TransportState.PLAYING)
        assertTrue(CastBus.playerVisible)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(TransportState.PAUSED_PLAYBACK, session.state)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(TransportState.PLAYING, session.state)
        // A third press pauses again, so the seeks below run on paused playback.
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)

        pumpUntil { true }
        val start = session.positionMs()
        // Held right: repeats 0 to 4 step 10 s, 5 and 6 step 30 s, each from the pending target.
        for (repeat in 0..6) player.press(KeyEvent.KEYCODE_DPAD_RIGHT, repeat)
        pumpUntil { session.positionMs() != start }
        // Five steps of 10 s plus two of 30 s give 50,000 + 60,000 = 110,000 ms past the start,
        // applied as one move.
        assertEquals(start + 110_000, session.positionMs())

        player.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1.25f, session.playbackSpeed)
        assertTrue(screenText(player.window.decorView).contains("1.25x"))

        // The first back pauses; the second stops the session and finishes the activity.
        player.press(KeyEvent.KEYCODE_BACK)
        assertEquals(TransportState.PAUSED_PLAYBACK, session.state)
        player.press(KeyEvent.KEYCODE_BACK)
        assertEquals(TransportState.STOPPED, session.state)
        assertTrue(player.isFinishing)
    }

    @Test
    fun `media that answers 404 shows the HTTP description and its code`() {
        // The 404 leaves the session STOPPED instead of playing.
        val player = castAndOpen(404, TransportState.STOPPED)
        pumpUntil { true }
        val text = screenText(player.window.decorView)
        assertTrue(text, text.contains(player.getString(R.string.error_playback_desc_http)))
        assertTrue(text, text.contains("HTTP 404"))
    }
}
