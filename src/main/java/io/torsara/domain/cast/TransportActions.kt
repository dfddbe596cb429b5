/*
 * Builds the comma-separated action list allowed in each transport state.
 */
package io.torsara.domain.cast

/**
 * Pure transport → UPnP AvTransport CurrentTransportActions mapping.
 */
object TransportActions {
    fun forState(state: TransportState, hasMedia: Boolean, isLive: Boolean = false): String =
        when (state) {
            // Live streams drop Seek wherever it would otherwise be offered.
            TransportState.PLAYING -> if (isLive) "Pause,Stop" else "Pause,Stop,Seek"
            TransportState.PAUSED_PLAYBACK -> if (isLive) "Play,Stop" else "Play,Stop,Seek"
            TransportState.TRANSITIONING -> "Stop"
            // STOPPED without media yields an empty list, like NO_MEDIA_PRESENT.
            TransportState.STOPPED ->
                if (!hasMedia) "" else if (isLive) "Play" else "Play,Seek"
            TransportState.NO_MEDIA_PRESENT -> ""
        }
}
