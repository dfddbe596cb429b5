/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer, which no registry reachable here serves. It is
 * a renderer that draws and decodes nothing, but runs the data path for real: prepare() opens the
 * media source's URI through its DataSource.Factory chain off the main thread; a 2xx answer moves
 * it to STATE_READY, a failure ends in onPlayerError. While playWhenReady and ready, the position
 * runs with SystemClock times the playback speed. Duration and liveness are unknown. Listener
 * calls happen on the main looper.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.MediaSource
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

interface ExoPlayer : Player {
    fun setMediaSource(mediaSource: MediaSource)

    class Builder(private val context: Context) {
        fun setMediaSourceFactory(factory: MediaSource.Factory) = this
        fun build(): ExoPlayer = StandInPlayer()
    }
}

private class StandInPlayer : ExoPlayer {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var source: MediaSource? = null
    private var state = Player.STATE_IDLE
    // A load whose generation is no longer current is dropped when it reports back.
    private var loadGeneration = 0
    private var released = false
    private var speed = 1f
    private var basePositionMs = 0L
    private var sinceMs = SystemClock.elapsedRealtime()

    override var playWhenReady = false
        set(value) = rebase { field = value }

    override val currentPosition: Long
        get() = basePositionMs +
            if (playWhenReady && state == Player.STATE_READY) ((SystemClock.elapsedRealtime() - sinceMs) * speed).toLong() else 0L
    override val duration: Long get() = C.TIME_UNSET
    override val bufferedPosition: Long get() = currentPosition
    override val isCurrentMediaItemLive: Boolean get() = false

    /** Folds the running clock into the base position before [change] alters how it runs. */
    private inline fun rebase(change: () -> Unit) {
        basePositionMs = currentPosition
        sinceMs = SystemClock.elapsedRealtime()
        change()
    }

    private fun moveTo(next: Int) {
        if (state == next) return
        rebase { state = next }
        listeners.forEach { it.onPlaybackStateChanged(next) }
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun setMediaSource(mediaSource: MediaSource) {
        source = mediaSource
        rebase { basePositionMs = 0L }
    }

    override fun prepare() {
        val media = source ?: return
        val generation = ++loadGeneration
        moveTo(Player.STATE_BUFFERING)
        Thread({
            val failure = try {
                val dataSource = media.dataSourceFactory.createDataSource()
                try {
                    dataSource.open(DataSpec(Uri.parse(media.mediaItem.uri.orEmpty())))
                } finally {
                    dataSource.close()
                }
                null
            } catch (e: HttpDataSource.InvalidResponseCodeException) {
                PlaybackException("ERROR_CODE_IO_BAD_HTTP_STATUS", e)
            } catch (e: IOException) {
                PlaybackException("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", e)
            }
            main.post {
                if (released || generation != loadGeneration) return@post
                if (failure == null) {
                    moveTo(Player.STATE_READY)
                } else {
                    moveTo(Player.STATE_IDLE)
                    listeners.forEach { it.onPlayerError(failure) }
                }
            }
        }, "media3-loader").apply { isDaemon = true }.start()
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun seekTo(positionMs: Long) = rebase { basePositionMs = positionMs.coerceAtLeast(0L) }

    override fun setPlaybackSpeed(speed: Float) = rebase { this.speed = speed }

    override fun stop() {
        loadGeneration++
        moveTo(Player.STATE_IDLE)
    }

    override fun release() {
        released = true
        loadGeneration++
        listeners.clear()
    }
}
