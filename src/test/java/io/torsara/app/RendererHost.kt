package io.torsara.app

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import io.torsara.findText
import io.torsara.screenText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs the app in Robolectric as its host would; not a test, so surefire's includes leave it out:
 *   mvn test -Dtest=RendererHost -Drun.seconds=600 [-Drun.input=/tmp/torsara-input]
 * It creates MainActivity, starts each service and activity that the app asks for, pumps the main
 * looper in step with the clock, and prints the endpoint, its pid and the screen's text whenever it
 * changes. Lines added to the run.input file are remote keys ("key DPAD_RIGHT", or "key DPAD_RIGHT
 * 6" for a key held through repeat counts 0 to 6) or clicks on the button with a line that is, or
 * else starts with, the given text ("click Save"), or "grant", the user allowing this app to install
 * packages.
 */
@RunWith(RobolectricTestRunner::class)
class RendererHost {
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()

    @Test
    fun run() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val input = System.getProperty("run.input")?.let(::File)
        var inputLines = 0
        val end = System.currentTimeMillis() + System.getProperty("run.seconds", "60").toLong() * 1000
        var shown = ""
        var endpoint = ""
        activities.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        println("[host] pid ${ProcessHandle.current().pid()}")
        while (System.currentTimeMillis() < end) {
            app.nextStartedService?.let { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                    .withIntent(intent).startCommand(0, 0)
            }
            app.nextStoppedService?.let { services.remove(it.component!!.className)?.destroy() }
            app.nextStartedActivity?.let { intent ->
                val name = intent.component?.className
                if (name == null) {
                    println("[host] a system screen would open: ${intent.action} ${intent.data ?: ""}")
                } else {
                    activities.last().pause().stop()
                    @Suppress("UNCHECKED_CAST")
                    activities.add(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup())
                }
            }
            if (activities.size > 1 && activities.last().get().isFinishing) {
                activities.removeAt(activities.size - 1).pause().stop().destroy()
                activities.last().restart().resume()
            }
            input?.takeIf { it.exists() }?.readLines()?.drop(inputLines)?.forEach { line ->
                inputLines++
                act(line.trim().split(" "))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (CastBus.endpoint != endpoint) {
                endpoint = CastBus.endpoint
                println("[host] renderer endpoint: ${endpoint.ifEmpty { "(none)" }}")
            }
            val screen = "${activities.last().get().javaClass.simpleName}: ${screenText(topView()).replace('\n', ' ')}"
            if (screen != shown) println("[screen] $screen".also { shown = screen })
            Thread.sleep(20)
        }
        activities.reversed().forEach { it.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
    }

    private fun topView(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?: activities.last().get().window.decorView

    private fun act(words: List<String>) {
        when (words.first()) {
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_${words[1]}")
                val activity = activities.last().get()
                for (repeat in 0..(words.getOrNull(2)?.toInt() ?: 0)) {
                    activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
                }
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "grant" -> shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
            "click" -> findText(topView(), words.drop(1).joinToString(" "))?.performClick()
                ?: println("[host] nothing shows \"${words.drop(1).joinToString(" ")}\"")
        }
    }
}
