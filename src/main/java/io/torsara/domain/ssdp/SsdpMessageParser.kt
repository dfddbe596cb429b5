/*
 * Classifies a raw SSDP datagram as an M-SEARCH request or an ignored message. The request line is
 * checked first, then headers, MAN and ST in turn, and the first failed check names the Ignored
 * reason.
 */
package io.torsara.domain.ssdp

import java.net.InetAddress

object SsdpMessageParser {
    fun parse(datagram: ByteArray, from: InetAddress, fromPort: Int = 0): SsdpInbound {
        // Trailing NUL padding from the receive buffer is dropped.
        val text = datagram.decodeToString().trimEnd('\u0000')
        val firstLineEnd = text.indexOf('\n').let { if (it == -1) text.length else it }
        val requestLine = text.substring(0, firstLineEnd)
        if (!requestLine.trim(' ', '\r', '\n').startsWith("M-SEARCH")) {
            return SsdpInbound.Ignored("not M-SEARCH: ${requestLine.trim(' ', '\r', '\n')}")
        }
        val headers = parseHeaders(text.substring(firstLineEnd))
        // Quotes are stripped so a quoted "ssdp:discover" still matches.
        val man = headers["MAN"]?.replace("\"", "")?.trim()
        if (man.isNullOrEmpty()) return SsdpInbound.Ignored("missing MAN")
        if (!man.contains("ssdp:discover", ignoreCase = true)) {
            return SsdpInbound.Ignored("unknown MAN: $man")
        }
        val st = headers["ST"]?.trim()
        if (st.isNullOrEmpty()) return SsdpInbound.Ignored("missing ST")
        // A missing or non-numeric MX gives null rather than rejecting the search.
        val mx = headers["MX"]?.trim()?.toIntOrNull()
        return SsdpInbound.MSearch(st, mx, man, from, fromPort)
    }

    private fun parseHeaders(block: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        block.lineSequence().forEach { line ->
            val idx = line.indexOf(':')
            // Splits on the first colon only, so values like "uuid:x" stay whole. Keys are
            // uppercased and a repeated header keeps its last value.
            if (idx > 0) out[line.substring(0, idx).trim().uppercase()] = line.substring(idx + 1).trim()
        }
        return out
    }
}
