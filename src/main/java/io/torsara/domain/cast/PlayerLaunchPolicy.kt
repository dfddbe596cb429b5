package io.torsara.domain.cast

/**
 * Decides whether the player should be surfaced for a given UPnP transport state.
 *
 * Policy:
 *  - Surface the player when transport is TRANSITIONING or PLAYING.
 *  - Never surface when the player is already visible (playerVisible).
 *  - Do not surface for NO_MEDIA_PRESENT / PAUSED_PLAYBACK / STOPPED.
 */
object PlayerLaunchPolicy {

    /**
     * Adds a one-argument overload for Java callers, with playerVisible false.
     */
    @JvmOverloads
    fun shouldSurfacePlayer(state: TransportState, playerVisible: Boolean = false): Boolean {
        if (playerVisible) return false
        // Exhaustive over the enum with no else branch, so a new state won't compile until
        // classified here.
        return when (state) {
            TransportState.PLAYING,
            TransportState.TRANSITIONING,
            -> true
            TransportState.NO_MEDIA_PRESENT,
            TransportState.PAUSED_PLAYBACK,
            TransportState.STOPPED,
            -> false
        }
    }
}
