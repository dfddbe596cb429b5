package io.torsara.domain.ssdp

/**
 * Pure LAN endpoint validation/formatting for SSDP presence. Prevents generating
 * usable-looking ip:port or description URLs from synthetic addresses.
 */
object LanEndpointPolicy {
    fun isUsableLanIp(ip: String?): Boolean {
        val host = ip?.trim().orEmpty()
        if (host.isEmpty()) return false
        if (host == "0.0.0.0") return false
        return !host.startsWith("127.")
    }

    fun formatEndpoint(ip: String?, port: Int): String =
        if (isUsableLanIp(ip) && port > 0) "${ip!!.trim()}:$port" else ""

    fun locationUrl(ip: String?, port: Int): String? {
        val endpoint = formatEndpoint(ip, port)
        return if (endpoint.isEmpty()) null else "http://$endpoint/desc.xml"
    }
}
