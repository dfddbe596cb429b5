package io.torsara.domain.upnp

import java.net.URI

/**
 * Pure GENA protocol helpers for parsing and validating subscription headers.
 */
object GenaProtocol {

    /** Default subscription lifetime when the controller doesn't request one. */
    const val DEFAULT_TIMEOUT = 1800

    /** Bounds for a controller-requested timeout; out-of-range values are clamped. */
    const val MIN_TIMEOUT = 60
    const val MAX_TIMEOUT = 86_400 // 24h

    /** Cap on callback URLs honored per subscription. */
    const val MAX_CALLBACKS_PER_SUB = 4

    // Matches the "Second-" token of a SUBSCRIBE TIMEOUT header (case-insensitive).
    private const val SECOND_PREFIX = "Second-"

    /**
     * Parse a `TIMEOUT: Second-N` header value into seconds.
     * Clamped to [MIN_TIMEOUT]..[MAX_TIMEOUT]. Null, blank, `Second-infinite`
     * or malformed values fall back to [DEFAULT_TIMEOUT].
     */
    fun parseTimeout(raw: String?): Int {
        if (raw.isNullOrBlank()) return DEFAULT_TIMEOUT
        val value = raw.trim()
        if (!value.startsWith(SECOND_PREFIX, ignoreCase = true)) return DEFAULT_TIMEOUT
        val number = value.substring(SECOND_PREFIX.length).trim()
        if (number.equals("infinite", ignoreCase = true)) return DEFAULT_TIMEOUT
        val seconds = number.toIntOrNull() ?: return DEFAULT_TIMEOUT
        return seconds.coerceIn(MIN_TIMEOUT, MAX_TIMEOUT)
    }

    /**
     * Parse a CALLBACK header into an ordered, de-duplicated list of validated
     * callback URLs. Invalid/unsafe URLs are dropped; result is capped
     * at [MAX_CALLBACKS_PER_SUB].
     */
    fun parseCallbacks(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return Regex("<([^<>]*)>").findAll(raw)
            .map { it.groupValues[1].trim() }
            .filter(::isAllowedCallbackUrl)
            .distinct()
            .take(MAX_CALLBACKS_PER_SUB)
            .toList()
    }

    /**
     * A callback URL is allowed when it is a plain http URL pointing at a real
     * destination: not loopback, not wildcard, with a valid port if one is given,
     * and not containing CR/LF or other control characters.
     */
    fun isAllowedCallbackUrl(url: String): Boolean {
        if (url.isEmpty()) return false
        if (url.any { it == '\r' || it == '\n' || it.code < 0x20 }) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.scheme.equals("http", ignoreCase = true)) return false
        val host = uri.host?.trim()?.lowercase().orEmpty()
        if (host.isEmpty()) return false
        if (host == "localhost" || host == "0.0.0.0" || host.startsWith("127.")
            || host == "::1" || host == "[::1]"
        ) return false
        if (uri.port != -1 && uri.port !in 1..65535) return false
        return true
    }

    /**
     * Next event key: increment, and on a 32-bit overflow wrap to 1
     * (0 is skipped).
     */
    fun nextSeq(current: Long): Long {
        val next = (current + 1L) and 0xFFFFFFFFL
        return if (next == 0L) 1L else next
    }
}
