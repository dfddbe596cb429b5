package io.torsara.domain.upnp

/** The UPnP services this renderer advertises, with the control path segment each one uses. */
enum class UpnpService(val serviceType: String, val pathSegment: String) {
    /**
     * fromUrn returns the first exact match, so a duplicate serviceType would hide any later
     * entry.
     */
    AVT("urn:schemas-upnp-org:service:AVTransport:1", "avt"),
    RCS("urn:schemas-upnp-org:service:RenderingControl:1", "rcs"),
    CM("urn:schemas-upnp-org:service:ConnectionManager:1", "cmn"),
    ;

    companion object {
        /** Resolve a service from its `serviceType` URN; null when none matches. */
        fun fromUrn(urn: String?): UpnpService? = entries.firstOrNull { it.serviceType == urn }
    }
}
