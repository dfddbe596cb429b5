package io.torsara.app

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Selects the LAN interface and IPv4 address the receiver uses.
 */
internal object Net {

    /** The receiver's LAN IPv4 address, or null if none is available. */
    fun lanIpv4(): String? = lanInterfaceAndIpv4()?.second

    /**
     * The LAN interface paired with its site-local IPv4 address. Up, non-loopback
     * interfaces with such an address are candidates; the best-ranked one wins
     * (see [interfaceRank]). Null when there is none or enumeration fails.
     */
    fun lanInterfaceAndIpv4(): Pair<NetworkInterface, String>? = runCatching {
        NetworkInterface.getNetworkInterfaces()?.asSequence()
            ?.filter { it.isUp && !it.isLoopback }
            ?.mapNotNull { ni ->
                ni.inetAddresses.asSequence().filterIsInstance<Inet4Address>()
                    .firstOrNull { it.isSiteLocalAddress }?.hostAddress?.let { ni to it }
            }
            ?.toList().orEmpty()
            .minByOrNull { interfaceRank(it.first) }
    }.getOrNull()

    /**
     * Lower is better: 0 for multicast-capable eth/wlan, 1 for other multicast-capable
     * interfaces, 2 for non-virtual ones without multicast, 3 for point-to-point / virtual tunnels.
     */
    private fun interfaceRank(nif: NetworkInterface): Int {
        // Prefixes match case-insensitively, so "WLAN0" ranks like "wlan0".
        val name = nif.name.orEmpty().lowercase()
        val virtual = nif.isPointToPoint || nif.isVirtual ||
            listOf("tun", "tap", "ppp", "p2p", "rmnet", "dummy").any { name.startsWith(it) }
        // A failing multicast query counts as no multicast.
        val multicast = runCatching { nif.supportsMulticast() }.getOrDefault(false)
        return when {
            // Virtual interfaces rank 3 even when they support multicast; non-virtual ones without
            // multicast rank 2.
            virtual || !multicast -> if (!virtual) 2 else 3
            name.startsWith("eth") || name.startsWith("wlan") -> 0
            else -> 1
        }
    }
}
