package io.torsara.domain.cast

/**
 * Control boundary to a native player. Sink methods mutate the player;
 * the time getters expose its current state.
 */
interface PlayerPort {
    fun prepareAndPlay(uri: String)

    fun play()

    fun pause()

    fun stop()

    /**
     * Milliseconds, the same unit as the position and duration getters.
     */
    fun seekTo(ms: Long)

    /** UPnP speed 1.0 == normal; ignored by default. */
    fun setPlaybackSpeed(speed: Float) {}

    fun currentPositionMs(): Long

    fun currentDurationMs(): Long

    /** End of the buffered range ahead of [currentPositionMs] (ms); 0 by default. */
    fun currentBufferedPositionMs(): Long = 0L

    /** True for live streams; false by default. */
    fun isLive(): Boolean = false
}
