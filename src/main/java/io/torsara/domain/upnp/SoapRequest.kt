/*
 * Holds one routed control call: target service, action name and its arguments by name.
 */
package io.torsara.domain.upnp

data class SoapRequest(val service: UpnpService, val action: String, val args: Map<String, String>)
