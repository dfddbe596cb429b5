/*
 * Holds the identifying fields and base URL of a renderer device.
 */
package io.torsara.domain.upnp

data class RendererDescription(
    val friendlyName: String,
    val uuid: String,
    val manufacturer: String,
    val modelName: String,
    val baseUrl: String,
)
