/*
 * Drives MainActivity under Robolectric, which queues service starts instead of running them, so
 * deliverServiceStart takes the queued intent and runs RendererService itself. Tests click through
 * texts on the screen, searching the showing dialog first. They check the results in Settings,
 * CastBus, queued intents and the description the renderer serves over HTTP.
 */
package io.torsara.app

import android.app.Service
import android.content.Intent
import io.torsara.LAN_HOST
import io.torsara.findText
import io.torsara.http
import io.torsara.pumpUntil
import io.torsara.reply
import io.torsara.screenText
import io.torsara.serve
import io.torsara.domain.update.UpdateManifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable so that stop tears down only what a test created; a test that destroys the service
     * itself sets this to null.
     */
    private var screen: ActivityController<MainActivity>? = null
    private var service: ServiceController<out Service>? = null

    @After
    fun stop() {
        screen?.pause()?.stop()?.destroy()
        service?.destroy()
        // Cleared so that the update base set by one test cannot reach the next.
        System.clearProperty("torsara.update.base")
    }

    /** Opens the main screen and runs the renderer it starts, as Android would. */
    private fun open(): MainActivity {
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        deliverServiceStart()
        // One round with the clock moved by a second lets the work the service posted to the main
        // looper run before the test reads the screen.
        pumpUntil(stepMs = 1_000) { true }
        return screen!!.get()
    }

    private fun deliverServiceStart() {
        // Takes the intent off Robolectric's queue, so each start request is delivered once.
        val intent = shadowOf(app).nextStartedService
        assertEquals(RendererService::class.java.name, intent.component!!.className)
        // An existing controller receives the new start command; once the service was destroyed
        // and set to null, a fresh one is created.
        service = (service ?: Robolectric.buildService(RendererService::class.java, intent).create()).withIntent(intent).startCommand(0, 0)
    }

    private fun MainActivity.click(text: String) {
        // The latest dialog is searched while it shows, else the activity window. A missing text
        // fails on the !!, and an unhandled click fails the assertion, named by the text.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        assertTrue(text, findText(dialog ?: window.decorView, text)!!.performClick())
        // One 10 ms round lets the click's posted work run.
        pumpUntil { true }
    }

    private fun MainActivity.shows(text: String) = screenText(window.decorView).contains(text)

    @Test
    fun `opening the screen starts the renderer, whose toggle stops and restarts it`() {
        val main = open()
        assertTrue(CastBus.endpoint.startsWith("$LAN_HOST:"))
        assertTrue(main.shows(CastBus.endpoint))
        assertTrue(main.shows(main.getString(R.string.status_ready)))

        main.click(main.getString(R.string.action_service_running))
        // The toggle only asks for the stop; Robolectric does not destroy the service, so the test
        // does it and clears the controller.
        assertEquals(RendererService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        service = null
        pumpUntil(stepMs = 1_000) { true }
        assertTrue(main.shows(main.getString(R.string.status_service_stopped)))
        assertTrue(main.shows(main.getString(R.string.endpoint_offline)))

        main.click(main.getString(R.string.action_service_stopped))
        deliverServiceStart()
        assertTrue(CastBus.session != null)
    }

    @Test
    fun `a rename saved from a preset reaches the settings and the description, and cancel changes nothing`() {
        val main = open()
        val port = CastBus.endpoint.substringAfter(':').toInt()
        val preset = main.getString(R.string.preset_name_2)
        main.click(main.getString(R.string.setting_rename))
        main.click(preset)
        main.click(main.getString(R.string.btn_save))
        assertEquals(preset, Settings(app).friendlyName())
        // Saving asks the running service to reannounce, and the description it then serves
        // already carries the new name.
        assertEquals(RendererService.ACTION_REANNOUNCE, shadowOf(app).nextStartedService.action)
        assertTrue(http(port, "GET", "/desc.xml").body.contains("<friendlyName>$preset</friendlyName>"))

        main.click(main.getString(R.string.setting_rename))
        main.click(main.getString(R.string.preset_name_3))
        main.click(main.getString(R.string.btn_cancel))
        // Cancel closes the dialog, and both the saved name and the shown name stay the earlier
        // preset.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(preset, Settings(app).friendlyName())
        assertTrue(main.shows(preset))
    }

    @Test
    fun `the boot receiver starts the renderer only with autostart on`() {
        val main = open()
        main.click(main.getString(R.string.setting_autostart))
        assertTrue(Settings(app).autostart)
        assertTrue(main.shows(main.getString(R.string.setting_autostart_on)))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(RendererService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        main.click(main.getString(R.string.setting_autostart))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With autostart off, the receiver queues no start.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `the language switch turns the English screen Chinese`() {
        // Set before opening so that the screen starts in English.
        Settings(app).language = "en"
        val main = open()
        assertTrue(main.shows("Device name"))
        main.click("Language")
        // Read again through the controller, because the language switch recreates the activity.
        val recreated = screen!!.get()
        assertTrue(screenText(recreated.window.decorView), recreated.shows("设备名称"))
        assertEquals("zh", Settings(app).language)
    }

    @Test
    fun `the update dialog checks, shows download progress then verifying, and ends at the installer`() {
        val apk = "new release".toByteArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val server = serve {
            if (it.requestURI.path.endsWith("latest.json")) it.reply(200, """{"version":"1.1.0","file":"torsara.apk","sha256":"$hash"}""")
            else it.reply(200, String(apk))
        }
        // Points the updater at the local server; stop clears it again.
        System.setProperty("torsara.update.base", "http://$LAN_HOST:${server.address.port}")
        val main = open()
        main.click(main.getString(R.string.btn_check_now))
        pumpUntil { main.updateModalMessage == main.getString(R.string.update_status_available, "1.1.0") }
        // A finished check records its time.
        assertTrue(Settings(app).lastUpdateCheckMs > 0)

        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The download stages are fed to the handler by hand, so the dialog's texts are checked
        // without a real download.
        val handler = DownloadStageHandler(main, UpdateManifest("1.1.0", "torsara.apk", hash))
        handler(AppUpdater.DownloadStage.Downloading(40))
        pumpUntil { screenText(dialog).contains(main.getString(R.string.update_status_downloading, "1.1.0", 40)) }
        handler(AppUpdater.DownloadStage.Verifying)
        pumpUntil { screenText(dialog).contains(main.getString(R.string.update_status_verifying)) }
        // Verifying shows the download as complete, at 100 percent.
        assertEquals(100, main.updateDownloadPercent)

        main.click(main.getString(R.string.btn_download_install))
        // This test gives no install grant, so pressing install ends at the permission status.
        pumpUntil { screenText(dialog).contains(main.getString(R.string.update_status_permission)) }
        main.click(main.getString(R.string.btn_close))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        server.stop(0)
    }
}
