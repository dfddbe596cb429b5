package io.torsara.domain.upnp

/**
 * Infers a streaming MIME type from a URI.
 */
object MimeInference {

    const val HLS = "application/vnd.apple.mpegurl"
    const val DASH = "application/dash+xml"

    /** Guess from a URI alone. */
    fun guessMimeType(uri: String?): String? {
        if (uri == null) return null
        return when {
            uri.contains(".m3u8", ignoreCase = true) -> HLS
            uri.contains(".mpd", ignoreCase = true) -> DASH
            else -> null
        }
    }
}
