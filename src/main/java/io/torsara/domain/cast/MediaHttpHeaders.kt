package io.torsara.domain.cast

import java.util.Collections

object MediaHttpHeaders {
    const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 9; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    fun forUri(uri: String?): Map<String, String> {
        if (uri == null) return emptyMap()
        if (!uri.startsWith("http://", ignoreCase = true) &&
            !uri.startsWith("https://", ignoreCase = true)
        ) {
            return emptyMap()
        }
        // The map is read-only, and its insertion order is kept.
        return Collections.unmodifiableMap(
            linkedMapOf(
                "User-Agent" to USER_AGENT,
                "Accept" to "*/*"
            )
        )
    }
}
