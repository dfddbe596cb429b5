package io.torsara.app

import android.util.Log
import io.torsara.domain.upnp.GenaProtocol
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque

/**
 * Tracks UPnP GENA subscriptions and delivers NOTIFY events to callback
 * URLs without letting one slow subscriber block all delivery.
 */
class SubscriptionRegistry {

    /** The mutable per-subscriber state touched from both the caller thread
     *  (publish/subscribe) and the delivery workers. The queue and the
     *  draining flag are guarded by the subscriber's own monitor; immutable
     *  fields (sid, callbacks, service, …) are safe to read anywhere. */
    internal class Subscriber(
        val sid: String,
        val service: String,
        val callbacks: List<String>,
        val createdOrder: Long,
        var seq: Long = 0L,
        /** Written by renew() and read by pruneExpired() from different
         *  threads, so it must be @Volatile for visibility. */
        @Volatile var expiresAtMs: Long,
        var failures: Int = 0,
        val queue: ArrayDeque<String> = ArrayDeque(),
        /** True while a drain task for this subscriber is queued or running. */
        var draining: Boolean = false
    )

    private val subs = ConcurrentHashMap<String, Subscriber>()
    private val lastBody = ConcurrentHashMap<String, String>()
    private val threadSeq = AtomicInteger(1)
    private val subOrder = AtomicLong(0)
    private val worker: ExecutorService = Executors.newFixedThreadPool(DELIVERY_THREADS) { runnable ->
        Thread(runnable, "torsara-gena-${threadSeq.getAndIncrement()}").apply { isDaemon = true }
    }

    fun subscribe(service: String, callbacks: List<String>, timeoutSeconds: Int): String {
        pruneExpired()
        enforceCapacity()
        val sid = "uuid:${UUID.randomUUID()}"
        val expiresAt = System.currentTimeMillis() + timeoutSeconds * 1000L
        subs[sid] = Subscriber(
            sid = sid,
            service = service,
            callbacks = callbacks,
            createdOrder = subOrder.incrementAndGet(),
            expiresAtMs = expiresAt,
        )
        return sid
    }

    fun renew(sid: String, timeoutSeconds: Int): Boolean {
        pruneExpired()
        val sub = subs[sid] ?: return false
        sub.expiresAtMs = expiry(timeoutSeconds)
        return true
    }

    fun unsubscribe(sid: String): Boolean {
        pruneExpired()
        return subs.remove(sid) != null
    }

    /** Notify every subscriber of [service] with [body], skipping if unchanged. */
    fun publish(service: String, body: String) {
        pruneExpired()
        // put returns the previous body, so an identical repeat is skipped. The stored body
        // updates even when nobody is subscribed.
        if (lastBody.put(service, body) == body) return // unchanged
        val targets = subs.values.filter { it.service == service }
        if (targets.isEmpty()) return
        for (sub in targets) enqueue(sub, body)
    }

    /** Send the current state to one subscriber immediately (right after SUBSCRIBE). */
    fun publishInitial(sid: String, body: String) {
        val sub = subs[sid] ?: return
        enqueue(sub, body)
    }

    fun shutdown() {
        // Clearing the map makes running drains exit at their next subscriber lookup.
        subs.clear()
        worker.shutdownNow()
    }

    private fun enqueue(sub: Subscriber, body: String) {
        // Holding the subscriber's monitor while checking the draining flag keeps at most one
        // drain task per subscriber queued or running. That keeps bodies in FIFO order and means
        // seq and failures are only touched by one worker at a time.
        val needsDrain = synchronized(sub) {
            if (subs[sub.sid] == null) return // already removed / expired
            // When eight bodies are already waiting, the oldest is dropped so the newest state
            // still gets through.
            if (sub.queue.size >= MAX_PENDING_PER_SUB) sub.queue.removeFirst()
            sub.queue.addLast(body)
            if (sub.draining) false else { sub.draining = true; true }
        }
        if (needsDrain) {
            // If the pool rejects the task (for example after shutdown), the flag is cleared so a
            // later enqueue can try to start a drain again.
            runCatching { worker.execute { drain(sub) } }
                .onFailure { synchronized(sub) { sub.draining = false } }
        }
    }

    /** Deliver this subscriber's queued bodies in FIFO order until drained. */
    private fun drain(sub: Subscriber) {
        while (true) {
            val body = synchronized(sub) {
                // The flag is cleared under the same monitor as the empty check, so a body
                // enqueued concurrently either is seen here or starts a new drain.
                if (subs[sub.sid] == null || sub.queue.isEmpty()) {
                    sub.draining = false
                    return
                }
                sub.queue.removeFirst()
            }
            deliverOne(sub, body)
        }
    }

