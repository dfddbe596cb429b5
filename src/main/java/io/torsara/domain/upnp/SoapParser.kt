package io.torsara.domain.upnp

import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parses a SOAP/1.1 control POST into a [SoapRequest]. The SOAPAction header decides the service/action
 * when it can be routed; otherwise the first element inside the body's Body names the action. Arguments
 * always come from the body. Returns null when neither source identifies the action. Never throws.
 */
object SoapParser {

    /**
     * The header route takes precedence, but arguments still come only from the body.
     */
    fun parse(soapActionHeader: String?, body: String): SoapRequest? = try {
        val route = soapActionHeader?.let { routeFromHeader(it) }
        val parsed = parseBody(body)
        when {
            // A routed header with an unparseable or blank body yields an empty argument map, not
            // null.
            route != null -> SoapRequest(route.first, route.second, parsed?.args.orEmpty())
            parsed != null && parsed.service != null && parsed.action != null ->
                SoapRequest(parsed.service, parsed.action, parsed.args)
            else -> null
        }
    } catch (e: Exception) {
        // Malformed XML or parser setup failures end here, which keeps the never-throws contract.
        null
    }

    /** Service + action from the official SOAPAction header, or null if unrouteable. */
    private fun routeFromHeader(header: String): Pair<UpnpService, String>? {
        // Surrounding whitespace is trimmed before quotes, so a quoted value padded with spaces
        // still routes.
        val cleaned = header.trim().trim('"')
        // The last '#' splits URN from action, e.g. "urn:...:AVTransport:1#Play" gives the URN and
        // "Play".
        val hash = cleaned.lastIndexOf('#')
        // -1 means no '#'; 0 would leave an empty URN.
        if (hash <= 0) return null
        val service = UpnpService.fromUrn(cleaned.substring(0, hash)) ?: return null
        val action = cleaned.substring(hash + 1).trim()
        if (action.isEmpty()) return null
        return service to action
    }

    private data class ParsedBody(val service: UpnpService?, val action: String?, val args: Map<String, String>)

    /**
     * One streaming pass over the SOAP body: the first element inside Body names the action (service from
     * its namespace), then each direct child of it is an argument, keyed by its local name. Returns null
     * for a blank body or when no action element is found.
     */
    private fun parseBody(body: String): ParsedBody? {
        if (body.isBlank()) return null
        val parser = newParser(body)
        val args = LinkedHashMap<String, String>()
        var inBody = false
        var actionDepth = -1
        var actionName: String? = null
        var actionService: UpnpService? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val type = parser.eventType
            // Events without a name (text, whitespace) are skipped here.
            val local = parser.name ?: continue
            when {
                type == XmlPullParser.START_TAG && local == "Body" -> inBody = true
                // Nothing after the Body's end tag is read.
                type == XmlPullParser.END_TAG && local == "Body" -> break
                inBody && type == XmlPullParser.START_TAG && actionName == null -> {
                    actionName = local.substringAfterLast(':')
                    // An unknown namespace leaves the service null, so parse rejects the request
                    // unless the header routed it.
                    actionService = UpnpService.fromUrn(parser.namespace)
                    actionDepth = parser.depth
                }
                // Only direct children of the action become arguments; a repeated name keeps its
                // last value.
                inBody && type == XmlPullParser.START_TAG && actionName != null
                    && parser.depth == actionDepth + 1 -> {
                    // captureArgText leaves the parser on this argument's end tag, so the loop
                    // resumes with the next sibling.
                    args[local.substringAfterLast(':')] = captureArgText(parser)
                }
            }
        }
        return if (actionName == null) null else ParsedBody(actionService, actionName, args)
    }

    /**
     * The content of the argument element the parser is positioned on: its own text as-is, and any nested
     * elements re-serialized as XML (bare names, escaped attribute values and nested text).
     */
    private fun captureArgText(parser: XmlPullParser): String {
        val depth = parser.depth
        val sb = StringBuilder()
        while (true) {
            when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> return sb.toString()
                XmlPullParser.TEXT -> {
                    val text = parser.text
                    // The argument's own text stays as decoded; text in nested elements is
                    // re-escaped so the captured fragment remains well-formed XML.
                    if (parser.depth > depth) sb.append(XmlUtil.escape(text)) else sb.append(text)
                }
                XmlPullParser.START_TAG -> {
                    sb.append('<').append(parser.name)
                    for (i in 0 until parser.attributeCount) {
                        sb.append(' ').append(parser.getAttributeName(i))
                            .append("=\"").append(XmlUtil.escape(parser.getAttributeValue(i))).append('"')
                    }
                    sb.append('>')
                }
                XmlPullParser.END_TAG -> {
                    // The argument's own end tag ends the capture and is not written out.
                    if (parser.depth == depth) return sb.toString()
                    sb.append("</").append(parser.name).append('>')
                }
            }
        }
    }

    private fun newParser(xml: String): XmlPullParser = XmlPullParserFactory.newInstance().newPullParser().apply {
        // Namespace processing supplies parser.namespace for routing and makes parser.name a bare
        // local name.
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        setInput(StringReader(xml))
    }
}
