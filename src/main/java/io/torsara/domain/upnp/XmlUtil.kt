package io.torsara.domain.upnp

/** Minimal XML escaping for the values we embed in SOAP/DIDL-Lite responses. */
object XmlUtil {
    fun escape(text: String?): String {
        // Null renders as an empty string, so missing values become empty elements.
        if (text == null) return ""
        val sb = StringBuilder(text.length)
        for (c in text) {
            // All five predefined entities are escaped, so output fits element text and either
            // quote style of attribute.
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
