/*
 * Turns a Media3 playback failure into a short display code plus a machine-readable kind, using
 * ordered checks where the first match returns. `classify` collects the cause chain once, then
 * derives the endpoint and loopback flag from it before any check runs. Some codes carry the
 * endpoint as text, so `kindOf` and `isLoopbackError` can recover the kind and the loopback status
 * from a stored code string alone. `retryDelayMs` takes a finished `Classification`. The object
 * keeps no mutable state.
 */
package io.torsara.domain.cast

import java.io.EOFException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.Locale
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Maps Media3 playback failures to a human-first short [Classification.code].
 *
 * Precedence when several signals apply:
 * 1. [httpStatusCode] `> 0` → `HTTP <n>` ([Kind.HTTP]) — host returned a status line.
 * 2. `ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED` → [Kind.CLEARTEXT].
 * 3. Cause chain walk from [Throwable] root, in order:
 *    TLS certificate failure → timeout (also by timeout error-code name) → TLS → DNS →
 *    connection refused → unreachable → URL shape → reset family.
 * 4. `ERROR_CODE_IO_NETWORK_CONNECTION_FAILED` → [Kind.NETWORK].
 * 5. Codec / format family by Media3 error-code name.
 * 6. Fallback: stripped uppercase Media3 code name, else `PLAYBACK_ERROR` ([Kind.OTHER]).
 *
 * The **endpoint** comes from refused-connect message text or the launch [uri] host+port.
 * DNS, connection-refused and unreachable codes carry it after [ENDPOINT_SEPARATOR].
 */
object PlaybackErrorClassifier {

    /**
     * Every kind except HTTP and OTHER has a matching base code string with the same name, which
     * `kindOf` maps back.
     */
    enum class Kind {
        HTTP,
        TLS_CERT,
        TLS,
        TIMEOUT,
        DNS,
        CONN_REFUSED,
        UNREACHABLE,
        CONN_RESET,
        BAD_URL,
        CLEARTEXT,
        NETWORK,
        CODEC,
        FORMAT,
        OTHER,
    }

    /**
     * Only the network kinds fill `endpoint` and `isLoopback`. HTTP, CLEARTEXT, BAD_URL, CODEC,
     * FORMAT and OTHER keep the defaults of null and false.
     */
    data class Classification(
        val kind: Kind,
        val code: String,
        val endpoint: String? = null,
        val isLoopback: Boolean = false,
    )

    /** Delays before retries 1..N for [Kind.CONN_REFUSED] (two retries). */
    private val CONN_REFUSED_RETRY_DELAYS_MS: LongArray = longArrayOf(400L, 800L)

    /**
     * Caps how many throwables `collectCauses` keeps, so a very long cause chain stays bounded.
     */
    private const val MAX_CAUSE_DEPTH = 16
    /**
     * `truncateEndpoint` keeps 47 characters plus an ellipsis, so a clipped endpoint is exactly 48
     * characters long.
     */
    private const val MAX_ENDPOINT_LENGTH = 48

    /**
     * `kindOf` and `isLoopbackError` split stored codes on this exact text, so it must match what
     * `withEndpoint` appends.
     */
    private const val ENDPOINT_SEPARATOR = " · "

