/*
 * Parse result: a discovery search with headers and sender, or an ignore reason.
 */
package io.torsara.domain.ssdp

import java.net.InetAddress

sealed interface SsdpInbound {
    data class MSearch(
        val st: String,
        val mxSeconds: Int?,
        val man: String?,
        val from: InetAddress,
        val fromPort: Int = 0,
    ) : SsdpInbound
    data class Ignored(val reason: String) : SsdpInbound
}
