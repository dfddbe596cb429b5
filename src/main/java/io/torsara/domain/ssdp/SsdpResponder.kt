package io.torsara.domain.ssdp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

/**
 * Pure, Android-free builder for every SSDP datagram the renderer emits, from an
 * identity, a clock and the current device description URL. It only turns
 * events into wire bytes; no network I/O happens here.
 */
class SsdpResponder(
    private val identity: SsdpIdentity,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val locationProvider: () -> String? = { identity.location },
) {
    /** Current device-description URL, or null when no usable address exists. */
    private fun activeLocation(): String? =
        locationProvider()?.trim()?.takeIf { it.isNotEmpty() && !it.contains("://0.0.0.0") }

    // -- M-SEARCH handling ---------------------------------------------------

    /**
     * Responses to one M-SEARCH, in match order. An `ssdp:all` search gets one
     * response for each advertised NT (root, uuid, device, services); a specific
     * `upnp:rootdevice` gets root only; `uuid:X` gets the uuid response only; a
     * matching device-type or service-type gets that one such response.
     * Anything else gets none.
     */
    fun responsesFor(search: SsdpInbound.MSearch): List<ByteArray> {
        // Without a usable address nothing is sent, so a search never gets a LOCATION such as
        // 0.0.0.0.
        val location = activeLocation() ?: return emptyList()
        val st = search.st.trim()
        return when {
            // This is checked first, so a uuid ST never reaches the ssdp:all or type branches.
            st.startsWith("uuid:", ignoreCase = true) ->
                // Addressed to one device instance: answer only ours, if it is ours.
                if (st.equals(identity.uuid, ignoreCase = true)) {
                    listOf(renderUuidResponse(location))
                } else {
                    emptyList()
                }

            // Sends root, then bare uuid, then the other targets in enum order, which is the same
            // order as aliveMessages().
            st.equals("ssdp:all", ignoreCase = true) ->
                buildList {
                    add(renderResponse(SsdpTarget.ROOT, location))
                    add(renderUuidResponse(location))
                    SsdpTarget.entries
                        .filter { it != SsdpTarget.ROOT }
                        .forEach { add(renderResponse(it, location)) }
                }

            else ->
                SsdpTarget.entries
                    .filter { it.nt.equals(st, ignoreCase = true) }
                    .map { renderResponse(it, location) }
        }
    }

    // -- NOTIFY announcements ------------------------------------------------

    /** NOTIFY ssdp:alive for each advertised target, valid for the identity's max-age. */
    fun aliveMessages(): List<ByteArray> {
        // An alive message must carry LOCATION, so none is sent without an address.
        val location = activeLocation() ?: return emptyList()
        return buildList {
            add(renderAlive(SsdpTarget.ROOT.nt, SsdpTarget.ROOT.usn(identity.uuid), location))
            add(renderAlive(identity.uuid, identity.uuid, location))
            SsdpTarget.entries
                .filter { it != SsdpTarget.ROOT }
                .forEach { add(renderAlive(it.nt, it.usn(identity.uuid), location)) }
        }
    }

    /** NOTIFY ssdp:byebye for each advertised target. */
    fun byebyeMessages(): List<ByteArray> =
        buildList {
            // Byebye carries no LOCATION, so it is still produced after the address is lost.
            add(renderByebye(SsdpTarget.ROOT.nt, SsdpTarget.ROOT.usn(identity.uuid)))
            add(renderByebye(identity.uuid, identity.uuid))
            SsdpTarget.entries
                .filter { it != SsdpTarget.ROOT }
                .forEach { add(renderByebye(it.nt, it.usn(identity.uuid))) }
        }

    // -- MX jitter and scheduling --------------------------------------------

    /**
     * Random delay before replying, within `[0, min(MX, MAX_MX_SECONDS)]`
     * seconds of the search's `MX` value.
     */
    fun responseDelayMs(mxSeconds: Int?, random: Random = Random.Default): Long {
        // A missing MX is treated as the cap, and negative values clamp to 0. For example, MX=3
        // caps to 1, and nextInt(1001) gives 0..1000 ms.
        val capped = (mxSeconds ?: MAX_MX_SECONDS).coerceIn(0, MAX_MX_SECONDS)
        // The +1 makes the upper bound inclusive, so the full MX second can be reached.
        return if (capped == 0) 0L else random.nextInt(capped * 1000 + 1).toLong()
    }

    // -- Rendering -----------------------------------------------------------

    private fun renderUuidResponse(location: String): ByteArray =
        renderResponse(SsdpTarget.ROOT, location, stOverride = identity.uuid, usnOverride = identity.uuid)

    // The overrides let the bare-uuid response reuse this layout with ST and USN both set to the
    // uuid.
    private fun renderResponse(
        target: SsdpTarget,
        location: String,
        stOverride: String? = null,
        usnOverride: String? = null,
    ): ByteArray =
        buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("CACHE-CONTROL: max-age=${identity.maxAgeSeconds}\r\n")
            append("DATE: ${rfc1123()}\r\n")
            // EXT is sent with an empty value.
            append("EXT:\r\n")
            append("LOCATION: $location\r\n")
            append("SERVER: ${identity.serverToken}\r\n")
            append("ST: ${stOverride ?: target.nt}\r\n")
            append("USN: ${usnOverride ?: target.usn(identity.uuid)}\r\n")
            // The empty line ends the header block; receivers need it to see a complete message.
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)

    private fun renderAlive(nt: String, usn: String, location: String): ByteArray =
        buildString {
            append("NOTIFY * HTTP/1.1\r\n")
            append("HOST: $SSDP_HOST\r\n")
            append("CACHE-CONTROL: max-age=${identity.maxAgeSeconds}\r\n")
            append("LOCATION: $location\r\n")
            append("NT: $nt\r\n")
            append("NTS: ssdp:alive\r\n")
            append("SERVER: ${identity.serverToken}\r\n")
            append("USN: $usn\r\n")
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)

    private fun renderByebye(nt: String, usn: String): ByteArray =
        buildString {
            append("NOTIFY * HTTP/1.1\r\n")
            append("HOST: $SSDP_HOST\r\n")
            append("NT: $nt\r\n")
            append("NTS: ssdp:byebye\r\n")
            append("USN: $usn\r\n")
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)

    /** `DATE:` header value in RFC 1123 form. */
    private fun rfc1123(): String =
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .format(Date(clockMs()))

    companion object {
        // SSDP multicast group and port, used as the NOTIFY HOST value.
        const val SSDP_HOST = "239.255.255.250:1900"
        const val SSDP_PORT = 1900

        /** Upper bound on the MX value honored when scheduling responses. */
        const val MAX_MX_SECONDS = 1
    }
}
