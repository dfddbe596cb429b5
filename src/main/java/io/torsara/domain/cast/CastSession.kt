/*
 * Drives one cast receiver's transport state machine: commands such as setUri, play, pause and
 * stop take the session lock, call the PlayerPort, update the published fields, and then notify
 * state listeners after the lock is released. Player callbacks carry the media generation that
 * setUri increments, so events from media that has since been replaced are dropped. For live
 * streams, position comes from a wall-clock elapsed timer driven by clockMs; otherwise it comes
 * from the port. Volume, mute and speed changes go to single optional sinks, and volume and mute
 * changes also go to audio listeners.
 */
package io.torsara.domain.cast

import io.torsara.domain.upnp.DidlParser
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * clockMs can be injected and is read only by the live elapsed timer, so tests can control that
 * timer directly.
 */
class CastSession(
    private val port: PlayerPort,
    private val clockMs: () -> Long = { System.currentTimeMillis() }
) {
    // Gets the new transport state after each change that notifies, on the calling thread and
    // without the session lock held.
    interface Listener {
        fun onStateChanged(state: TransportState)
    }

    fun interface AudioListener {
        fun onAudioChanged(volume: Int, muted: Boolean)
    }

    private val lock = Any()
    // CopyOnWriteArrayList lets notification loops iterate without the lock while other threads
    // add or remove listeners, because each loop walks a snapshot.
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val audioListeners = CopyOnWriteArrayList<AudioListener>()

    @Volatile
    var state: TransportState = TransportState.NO_MEDIA_PRESENT
        private set

    @Volatile
    var currentUri: String? = null
        private set

    @Volatile
    var currentTitle: String? = null
        private set

    @Volatile
    var currentMetaData: String? = null
        private set

    @Volatile
    var currentSenderHost: String? = null
        private set

    @Volatile
    var volume: Int = 100
        private set

    @Volatile
    var muted: Boolean = false
        private set

    @Volatile
    var playbackSpeed: Float = 1.0f
        private set

    @Volatile
    var lastError: String? = null
        private set

    // Guarded by lock and increased only by setUri; the player callbacks compare against it to
    // ignore events from earlier media.
    private var generation: Long = 0
    // Live elapsed time is this total plus the time since elapsedRunningSinceMs; the latter is
    // null while the timer is not running.
    private var elapsedAccumulatedMs: Long = 0L
    private var elapsedRunningSinceMs: Long? = null

    @Volatile
    private var volumeSink: VolumeSink? = null

    @Volatile
    private var muteSink: MuteSink? = null

    @Volatile
    private var speedSink: SpeedSink? = null

    // Callers capture this after setUri and pass it back to onPlayerPrepared, onPlayerEnded or
    // onPlayerError.
    fun mediaGeneration(): Long = synchronized(lock) { generation }

    fun isLive(): Boolean = port.isLive()

    fun addListener(l: Listener) {
        listeners.add(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    fun addAudioListener(l: AudioListener) {
        audioListeners.add(l)
    }

    fun removeAudioListener(l: AudioListener) {
        audioListeners.remove(l)
    }

    fun setUri(uri: String?, metaData: String?, senderHost: String? = null) {
        val next = synchronized(lock) {
            if (state != TransportState.NO_MEDIA_PRESENT && state != TransportState.STOPPED) {
                port.stop()
            }
            generation++
            val normalizedSenderHost = LoopbackUriRewriter.normalizeSenderHost(senderHost)
            // rewrite returns an empty string for a blank URI, and that becomes null here, which
            // also clears the sender host and metadata below.
            currentUri = LoopbackUriRewriter.rewrite(uri, normalizedSenderHost)?.ifEmpty { null }
            currentSenderHost = if (currentUri == null) null else normalizedSenderHost
            currentMetaData = if (currentUri == null) null else metaData
            currentTitle = currentMetaData?.let { DidlParser.extractTitle(it) }
            lastError = null
            // This also pushes 1.0 to the port on every setUri, even when no media is loaded.
            resetPlaybackSpeedLocked()
            resetElapsedLocked()
            state = TransportState.NO_MEDIA_PRESENT
            state
        }
        notifyListeners(next)
    }

    // From PAUSED_PLAYBACK it resumes without preparing again; from the other idle states it
    // prepares currentUri. It returns without notifying when media is already playing or
    // transitioning, or when no URI is set.
    fun play() {
        val next = synchronized(lock) {
            when (state) {
                TransportState.PAUSED_PLAYBACK -> {
                    port.play()
                    markElapsedRunningLocked()
                    state = TransportState.PLAYING
                    state
                }
                // A return inside the inline synchronized block exits play() itself, so no
                // listener is notified.
                TransportState.PLAYING, TransportState.TRANSITIONING -> return
                else -> {
                    val uri = currentUri ?: return
                    lastError = null
                    port.prepareAndPlay(uri)
                    // The timer is reset before it is started, so live elapsed time counts from
                    // this prepare.
                    resetElapsedLocked()
                    markElapsedRunningLocked()
                    state = TransportState.TRANSITIONING
                    state
                }
            }
        }
        notifyListeners(next)
    }

    // PAUSED_PLAYBACK is accepted too, so a repeated pause calls port.pause again and notifies
    // again; the timer ignores the second pause because it is already stopped.
    fun pause() {
        val next = synchronized(lock) {
            when (state) {
                TransportState.PLAYING, TransportState.PAUSED_PLAYBACK -> {
                    port.pause()
                    markElapsedPausedLocked()
                    state = TransportState.PAUSED_PLAYBACK
                    state
                }
                else -> return
            }
        }
        notifyListeners(next)
    }

    // Uses the same branches and results as play().
    fun resume() {
        val next = synchronized(lock) {
            when (state) {
                TransportState.PAUSED_PLAYBACK -> {
                    port.play()
                    markElapsedRunningLocked()
                    state = TransportState.PLAYING
                    state
                }
                TransportState.PLAYING, TransportState.TRANSITIONING -> return
                else -> {
                    val uri = currentUri ?: return
                    lastError = null
                    port.prepareAndPlay(uri)
                    resetElapsedLocked()
                    markElapsedRunningLocked()
                    state = TransportState.TRANSITIONING
                    state
                }
            }
        }
        notifyListeners(next)
    }

    // Runs in any state, so listeners hear STOPPED even when the session was already stopped.
    fun stop() {
        val next = synchronized(lock) {
            port.stop()
            resetElapsedLocked()
            state = TransportState.STOPPED
            state
        }
        notifyListeners(next)
    }

    // Sends no notification and is ignored for live streams and when no media is active.
    fun seekTo(ms: Long) {
        synchronized(lock) {
            if (isLive()) return
            when (state) {
                TransportState.PLAYING, TransportState.PAUSED_PLAYBACK, TransportState.TRANSITIONING -> {
                    port.seekTo(ms)
                }
                else -> Unit
            }
        }
    }

    /** Advances to the next speed step; returns null when speed cannot be changed. */
    fun cyclePlaybackSpeed(): Float? {
        val nextSpeed = synchronized(lock) {
            // The early return skips both the port call and the speed sink.
            if (!canAdjustSpeedLocked()) return null
            val speed = PlaybackSpeedPolicy.nextSpeed(playbackSpeed)
            playbackSpeed = speed
            port.setPlaybackSpeed(speed)
            speed
        }
        // The sink is called outside the lock and read once, so a sink replaced concurrently is
        // either called or not, but never half-set.
        speedSink?.onSpeedChanged(nextSpeed)
        return nextSpeed
    }

    /** Applies [speed] only if it matches one of the known speed steps. */
    fun setPlaybackSpeed(speed: Float): Boolean {
        val matched = synchronized(lock) {
            if (!canAdjustSpeedLocked()) return false
            // The stored value is the matching step rather than the caller's float, so any input
            // within 0.001 of a step is snapped to that exact step.
            val step = PlaybackSpeedPolicy.STEPS.firstOrNull { abs(it - speed) < 0.001f } ?: return false
            playbackSpeed = step
            port.setPlaybackSpeed(step)
            step
        }
        speedSink?.onSpeedChanged(matched)
        return true
    }

    private fun canAdjustSpeedLocked(): Boolean {
        if (isLive()) return false
        return when (state) {
            TransportState.PLAYING, TransportState.PAUSED_PLAYBACK, TransportState.TRANSITIONING -> true
            else -> false
        }
    }

    private fun resetPlaybackSpeedLocked() {
        playbackSpeed = 1.0f
        port.setPlaybackSpeed(1.0f)
    }

    // A null expectedGeneration skips the staleness check. Live streams are forced back to 1.0
    // speed, and only a TRANSITIONING session moves to PLAYING and notifies.
    fun onPlayerPrepared(expectedGeneration: Long? = null) {
        val next = synchronized(lock) {
            if (expectedGeneration != null && expectedGeneration != generation) return
            lastError = null
            if (isLive() && playbackSpeed != 1.0f) {
                resetPlaybackSpeedLocked()
            }
            if (state == TransportState.TRANSITIONING) {
                state = TransportState.PLAYING
                state
            } else null
        }
        if (next != null) notifyListeners(next)
    }

    // Stale or already idle sessions are ignored; any other state stops the port and becomes
    // STOPPED.
    fun onPlayerEnded(expectedGeneration: Long? = null) {
        val next = synchronized(lock) {
            if (expectedGeneration != null && expectedGeneration != generation) return
            when (state) {
                TransportState.STOPPED, TransportState.NO_MEDIA_PRESENT -> return
                else -> {
                    port.stop()
                    resetElapsedLocked()
                    state = TransportState.STOPPED
                    state
                }
            }
        }
        notifyListeners(next)
    }

    // lastError is set before the state check, so a STOPPED session still records the reason
    // without notifying; a blank reason becomes "PLAYBACK_ERROR". NO_MEDIA_PRESENT does move to
    // STOPPED.
    fun onPlayerError(expectedGeneration: Long? = null, reason: String? = null) {
        val next = synchronized(lock) {
            if (expectedGeneration != null && expectedGeneration != generation) return
            lastError = reason?.takeIf { it.isNotBlank() } ?: "PLAYBACK_ERROR"
            when (state) {
                TransportState.STOPPED -> return
                else -> {
                    port.stop()
                    resetElapsedLocked()
                    state = TransportState.STOPPED
                    state
                }
            }
        }
        notifyListeners(next)
    }

    // Live streams and idle states report 0, and negative port values are clamped to 0.
    fun bufferedPositionMs(): Long {
        return synchronized(lock) {
            when (state) {
                TransportState.PLAYING, TransportState.PAUSED_PLAYBACK, TransportState.TRANSITIONING ->
                    if (isLive()) 0L else port.currentBufferedPositionMs().coerceAtLeast(0L)
                else -> 0L
            }
        }
    }

    // Live streams report wall-clock elapsed time instead of the port position.
    fun positionMs(): Long {
        return synchronized(lock) {
            when (state) {
                TransportState.PLAYING, TransportState.PAUSED_PLAYBACK, TransportState.TRANSITIONING ->
                    if (isLive()) elapsedMsLocked() else port.currentPositionMs().coerceAtLeast(0L)
                else -> 0L
            }
        }
    }

    fun durationMs(): Long {
        return synchronized(lock) {
            when (state) {
                TransportState.PLAYING, TransportState.PAUSED_PLAYBACK, TransportState.TRANSITIONING ->
                    if (isLive()) 0L else port.currentDurationMs().coerceAtLeast(0L)
                else -> 0L
            }
        }
    }

    // With 5000 ms accumulated, a start at 10000 and clockMs at 12500, this returns 7500; a clock
    // that steps backwards adds 0.
    private fun elapsedMsLocked(): Long {
        val base = elapsedAccumulatedMs
        val since = elapsedRunningSinceMs ?: return base
        return base + (clockMs() - since).coerceAtLeast(0L)
    }

    // Keeps an existing start time, so calling it while the timer is already running does not
    // restart the count.
    private fun markElapsedRunningLocked() {
        if (elapsedRunningSinceMs == null) {
            elapsedRunningSinceMs = clockMs()
        }
    }

    // Folds the running span into the total: a start at 10000 and a pause at 13000 add 3000.
    private fun markElapsedPausedLocked() {
        val since = elapsedRunningSinceMs
        if (since != null) {
            elapsedAccumulatedMs += (clockMs() - since).coerceAtLeast(0L)
        }
        elapsedRunningSinceMs = null
    }

    // The lock covers only the field writes; the sink and the audio listeners run outside it and
    // get the clamped value together with the current mute flag.
    fun setVolume(percent: Int) {
        val clamped = VolumeMath.clampPercent(percent)
        val mute: Boolean
        synchronized(lock) {
            volume = clamped
            mute = muted
        }
        volumeSink?.onVolumeChanged(clamped)
        for (listener in audioListeners) listener.onAudioChanged(clamped, mute)
    }

    // Listeners get the volume that was read under the same lock as the mute write.
    fun setMute(mute: Boolean) {
        val vol: Int
        synchronized(lock) {
            muted = mute
            vol = volume
        }
        muteSink?.onMuteChanged(mute)
        for (listener in audioListeners) listener.onAudioChanged(vol, mute)
    }

    // Each setter replaces the previous sink; there is no way to remove one.
    fun setVolumeSink(sink: VolumeSink) {
        volumeSink = sink
    }

    fun setMuteSink(sink: MuteSink) {
        muteSink = sink
    }

    fun setSpeedSink(sink: SpeedSink) {
        speedSink = sink
    }

    private fun notifyListeners(next: TransportState) {
        for (listener in listeners) listener.onStateChanged(next)
    }

    private fun resetElapsedLocked() {
        elapsedAccumulatedMs = 0L
        elapsedRunningSinceMs = null
    }
}
