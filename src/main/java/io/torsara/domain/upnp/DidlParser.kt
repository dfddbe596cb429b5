package io.torsara.domain.upnp

import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Extracts the `dc:title` value from a DIDL-Lite metadata string.
 */
object DidlParser {

    fun extractTitle(metadata: String?): String? {
        if (metadata.isNullOrBlank()) return null
        return try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(StringReader(metadata))
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                if (isDcTitle(parser)) {
                    val text = parser.nextText().trim()
                    if (text.isNotEmpty()) return text
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    // Match by local name (or a "prefix:title" name), accepting either an absent
    // namespace or the DC namespace.
    private fun isDcTitle(parser: XmlPullParser): Boolean {
        val name = parser.name ?: return false
        val ns = parser.namespace.orEmpty()
        val isTitle = name == "title" || name.endsWith(":title")
        return isTitle && (ns.isEmpty() || ns.startsWith("http://purl.org/dc/"))
    }
}
