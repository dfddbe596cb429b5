/*
 * Runs a one-request-per-connection HTTP/1.1 server for the renderer. An accept thread hands each
 * socket to a bounded pool, where serve reads the head and body, dispatch picks a handler by
 * method and path, and respond writes a reply marked Connection: close. Description requests
 * rebuild the XML from descriptionProvider on every call. POSTs under /ctl/ go through SoapParser
 * and the SoapRouter, and /evt/ requests subscribe, renew or unsubscribe in the
 * SubscriptionRegistry. start must run before anything is served, and a new subscription's initial
 * event is published only after its response has been written.
 */
package io.torsara.app

import android.util.Log
import io.torsara.domain.upnp.DeviceDescriptionDoc
import io.torsara.domain.upnp.RendererDescription
import io.torsara.domain.upnp.SoapParser
import io.torsara.domain.upnp.SoapRouter
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The renderer's control-plane HTTP server: the UPnP **device description**, the **SOAP
 * control** endpoints, and the **GENA eventing** endpoints, served over plain `java.net`
 * sockets.
 *
 * Concurrency is bounded: a small worker pool and a small accept queue. Under
 * saturation new connections are shed before any body is read, and every socket has a read
 * timeout.
 */
class ControlServer(
    private val port: Int,
    private val descriptionProvider: () -> RendererDescription,
    private val router: SoapRouter,
    private val events: SubscriptionRegistry,
    /** Builds the initial event body for a newly subscribed service. */
    private val eventBody: (eventedUdn: String) -> String,
    private val serverToken: String,
    private val callbackParser: (String?) -> List<String> = { SubscriptionRegistry.parseCallbacks(it) },
) {

    // Numbers worker threads, so they are named torsara-http-1, torsara-http-2 and so on.
    private val workerSeq = AtomicInteger(1)

    /** Bounded request executor. The queue is small and dedicated to this renderer. */
    private val workers = ThreadPoolExecutor(
        CORE_WORKERS, MAX_WORKERS, WORKER_KEEP_ALIVE_SEC, TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(MAX_QUEUED_CONNECTIONS),
    ) { runnable -> Thread(runnable, "torsara-http-${workerSeq.getAndIncrement()}").apply { isDaemon = true } }
        .also { it.allowCoreThreadTimeOut(true) }

    // Set by start and cleared by stop on the caller's thread, and read by the accept thread.
    // Volatile makes the change visible there.
    @Volatile private var running = false
    @Volatile private var socket: ServerSocket? = null

    /** The port actually bound (resolves a `0` request to the OS-assigned one). */
    var boundPort: Int = 0
        private set

    /**
     * Bind the requested port, falling back to an OS-assigned one when it is busy, and start
     * accepting connections.
     */
    fun start() {
        // When both the requested port and an ephemeral port fail, error throws
        // IllegalStateException and no accept thread is started.
        val server = bind(port) ?: bind(0) ?: error("no free port for the control server")
        socket = server
        boundPort = server.localPort
        running = true
        // boundPort and running are set before the thread starts, so the loop condition is already
        // true when it first runs.
        Thread({ acceptLoop(server) }, "torsara-http-accept").apply { isDaemon = true }.start()
        Log.i(TAG, "control server listening on $boundPort")
    }

    fun stop() {
        // running is cleared before the socket is closed, so the accept() failure that the close
        // triggers ends the loop without a warning being logged.
        running = false
        runCatching { socket?.close() }
        socket = null
        workers.shutdownNow()
    }

    private fun bind(candidate: Int): ServerSocket? = try {
        ServerSocket().also {
            // reuseAddress must be set before bind to have any effect.
            it.reuseAddress = true
            it.bind(InetSocketAddress(candidate), BACKLOG)
        }
    } catch (error: Exception) {
        Log.w(TAG, "port $candidate unavailable: ${error.javaClass.simpleName}")
        null
    }

    private fun acceptLoop(server: ServerSocket) {
        while (running) {
            val client = try {
                server.accept()
            } catch (error: Exception) {
                // Any accept failure ends the loop, whether or not stop was called. After that, no
                // more connections are accepted.
                if (running) Log.w(TAG, "accept failed: ${error.javaClass.simpleName}")
                return
            }
            try {
                // Each accepted socket belongs to exactly one task, and serve closes it in its
                // finally block.
                workers.execute { serve(client) }
            } catch (rejected: RejectedExecutionException) {
                Log.w(TAG, "http worker pool saturated, dropping connection")
                runCatching { client.close() }
            }
        }
    }

    private fun serve(client: Socket) {
        try {
            // A read that stalls for 10 seconds throws SocketTimeoutException, which the catch
            // below logs without sending any reply.
            client.soTimeout = SOCKET_TIMEOUT_MS
            val input = BufferedInputStream(client.getInputStream())
            // A null head (an empty stream or a head over MAX_HEAD) closes the connection without
            // a response.
            val head = readHead(input) ?: return
            val headLines = head.split("\r\n")
            val requestLine = headLines.firstOrNull() ?: return
            val parts = requestLine.split(" ")
            if (parts.size < 2) return respond(client, Status.BAD_REQUEST, null, "bad request line".toByteArray())
            // The method is uppercased, so "get" matches the same branches as "GET".
            val method = parts[0].uppercase(Locale.US)
            // The query string is dropped, so "/desc.xml?x=1" is routed as "/desc.xml".
            val path = parts[1].substringBefore('?').trimEnd(*charArrayOf())
            val headers = headersOf(headLines)

            // Oversized bodies are refused before anything is read; a negative length counts as none.
            val declaredLength = headers["content-length"]?.toLongOrNull()
            if (declaredLength != null && declaredLength > MAX_BODY) {
                return respond(client, Status.PAYLOAD_TOO_LARGE, TEXT, ByteArray(0))
            }
            // The length is checked against MAX_BODY above, so toInt cannot overflow. A
            // non-numeric value becomes 0, and "-5" is clamped to 0, so no body is read in either
            // case.
            val contentLength = (declaredLength ?: 0L).coerceAtLeast(0L).toInt()

            // A client sending `Expect: 100-continue` waits for the interim response before
            // sending the body.
            if (contentLength > 0 &&
                headers["expect"].equals("100-continue", ignoreCase = true)
            ) {
                client.getOutputStream().apply {
                    write(CONTINUE_100)
                    flush()
                }
            }

            val body = readBody(input, contentLength)
            // The sender's address is passed to the router along with the parsed request.
            val response = dispatch(method, path, headers, body, client.inetAddress?.hostAddress)
            Log.i(TAG, "$method $path -> ${response.status.code}${response.logDetail?.let { " $it" } ?: ""}")

            // A HEAD gets the GET status with no body.
            respond(client, response.status, response.contentType, response.body,
                response.extra, headOnly = method == "HEAD")
            // afterSend runs only if respond returned without throwing. A failed write therefore
            // skips it.
            response.afterSend?.invoke()
        } catch (error: Exception) {
            // Handler exceptions and socket errors end up here, so the client gets no response and
            // the socket is closed.
            Log.d(TAG, "request failed: ${error.javaClass.simpleName}: ${error.message}")
        } finally {
            runCatching { client.close() }
        }
    }

    private fun dispatch(
        method: String, path: String, headers: Map<String, String>, body: String, senderHost: String?,
    ): Response = when {
        // The device description.
        (method == "GET" || method == "HEAD") && (path == "" || path == "/desc.xml") ->
            Response(Status.OK, XML, deviceDoc().deviceXml().toByteArray())
        (method == "GET" || method == "HEAD") && (path == "/scpd/avt.xml") ->
            Response(Status.OK, XML, deviceDoc().scpdAvt().toByteArray())
        (method == "GET" || method == "HEAD") && (path == "/scpd/cmn.xml") ->
            Response(Status.OK, XML, deviceDoc().scpdCmn().toByteArray())
        (method == "GET" || method == "HEAD") && (path == "/scpd/rcs.xml") ->
            Response(Status.OK, XML, deviceDoc().scpdRcs().toByteArray())
        // The branch order matters here. A GET or HEAD for any other path gets 404 here and never
        // reaches the 405 fallback.
        method == "GET" || method == "HEAD" -> Response(Status.NOT_FOUND, TEXT, ByteArray(0))

        method == "POST" && path.startsWith("/ctl/") -> serveControl(headers, body, senderHost)

        // GENA eventing.
        (method == "SUBSCRIBE" || method == "UNSUBSCRIBE") && path.startsWith("/evt/") ->
            serveEvent(method, path, headers)
        // A POST under /evt/ takes the SUBSCRIBE path and is handled the same way.
        method == "POST" && path.startsWith("/evt/") -> serveEvent("SUBSCRIBE", path, headers)

        else -> Response(Status.METHOD_NOT_ALLOWED, TEXT, ByteArray(0))
    }

    // The HTTP status comes from the router result. Codes that no Status entry matches fall back
    // to 500 through fromCode.
    private fun serveControl(headers: Map<String, String>, body: String, senderHost: String?): Response {
        val soapAction = headers["soapaction"]
        val request = SoapParser.parse(soapAction, body)
        val result = router.route(request, senderHost)
        // The text after the last '#' of the SOAPACTION header is used only in the log line.
        val action = soapAction?.substringAfterLast('#')?.trim(*charArrayOf())
        return Response(
            status = when (result.httpStatus) {
                200 -> Status.OK
                400 -> Status.BAD_REQUEST
                401 -> Status.SERVER_ERROR
                else -> Status.fromCode(result.httpStatus)
            },
            contentType = XML,
            body = result.body.toByteArray(),
            logDetail = buildString {
                append("action=")
                append(action ?: "-")
                if (result.httpStatus != 200) append(" FAILED")
            },
        )
    }

    // The checks run in order: UNSUBSCRIBE, then a renewal (SID present and no callback), then a
    // subscribe with no callback (412), then a new subscription. A request carrying both a SID and
    // a callback creates a new subscription.
    private fun serveEvent(method: String, path: String, headers: Map<String, String>): Response {
        val requestSid = headers["sid"]
        val callbacks = callbackParser(headers["callback"])
        val timeout = SubscriptionRegistry.parseTimeout(headers["timeout"])

        if (method == "UNSUBSCRIBE") {
            // A missing SID gives 412 without consulting the registry.
            val removed = requestSid != null && events.unsubscribe(requestSid)
            return Response(
                status = if (removed) Status.OK else Status.PRECONDITION_FAILED,
                contentType = TEXT, body = ByteArray(0),
                logDetail = "unsubscribe sid=${requestSid ?: "-"}" + "" + removed,
            )
        }

        // A renewal carries a SID and no callback: extend that subscription.
        if (callbacks.isEmpty() && requestSid != null) {
            val ok = events.renew(requestSid, timeout)
            return Response(
                status = if (ok) Status.OK else Status.PRECONDITION_FAILED,
                contentType = TEXT, body = ByteArray(0),
                extra = if (ok) genaHeaders(requestSid, timeout) else emptyMap(),
                logDetail = "renew sid=$requestSid" + "" + ok,
            )
        }

        if (callbacks.isEmpty()) {
            return Response(Status.PRECONDITION_FAILED, TEXT, ByteArray(0), logDetail = "subscribe no callback")
        }

        // The service is the last path segment, so "/evt/avt" subscribes to "avt".
        val service = path.substringAfterLast('/')
        val newSid = events.subscribe(service, callbacks, timeout)
        // The initial body is built now, but sending it is deferred to afterSend. This way the
        // subscriber receives its SID before the first event.
        val initial = eventBody(service)
        return Response(
            status = Status.OK, contentType = TEXT, body = ByteArray(0),
            extra = genaHeaders(newSid, timeout),
            logDetail = "subscribe service=$service callback=${callbacks.first()}",
            // The initial event goes out once the subscribe response has been sent.
            afterSend = { events.publishInitial(newSid, initial) },
        )
    }

    // A timeout of 1800 yields the header "TIMEOUT: Second-1800". DATE is formatted fresh for each
    // response.
    private fun genaHeaders(sid: String, timeoutSeconds: Int): Map<String, String> = mapOf(
        "SID" to sid,
        "TIMEOUT" to "Second-$timeoutSeconds",
        "SERVER" to serverToken,
        "DATE" to rfc1123(),
    )

    // Calls descriptionProvider on every request, so description changes show up without a
    // restart.
    private fun deviceDoc() = DeviceDescriptionDoc(descriptionProvider())

    /** Lower-cased header map from the raw request lines. */
    private fun headersOf(lines: List<String>): Map<String, String> {
        // Header names are lowercased so lookups ignore case. A repeated header keeps its last
        // value.
        val out = HashMap<String, String>()
        for (line in lines.drop(1)) {
            val separator = line.indexOf(':')
            // Skips lines with no colon, lines whose colon comes first, and the empty strings that
            // the trailing CRLFs leave after the split.
            if (separator <= 0) continue
            out[line.substring(0, separator).trim().lowercase(Locale.US)] = line.substring(separator + 1).trim()
        }
        return out
    }

    /** Read up to and including the blank line ending the head. */
    private fun readHead(input: InputStream): String? {
        // Bytes are decoded as ISO-8859-1, so each byte maps to exactly one char.
        val buffer = ByteArrayOutputStream()
        var seen = 0
        while (true) {
            val byte = input.read()
            if (byte < 0) return if (buffer.size() == 0) null else buffer.toString("ISO-8859-1")
            buffer.write(byte)
            // The Int holds only the last four bytes, because earlier ones shift out of its 32
            // bits. After reading 0D 0A 0D 0A it equals CRLFCRLF.
            seen = (seen shl 8) or byte
            if (seen == CRLFCRLF) return buffer.toString("ISO-8859-1")
            // The head may grow to MAX_HEAD plus one byte before it is rejected.
            if (buffer.size() > MAX_HEAD) return null
        }
    }

    private fun readBody(input: InputStream, length: Int): String {
        // A zero length means no read at all, which keeps bodiless requests from blocking.
        if (length <= 0) return ""
        val bytes = ByteArray(length)
        var read = 0
        while (read < length) {
            val count = input.read(bytes, read, length - read)
            // On early end of stream, only the bytes received so far are decoded.
            if (count < 0) break
            read += count
        }
        return String(bytes, 0, read, Charsets.UTF_8)
    }

    private fun respond(
        socket: Socket, status: Status, contentType: String?, body: ByteArray,
        extra: Map<String, String> = emptyMap(), headOnly: Boolean = false,
    ) {
        val out = socket.getOutputStream()
        val head = buildString {
            // Content-Length reflects the full body even for HEAD, where the body itself is not
            // written.
            append("HTTP/1.1 ${status.code} ${status.reason}\r\n")
            if (contentType != null) append("Content-Type: $contentType\r\n")
            append("Content-Length: ${body.size}\r\n")
            // Extra headers are written verbatim after Content-Length.
            extra.forEach { (name, value) -> append("$name: $value\r\n") }
            append("Connection: close\r\n")
            append("\r\n")
        }
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        if (!headOnly && body.isNotEmpty()) out.write(body)
        out.flush()
    }

    // A new SimpleDateFormat is created on each call, so worker threads never share a formatter
    // instance.
    private fun rfc1123(): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }.format(Date())

    private enum class Status(val code: Int, val reason: String) {
        OK(200, ""), BAD_REQUEST(400, "Bad Request"), NOT_FOUND(404, "Not Found"),
        METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
        PRECONDITION_FAILED(412, "Precondition Failed"),
        PAYLOAD_TOO_LARGE(413, "Payload Too Large"),
        SERVER_ERROR(500, "Internal Server Error");

        companion object {
            /**
             * Any code without a matching entry maps to SERVER_ERROR.
             */
            fun fromCode(code: Int): Status = entries.firstOrNull { it.code == code } ?: SERVER_ERROR
        }
    }

    // afterSend is invoked by serve only after respond has finished writing.
    private class Response(
        val status: Status,
        val contentType: String?,
        val body: ByteArray,
        val extra: Map<String, String> = emptyMap(),
        val logDetail: String? = null,
        /** Runs after the response has been written to its socket. */
        val afterSend: (() -> Unit)? = null,
    )

    companion object {
        private const val TAG = "TorsaRaHttp"
        private const val XML = "text/xml; charset=\"utf-8\""
        private const val TEXT = "text/plain; charset=\"utf-8\""
        /**
         * 262144 bytes is the most a body may declare before it gets 413.
         */
        private const val MAX_BODY = 256 * 1024
        /**
         * A head longer than 16384 bytes is dropped without a reply.
         */
        private const val MAX_HEAD = 16 * 1024
        private const val MAX_QUEUED_CONNECTIONS = 64
        private const val CORE_WORKERS = 4
        private const val MAX_WORKERS = 16
        private const val WORKER_KEEP_ALIVE_SEC = 60L
        /**
         * This is the pending-connection queue length given to bind, separate from the worker
         * queue.
         */
        private const val BACKLOG = 20
        private const val SOCKET_TIMEOUT_MS = 10_000
        /**
         * Sent before the body is read when a client asks for 100-continue. Without it, such a
         * client could wait until the socket timeout.
         */
        private val CONTINUE_100 = "HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.ISO_8859_1)

        /**
         * Creates a server on the preferred port, falling back to an OS-assigned one, and
         * starts it.
         */
        fun startWithFallback(
            preferredPort: Int,
            descriptionProvider: () -> RendererDescription,
            router: SoapRouter,
            events: SubscriptionRegistry,
            eventBody: (String) -> String,
            serverToken: String,
        ): ControlServer  = ControlServer(preferredPort, descriptionProvider, router, events, eventBody, serverToken).apply { start() }

        /** The `\r\n\r\n` terminator as an int. */
        private const val CRLFCRLF = 0x0D_0A_0D_0A
    }
}
