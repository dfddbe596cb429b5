package io.torsara.app

import io.torsara.domain.cast.CastSession

/**
 * Process-wide holder for the current [ExoPlayerPort], [CastSession],
 * endpoint and player-view visibility.
 */
object CastBus {
    @Volatile var port: ExoPlayerPort? = null
    @Volatile var session: CastSession? = null
    /**
     * Each field is read and written separately, so two reads may come from different updates.
     */
    @Volatile var endpoint: String = ""
    /** Whether the player view is showing. */
    @Volatile var playerVisible: Boolean = false
}
