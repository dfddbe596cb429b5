/*
 * Values identifying this device in SSDP, max age defaulting to 1800 seconds.
 */
package io.torsara.domain.ssdp

data class SsdpIdentity(
    val uuid: String,
    val location: String,
    val serverToken: String,
    val maxAgeSeconds: Int = 1800,
)
