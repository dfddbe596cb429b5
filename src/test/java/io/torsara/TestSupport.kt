package io.torsara

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.torsara.domain.upnp.UpnpService
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket

/** The test JVM's LAN address: lan0 in its network namespace (src/test/lan/bin/java). */
const val LAN_HOST = "192.168.77.2"

/** Runs the main looper, moving its clock by [stepMs] a round, until [done] holds or time runs out. */
fun pumpUntil(timeoutMs: Long = 8_000, stepMs: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

class HttpReply(val status: Int, val headers: Map<String, String>, val body: String) {
    fun tag(name: String): String? = body.tag(name)
}

/** The text of the first <[name]> element. */
fun String.tag(name: String): String? = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(this)?.groupValues?.get(1)

/** One raw HTTP/1.1 request to [host]:[port], for any method; header names come back lower-cased. */
fun http(port: Int, method: String, path: String, headers: Map<String, String> = emptyMap(), body: String = "", host: String = LAN_HOST): HttpReply =
    Socket(host, port).use { socket ->
        val bytes = body.toByteArray()
        val head = StringBuilder("$method $path HTTP/1.1\r\nHOST: $host:$port\r\nContent-Length: ${bytes.size}\r\n")
        headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        socket.getOutputStream().apply { write("$head\r\n".toByteArray() + bytes); flush() }
        val raw = ByteArrayOutputStream().also { socket.getInputStream().copyTo(it) }.toString("UTF-8")
        val lines = raw.substringBefore("\r\n\r\n").split("\r\n")
        HttpReply(
            lines[0].split(" ")[1].toInt(),
            lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() },
            raw.substringAfter("\r\n\r\n"),
        )
    }

/** A SOAP control POST of [action] with argument elements [args] to the renderer on [port]. */
fun soap(port: Int, service: UpnpService, action: String, args: String = ""): HttpReply = http(
    port, "POST", "/ctl/${service.pathSegment}",
    mapOf("SOAPACTION" to "\"${service.serviceType}#$action\"", "Content-Type" to "text/xml; charset=\"utf-8\""),
    """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>""" +
        """<u:$action xmlns:u="${service.serviceType}"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>""",
)

/** An HTTP server on [host] whose every request goes to [handler]. */
fun serve(host: String = LAN_HOST, handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(host, 0), 8).apply {
        createContext("/") { exchange -> try { handler(exchange) } finally { exchange.close() } }
        start()
    }

fun HttpExchange.reply(status: Int, body: String = "") {
    val bytes = body.toByteArray()
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
}

/** Every shown text under [view], joined with " | ". */
fun screenText(view: android.view.View): String = when {
    !view.isShown -> ""
    view is android.widget.TextView -> view.text.toString()
    view is android.view.ViewGroup -> (0 until view.childCount).map { screenText(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
    else -> ""
}

/** A player port that records what the session asks of it. */
class RecordingPort(var positionMs: Long = 0, var live: Boolean = false) : io.torsara.domain.cast.PlayerPort {
    val calls = ArrayList<String>()
    override fun prepareAndPlay(uri: String) { calls.add("prepare $uri") }
    override fun play() { calls.add("play") }
    override fun pause() { calls.add("pause") }
    override fun stop() { calls.add("stop") }
    override fun seekTo(ms: Long) { calls.add("seek $ms") }
    override fun setPlaybackSpeed(speed: Float) { calls.add("speed $speed") }
    override fun currentPositionMs() = positionMs
    override fun currentDurationMs() = 600_000L
    override fun isLive() = live
}

/** The shown text view under [view] with a line that is [text], else one with a line that starts with it. */
fun findText(view: android.view.View, text: String): android.view.View? =
    findLine(view) { it == text } ?: findLine(view) { it.startsWith(text) }

private fun findLine(view: android.view.View, matches: (String) -> Boolean): android.view.View? = when {
    view is android.widget.TextView && view.isShown && view.text.lines().any(matches) -> view
    view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findLine(view.getChildAt(it), matches) }
    else -> null
}