    private val CONNECT_TO_COLON_PORT = Regex(
        """connect to\s+([^\s/()]+)?/([0-9a-fA-F.:]+):(\d+)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Same shape, but the port comes in a "(port 8080)" suffix instead of after a colon.
     */
    private val CONNECT_TO_PAREN_PORT = Regex(
        """connect to\s+([^\s/()]+)?/([0-9a-fA-F.:]+)\s*\(port\s+(\d+)\)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * These sets are compared with the trimmed, uppercased name, so matching ignores case and
     * surrounding spaces.
     */
    private val CODEC_ERROR_CODES = setOf(
        "ERROR_CODE_DECODER_INIT_FAILED",
        "ERROR_CODE_DECODER_QUERY_FAILED",
        "ERROR_CODE_DECODING_FAILED",
        "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES",
        "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED",
    )

    private val FORMAT_ERROR_CODES = setOf(
        "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED",
        "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED",
        "ERROR_CODE_PARSING_CONTAINER_MALFORMED",
        "ERROR_CODE_PARSING_MANIFEST_MALFORMED",
    )

    private val TIMEOUT_ERROR_CODES = setOf(
        "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT",
        "ERROR_CODE_TIMEOUT",
    )

    fun classify(
        httpStatusCode: Int?,
        errorCodeName: String?,
        cause: Throwable?,
        uri: String? = null,
    ): Classification {
        // A status of zero or below counts as "no status" and falls through to the other checks.
        if (httpStatusCode != null && httpStatusCode > 0) {
            return Classification(Kind.HTTP, "HTTP $httpStatusCode")
        }

        // A null name becomes empty, which matches no set and ends in the PLAYBACK_ERROR fallback.
        val upperName = errorCodeName?.trim()?.uppercase(Locale.US).orEmpty()
        if (upperName == "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED") {
            return Classification(Kind.CLEARTEXT, "CLEARTEXT")
        }

        val causes = collectCauses(cause)
        val endpoint = extractEndpoint(uri = uri, causes = causes)
        val isLoopback = isLoopbackEndpoint(endpoint)

        // This check must come before the SSLException check, because SSLHandshakeException and
        // SSLPeerUnverifiedException are SSLException subclasses and would otherwise be labelled
        // TLS.
        if (causes.any { it.isTlsCertFailure() }) {
            return Classification(Kind.TLS_CERT, "TLS_CERT", endpoint, isLoopback)
        }
        if (causes.any { it is SocketTimeoutException } ||
            TIMEOUT_ERROR_CODES.contains(upperName)
        ) {
            return Classification(Kind.TIMEOUT, "TIMEOUT", endpoint, isLoopback)
        }
        if (causes.any { it is SSLException }) {
            return Classification(Kind.TLS, "TLS", endpoint, isLoopback)
        }
        if (causes.any { it is UnknownHostException }) {
            return withEndpoint(Kind.DNS, "DNS", endpoint, isLoopback)
        }
        // ConnectException, NoRouteToHostException and PortUnreachableException all extend
        // SocketException. So these checks must stay above the CONN_RESET check, which would
        // otherwise swallow them.
        if (causes.any { it is ConnectException }) {
            return withEndpoint(Kind.CONN_REFUSED, "CONN_REFUSED", endpoint, isLoopback)
        }
        if (causes.any { it is NoRouteToHostException || it is PortUnreachableException }) {
            return withEndpoint(Kind.UNREACHABLE, "UNREACHABLE", endpoint, isLoopback)
        }
        if (causes.any { it is MalformedURLException || it is URISyntaxException }) {
            // No endpoint is attached here even when one was extracted.
            return Classification(Kind.BAD_URL, "BAD_URL")
        }
        if (causes.any {
                it is EOFException || it is ProtocolException || it is SocketException
            }
        ) {
            return Classification(Kind.CONN_RESET, "CONN_RESET", endpoint, isLoopback)
        }
        // This is tested only after every cause check, so a specific cause such as a refused
        // connect wins over the generic code name.
        if (upperName == "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED") {
            return Classification(Kind.NETWORK, "NETWORK", endpoint, isLoopback)
        }
        if (CODEC_ERROR_CODES.contains(upperName)) {
            return Classification(Kind.CODEC, "CODEC")
        }
        if (FORMAT_ERROR_CODES.contains(upperName)) {
            return Classification(Kind.FORMAT, "FORMAT")
        }

        // For example, "ERROR_CODE_XYZ" gives "XYZ". A name that is empty, or that is just
        // "ERROR_CODE_", gives "PLAYBACK_ERROR".
        val fallback = upperName.removePrefix("ERROR_CODE_").ifBlank { "PLAYBACK_ERROR" }
        return Classification(Kind.OTHER, fallback)
    }

    /**
     * Delay before retry (0-based [attempt]) for [classification], or null when
     * this failure should not retry. Loopback connection refusal never retries.
     */
    fun retryDelayMs(classification: Classification, attempt: Int): Long? {
        if (classification.kind != Kind.CONN_REFUSED) return null
        if (classification.isLoopback) return null
        // Attempt 0 gives 400 and attempt 1 gives 800. Attempt 2 or higher, or a negative attempt,
        // gives null because getOrNull is bounds-checked.
        return CONN_REFUSED_RETRY_DELAYS_MS.getOrNull(attempt)
    }

    fun kindOf(code: String?): Kind {
        if (code == null) return Kind.OTHER
        val baseCode = code.substringBefore(ENDPOINT_SEPARATOR).trim().uppercase(Locale.US)
        if (baseCode.startsWith("HTTP ")) return Kind.HTTP
        return when (baseCode) {
            "TLS_CERT" -> Kind.TLS_CERT
            "TLS" -> Kind.TLS
            "TIMEOUT" -> Kind.TIMEOUT
            "DNS" -> Kind.DNS
            "CONN_REFUSED" -> Kind.CONN_REFUSED
            "UNREACHABLE" -> Kind.UNREACHABLE
            "CONN_RESET" -> Kind.CONN_RESET
            "BAD_URL" -> Kind.BAD_URL
            "CLEARTEXT" -> Kind.CLEARTEXT
            "NETWORK" -> Kind.NETWORK
            "CODEC" -> Kind.CODEC
            "FORMAT" -> Kind.FORMAT
            else -> Kind.OTHER
        }
    }

    fun isLoopbackError(code: String?): Boolean {
        // Only DNS, CONN_REFUSED and UNREACHABLE codes carry the separator. A TIMEOUT code
        // therefore gives false here even when its Classification had `isLoopback` set.
        if (code == null || !code.contains(ENDPOINT_SEPARATOR)) return false
        val endpoint = code.substringAfter(ENDPOINT_SEPARATOR).trim()
        return isLoopbackEndpoint(endpoint)
    }

    fun isLoopbackEndpoint(endpoint: String?): Boolean {
        val host = extractHostOnly(endpoint) ?: return false
        return host == "localhost" ||
            host == "::1" ||
            host == "0.0.0.0" ||
            host.startsWith("127.")
    }

    /** Appends the endpoint to [baseCode] after [ENDPOINT_SEPARATOR] when one is known. */
    private fun withEndpoint(
        kind: Kind,
        baseCode: String,
        endpoint: String?,
        loopback: Boolean,
    ): Classification {
        // Without a known endpoint the code stays bare, for example just "DNS".
        val code = if (endpoint != null) baseCode + ENDPOINT_SEPARATOR + endpoint else baseCode
        return Classification(kind, code, endpoint, loopback)
    }

    private fun extractEndpoint(uri: String?, causes: List<Throwable>): String? {
        // Causes are scanned outermost first, and the first connect-style message that parses
        // wins. PortUnreachableException messages are not read.
        causes.forEach { cause ->
            when (cause) {
                is ConnectException,
                is NoRouteToHostException,
                -> parseConnectMessageEndpoint(cause.message)?.let { return truncateEndpoint(it) }
            }
        }
        return parseUriEndpoint(uri)?.let(::truncateEndpoint)
    }

    private fun parseConnectMessageEndpoint(message: String?): String? {
        if (message.isNullOrBlank()) return null
        val match = CONNECT_TO_COLON_PORT.find(message)
            ?: CONNECT_TO_PAREN_PORT.find(message)
            ?: return null

        val hostLabel = match.groupValues[1].trim()
        val literalHost = match.groupValues[2].trim()
        val port = match.groupValues[3].trim()
        val host = if (literalHost.isNotEmpty() && isLoopbackEndpoint(literalHost)) {
            literalHost
        } else {
            hostLabel.takeIf { it.isNotEmpty() } ?: literalHost
        }
        if (host.isEmpty() || port.isEmpty()) return null
        // A bare IPv6 address gets brackets, so "::1" with port 8080 becomes "[::1]:8080".
        // `extractHostOnly` can then split off the port.
        val displayHost = if (host.contains(':') && !host.startsWith('[')) "[$host]" else host
        return "$displayHost:$port"
    }

    private fun parseUriEndpoint(rawUri: String?): String? {
        if (rawUri == null) return null
        val trimmed = rawUri.trim()
        if (trimmed.isEmpty()) return null
        // The URI constructor throws URISyntaxException on bad input; runCatching turns that into
        // null.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        // `java.net.URI` reports no host for relative or opaque URIs, and those give no endpoint.
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val displayHost = if (host.contains(':') && !host.startsWith('[')) "[$host]" else host
        return if (uri.port > 0) "$displayHost:${uri.port}" else displayHost
    }

    private fun extractHostOnly(endpoint: String?): String? {
        val normalized = endpoint?.trim()?.lowercase(Locale.US).orEmpty()
        if (normalized.isEmpty()) return null
        return when {
            // "[::1]:8080" and a bare "::1" give "::1"; "host:80" gives "host".
            normalized.startsWith('[') -> normalized.substringAfter('[').substringBefore(']')
            // More than one colon without a bracket means a bare IPv6 address with no port, so the
            // whole string is the host.
            normalized.count { it == ':' } > 1 -> normalized
            else -> normalized.substringBefore(':')
        }
    }

    private fun truncateEndpoint(endpoint: String): String =
        if (endpoint.length > MAX_ENDPOINT_LENGTH) {
            // A 60-character endpoint becomes its first 47 characters followed by "…".
            endpoint.take(MAX_ENDPOINT_LENGTH - 1) + "…"
        } else {
            endpoint
        }

    private fun Throwable.isTlsCertFailure(): Boolean = when (this) {
        is CertPathValidatorException -> true
        is CertificateException -> true
        is SSLPeerUnverifiedException -> true
        is SSLHandshakeException -> {
            // A null message becomes empty text, which contains none of the keywords.
            val message = message?.lowercase(Locale.US) ?: ""
            listOf(
                "certpath",
                "certificate",
                "trust anchor",
                "chain validation",
                "not verified",
                "hostname",
            ).any { message.contains(it) }
        }
        else -> false
    }

    /**
     * Returns the chain from the outermost throwable inward.
     */
    private fun collectCauses(root: Throwable?): List<Throwable> {
        if (root == null) return emptyList()
        val out = ArrayList<Throwable>(4)
        var current: Throwable? = root
        var depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            // The identity check stops at a cause that loops back to an earlier throwable, so a
            // cyclic chain cannot repeat entries.
            if (out.any { it === current }) break
            out.add(current)
            current = current.cause
            depth++
        }
        return out
    }
}