    /** Try the subscriber's callbacks in order; update seq on success, drop on repeated failure. */
    private fun deliverOne(sub: Subscriber, body: String) {
        if (subs[sub.sid] == null) return
        val bytes = body.toByteArray(Charsets.UTF_8)
        for (cb in sub.callbacks) {
            // seq advances only after a 200 reply. When every callback fails, the body is dropped
            // and the next one reuses the same seq.
            if (post(cb, sub.sid, sub.seq, bytes)) {
                sub.seq = GenaProtocol.nextSeq(sub.seq)
                sub.failures = 0
                return
            }
        }
        sub.failures += 1
        // Three deliveries in a row with no callback answering 200 remove the subscriber. Any
        // pending drain then stops at its next lookup.
        if (sub.failures >= MAX_FAILURES) {
            Log.w(TAG, "dropping dead subscriber ${sub.sid} after ${sub.failures} failures")
            subs.remove(sub.sid)
        }
    }

    /** Send one UPnP NOTIFY (raw HTTP/1.1 over a socket). Returns true on 200. */
    private fun post(url: String, sid: String, seq: Long, body: ByteArray): Boolean {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            Log.d(TAG, "NOTIFY to $url failed: ${e.javaClass.simpleName}: ${e.message}")
            return false
        }
        val host = uri.host ?: return false
        // URI reports -1 when no port is given, so this falls back to 80.
        val port = if (uri.port > 0) uri.port else 80
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        val target = if (uri.rawQuery != null) "$path?${uri.rawQuery}" else path

        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = READ_TIMEOUT_MS
                val head = buildString {
                    append("NOTIFY $target HTTP/1.1\r\n")
                    append("HOST: $host:$port\r\n")
                    append("CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n")
                    append("NT: upnp:event\r\n")
                    append("NTS: upnp:propchange\r\n")
                    append("SID: $sid\r\n")
                    append("SEQ: $seq\r\n")
                    // The length counts UTF-8 bytes, not characters.
                    append("CONTENT-LENGTH: ${body.size}\r\n")
                    append("CONNECTION: close\r\n")
                    append("\r\n")
                }
                val out = socket.getOutputStream()
                // Header text is ASCII, so ISO-8859-1 encodes it byte for byte.
                out.write(head.toByteArray(Charsets.ISO_8859_1))
                out.write(body)
                out.flush()
                val status = BufferedReader(
                    InputStreamReader(socket.getInputStream(), Charsets.UTF_8), 8192
                ).readLine().orEmpty()
                // Only the first response line is read. A status line such as "HTTP/1.1 200 OK"
                // counts as success.
                status.contains(" 200")
            }
        } catch (e: Exception) {
            Log.d(TAG, "NOTIFY to $url failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun pruneExpired() {
        val now = System.currentTimeMillis()
        subs.values.removeAll { it.expiresAtMs <= now }
    }

    private fun enforceCapacity() {
        // Oldest-created subscribers are evicted until there are fewer than 32, so the new one
        // brings the total to at most 32.
        while (subs.size >= MAX_SUBSCRIPTIONS) {
            val oldest = subs.values.minByOrNull { it.createdOrder } ?: return
            subs.remove(oldest.sid)
        }
    }

    /**
     * Multiplying by a Long avoids Int overflow: 1800 s gives 1,800,000 ms.
     */
    private fun expiry(timeoutSeconds: Int): Long = System.currentTimeMillis() + timeoutSeconds * 1000L

    companion object {
        private const val TAG = "TorsaRaGena"
        const val DEFAULT_TIMEOUT = GenaProtocol.DEFAULT_TIMEOUT // seconds
        private const val CONNECT_TIMEOUT_MS = 2000
        private const val READ_TIMEOUT_MS = 2000
        private const val MAX_FAILURES = 3
        private const val MAX_PENDING_PER_SUB = 8
        private const val MAX_SUBSCRIPTIONS = 32
        private const val DELIVERY_THREADS = 4

        /** Parse a TIMEOUT header value to seconds. */
        fun parseTimeout(raw: String?): Int {
            return GenaProtocol.parseTimeout(raw)
        }

        /** Parse a CALLBACK header into its callback URLs. */
        fun parseCallbacks(raw: String?): List<String> {
            return GenaProtocol.parseCallbacks(raw)
        }
    }
}
