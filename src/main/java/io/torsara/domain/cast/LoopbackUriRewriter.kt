/*
 * Rewrites http and https URIs whose host is a loopback or wildcard address so they point at the
 * sender's address instead, because such hosts would otherwise resolve to the receiving device.
 * normalizeSenderHost reduces the sender host to a bare address or rejects it. rewrite then parses
 * the authority by hand and swaps only the host part.
 */
package io.torsara.domain.cast

import java.util.Locale

object LoopbackUriRewriter {
    fun normalizeSenderHost(senderHost: String?): String? {
        var host = senderHost?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (host.startsWith('[') && host.endsWith(']') && host.length > 2) {
            host = host.substring(1, host.length - 1)
        }
        val zone = host.indexOf('%')
        if (zone >= 0) {
            host = host.substring(0, zone)
        }
        if (host.startsWith("::ffff:", ignoreCase = true)) {
            // The 7 skips "::ffff:"; the prefix is dropped only when the rest has dotted-quad
            // form.
            val mapped = host.substring(7)
            if (IPV4_PATTERN.matches(mapped)) host = mapped
        }
        return host.takeIf { it.isNotEmpty() && !isLoopbackOrWildcard(it) }
    }

    /** Replaces a loopback or wildcard host in an http(s) URI with the sender's host. */
    fun rewrite(rawUri: String?, senderHost: String?): String? {
        val uri = rawUri?.trim() ?: return null
        if (uri.isEmpty()) return uri
        val replacementHost = normalizeSenderHost(senderHost) ?: return uri
        val schemeEnd = uri.indexOf("://")
        if (schemeEnd <= 0) return uri
        val scheme = uri.substring(0, schemeEnd)
        if (!scheme.equals("http", ignoreCase = true) &&
            !scheme.equals("https", ignoreCase = true)
        ) {
            return uri
        }
        val authorityStart = schemeEnd + 3
        val authorityEnd = findAuthorityEnd(uri, authorityStart)
        if (authorityEnd <= authorityStart) return uri
        val authority = uri.substring(authorityStart, authorityEnd)
        // lastIndexOf finds the last '@', so everything before it is treated as user info.
        val userInfoEnd = authority.lastIndexOf('@')
        val hostStart = authorityStart + if (userInfoEnd >= 0) userInfoEnd + 1 else 0
        if (hostStart >= authorityEnd) return uri
        val hostRaw = uri.substring(hostStart, authorityEnd)
        val oldHost: String
        val oldHostEnd: Int
        if (hostRaw.startsWith('[')) {
            val close = hostRaw.indexOf(']')
            // Rejects "[]" and a missing closing bracket.
            if (close <= 1) return uri
            oldHost = hostRaw.substring(1, close)
            oldHostEnd = hostStart + close + 1
        } else {
            val colon = hostRaw.indexOf(':')
            oldHost = if (colon >= 0) hostRaw.substring(0, colon) else hostRaw
            if (oldHost.isEmpty()) return uri
            oldHostEnd = hostStart + oldHost.length
        }
        if (!isLoopbackOrWildcard(oldHost)) return uri
        val replacement = if (replacementHost.contains(':')) {
            "[$replacementHost]"
        } else {
            replacementHost
        }
        return uri.substring(0, hostStart) + replacement + uri.substring(oldHostEnd)
    }

    /**
     * The authority ends at the first '/', '?' or '#', or at the end of the string.
     */
    private fun findAuthorityEnd(uri: String, start: Int): Int {
        for (i in start until uri.length) {
            if (uri[i] == '/' || uri[i] == '?' || uri[i] == '#') return i
        }
        return uri.length
    }

    private fun isLoopbackOrWildcard(rawHost: String): Boolean {
        // Locale.US keeps lowercasing independent of the device locale, so "LOCALHOST" still
        // matches; any address starting "127." counts as loopback.
        val host = rawHost.trim().lowercase(Locale.US)
        return host == "localhost" ||
            host == "::1" ||
            host == "0:0:0:0:0:0:0:1" ||
            host == "::" ||
            host == "0.0.0.0" ||
            host.startsWith("127.") ||
            host.startsWith("::ffff:127.") ||
            host == "::ffff:0.0.0.0"
    }

    /**
     * This checks only the shape of the address, not whether each octet is at most 255.
     */
    private val IPV4_PATTERN = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
}
