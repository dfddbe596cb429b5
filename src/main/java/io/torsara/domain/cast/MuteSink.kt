package io.torsara.domain.cast

/** Receives mute state changes. */
fun interface MuteSink {
    /**
     * Called after every setMute, even when the value is unchanged, outside the session lock.
     */
    fun onMuteChanged(muted: Boolean)
}
