/*
 * The five transport states the cast policies switch over exhaustively.
 */
package io.torsara.domain.cast

enum class TransportState {
    NO_MEDIA_PRESENT,
    TRANSITIONING,
    PLAYING,
    PAUSED_PLAYBACK,
    STOPPED,
}
