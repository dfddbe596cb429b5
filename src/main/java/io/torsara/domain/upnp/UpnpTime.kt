package io.torsara.domain.upnp

import java.util.Locale

/**
 * UPnP time-string conversion. UPnP/DLNA uses `H:MM:SS[.fraction]` (hours not zero-padded, fraction optional).
 */
object UpnpTime {
    /**
     * Hours take any number of digits. Minutes and seconds take one or two but are not
     * range-checked, so "0:99:99" matches.
     */
    private val pattern = Regex("""^(\d+):(\d{1,2}):(\d{1,2})(\.\d+)?$""")

    /** Milliseconds → UPnP `H:MM:SS` (negative values clamp to zero). */
    fun renderMsToHms(ms: Long): String {
        // Integer division drops sub-second parts: 3,723,999 ms renders as "1:02:03".
        val totalSeconds = ms.coerceAtLeast(0) / 1000
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return "%d:%02d:%02d".format(Locale.US, h, m, s)
    }

    /** UPnP `H:MM:SS[.fraction]` → milliseconds. Returns null for input that isn't a valid UPnP time. */
    fun parseHmsToMs(text: String?): Long? {
        val m = pattern.matchEntire(text?.trim() ?: return null) ?: return null
        val h = m.groupValues[1].toLong()
        val min = m.groupValues[2].toLong()
        val sec = m.groupValues[3].toLong()
        // The group keeps its leading dot, so ".25" parses as 0.25. "1:02:03.25" gives 3,723,250
        // ms.
        val frac = m.groupValues[4].ifEmpty { null }?.toDouble() ?: 0.0
        return h * 3_600_000 + min * 60_000 + sec * 1000 + (frac * 1000).toLong()
    }
}
