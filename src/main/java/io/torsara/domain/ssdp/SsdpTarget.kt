package io.torsara.domain.ssdp

/**
 * One advertised SSDP notification type: the root device, the MediaRenderer
 * device type and its three services. The bare device UUID is advertised
 * separately.
 */
enum class SsdpTarget(val nt: String) {
    /**
     * Declaration order sets the order of the non-root messages in search replies and NOTIFY
     * batches.
     */
    ROOT("upnp:rootdevice"),
    DEVICE("urn:schemas-upnp-org:device:MediaRenderer:1"),
    AVT("urn:schemas-upnp-org:service:AVTransport:1"),
    RCS("urn:schemas-upnp-org:service:RenderingControl:1"),
    CM("urn:schemas-upnp-org:service:ConnectionManager:1");

    /** USN header value for this target: `<uuid>::<nt>`. */
    val usn: (String) -> String = { uuid -> "$uuid::$nt" }
}
