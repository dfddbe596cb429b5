/*
 * Produces GENA NOTIFY bodies for AVTransport and RenderingControl. Each builder writes an
 * instance-0 Event element in its service's namespace. Then propertyset escapes that whole element
 * as text inside LastChange, so values escaped inside the event end up escaped twice. No state is
 * kept between calls.
 */
package io.torsara.domain.upnp

import io.torsara.domain.cast.TransportActions
import io.torsara.domain.cast.TransportState

/** Builds the GENA NOTIFY body for UPnP eventing (LastChange wrapped in a propertyset). */
object LastChangeEvent {

    private const val PROPSET_NS = "urn:schemas-upnp-org:event-1-0"
    private const val AVT_NS = "urn:schemas-upnp-org:metadata-1-0/AVT/"
    private const val RCS_NS = "urn:schemas-upnp-org:metadata-1-0/RCS/"

    @JvmOverloads
    fun avTransport(
        transportState: String,
        currentUri: String?,
        currentTrackDuration: String,
        currentTrackMetaData: String? = null,
        isLive: Boolean = false,
        playbackSpeed: String = "1",
    ): String {
        // A string that matches no entry name exactly, case included, leaves actions null.
        // CurrentTransportActions is then sent empty while TransportState still carries the raw
        // string.
        val state = TransportState.entries.firstOrNull { it.name == transportState }
        val actions = if (state != null) TransportActions.forState(state, currentUri != null, isLive) else null
        val inner = buildString {
            append("""<Event xmlns="$AVT_NS"><InstanceID val="0">""")
            append("""<TransportState val="$transportState"/>""")
            append("""<TransportStatus val="OK"/>""")
            append("""<TransportPlaySpeed val="${XmlUtil.escape(playbackSpeed)}"/>""")
            append("""<CurrentTrackURI val="${XmlUtil.escape(currentUri ?: "")}"/>""")
            // The same duration string fills both CurrentTrackDuration and CurrentMediaDuration.
            append("""<CurrentTrackDuration val="$currentTrackDuration"/>""")
            append("""<CurrentMediaDuration val="$currentTrackDuration"/>""")
            // Metadata is left out entirely when null, while a null URI is still sent as an empty
            // value.
            if (currentTrackMetaData != null) {
                append("""<CurrentTrackMetaData val="${XmlUtil.escape(currentTrackMetaData)}"/>""")
            }
            append("""<CurrentTransportActions val="${XmlUtil.escape(actions ?: "")}"/>""")
            append("</InstanceID></Event>")
        }
        return propertyset(inner)
    }

    fun renderingControl(volume: Int, mute: Boolean): String {
        val inner =
            """<Event xmlns="$RCS_NS"><InstanceID val="0"><Volume channel="Master" val="$volume"/><Mute channel="Master" val="${if (mute) 1 else 0}"/></InstanceID></Event>"""
        return propertyset(inner)
    }

    private fun propertyset(innerEvent: String): String =
        """<?xml version="1.0" encoding="utf-8"?>""" +
            "\r\n" +
            """<e:propertyset xmlns:e="$PROPSET_NS"><e:property><LastChange>""" +
            XmlUtil.escape(innerEvent) +
            "</LastChange></e:property></e:propertyset>"
}
