package io.torsara.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import io.torsara.domain.cast.CastSession
import io.torsara.domain.cast.LoopbackUriRewriter
import io.torsara.domain.cast.MediaHttpHeaders
import io.torsara.domain.cast.PlaybackErrorClassifier
import io.torsara.domain.cast.PlayerPort
import io.torsara.domain.cast.TransportState
import io.torsara.domain.upnp.MimeInference

/**
 * The [PlayerPort] impl — the app's wrapper around ExoPlayer.
 * All ExoPlayer interaction runs on the main Looper handler. Position/duration/
 * buffer/live snapshots are volatile caches refreshed by a main-handler poller,
 * so they can be read from other threads.
 */
class ExoPlayerPort(private val context: Context) : PlayerPort {
    companion object {
        private const val TAG = "TorsaRaPlayer"
        /**
         * Cached snapshots can lag the player by about this interval.
         */
        private const val POLL_MS = 500L
        private const val CONNECT_TIMEOUT_MS = 8000
        private const val READ_TIMEOUT_MS = 8000
    }

    private val main = Handler(Looper.getMainLooper())

    @Volatile private var player: ExoPlayer? = null
    @Volatile private var released = false
    @Volatile var session: CastSession? = null

    // Generation bound to the currently prepared source (-1 = none / stopped / released).
    // Latched on main when the prepare Runnable runs.
    @Volatile private var boundPlayerGeneration = -1L
    // Generation most recently requested via prepareAndPlay; a queued prepare
    // Runnable whose generation no longer matches it is skipped.
    @Volatile private var latestRequestedGeneration = -1L
    // URI of the last prepareAndPlay, used for retries and error logs.
    @Volatile private var lastUri: String? = null
    // App-local URI retry state.
    private var pendingRetry: Runnable? = null
    /**
     * Read and written only on main, so it is not volatile.
     */
    private var retryCountForGeneration = 0

    // Volatile snapshot cache: refreshed by a main-handler poller; read from other threads.
    @Volatile private var cachedPositionMs = 0L
    @Volatile private var cachedDurationMs = 0L
    @Volatile private var cachedBufferedPositionMs = 0L
    @Volatile private var cachedIsLive = false

    private val poller = object : Runnable {
        override fun run() {
            val p = player
            // The poller stops re-posting once released or with no player. obtain() starts it
            // again.
            if (released || p == null) return
            refreshCacheFrom(p)
            main.postDelayed(this, POLL_MS)
        }
    }

    /** For the view. Not part of the port. */
    val currentPlayer: Player?
        get() = player

    /**
     * Records the session's current generation and URI, resets the snapshot
     * cache, then prepares the source on main unless a newer request has
     * superseded it by then.
     */
    override fun prepareAndPlay(uri: String) {
        if (released) return
        // With no session every request uses generation 0, and the stale check cannot tell
        // requests apart.
        val g = session?.mediaGeneration() ?: 0L
        latestRequestedGeneration = g
        lastUri = uri
        // Zeroed on the calling thread at once, so readers stop seeing the previous item's
        // position before main runs.
        cachedPositionMs = 0L; cachedDurationMs = 0L; cachedBufferedPositionMs = 0L; cachedIsLive = false
        main.post {
            // Each call posts its own prepare. Only the newest requested generation prepares, so A
            // then B leaves just B bound.
            if (released || g != latestRequestedGeneration) return@post   // stale by the time main ran
            cancelPendingRetry()
            retryCountForGeneration = 0
            boundPlayerGeneration = g
            prepareSourceOnMain(uri)
        }
    }

    private fun prepareSourceOnMain(uri: String) {
        val p = obtain()
        // HLS gets an HLS source; everything else is treated as progressive.
        val mime = MimeInference.guessMimeType(uri)
        val item = MediaItem.Builder().setUri(uri).setMimeType(mime).build()
        val ds = dataSources()
        // Only this exact MIME type selects HLS. Unknown or null types go to the progressive
        // source.
        val source = if (mime == MimeInference.HLS) {
            HlsMediaSource.Factory(ds).createMediaSource(item)
        } else {
            ProgressiveMediaSource.Factory(ds).createMediaSource(item)
        }
        p.setMediaSource(source)
        // Apply the session's current playback speed to the new source.
        p.setPlaybackSpeed(session?.playbackSpeed ?: 1.0f)
        p.prepare()
        p.playWhenReady = true
    }

    private fun cancelPendingRetry() {
        pendingRetry?.let(main::removeCallbacks)
        pendingRetry = null
    }

    override fun setPlaybackSpeed(speed: Float) { main.post { if (!released) player?.setPlaybackSpeed(speed) } }

    override fun play() { main.post { if (!released) player?.play() } }
    override fun pause() { main.post { if (!released) player?.pause() } }
    override fun seekTo(ms: Long) { main.post { if (!released) player?.seekTo(ms) } }
    override fun stop() {
        main.post {
            if (!released) {
                cancelPendingRetry()
                retryCountForGeneration = 0
                // -1 makes the listener ignore this source's later state changes and makes pending
                // retries drop out.
                boundPlayerGeneration = -1L
                player?.stop()
            }
        }
    }

    /** Stops polling and releases the player on main; the port is unusable afterwards. */
    fun release() {
        // Set before anything is posted, so every queued Runnable and the poller bail out.
        released = true
        main.removeCallbacks(poller)
        main.post {
            // The first removal ran off main. A poller already past its released check could
            // re-post itself in between, so it is removed again here.
            main.removeCallbacks(poller)
            cancelPendingRetry()
            boundPlayerGeneration = -1L
            player?.release(); player = null
        }
    }

    /** Refresh the volatile snapshot cache from the live player. */
    private fun refreshCacheFrom(p: ExoPlayer) {
        val pos = p.currentPosition.coerceAtLeast(0L)
        // An unknown duration is reported by ExoPlayer as a negative value and cached as 0.
        val dur = if (p.duration > 0L) p.duration else 0L
        val buf = p.bufferedPosition.coerceAtLeast(0L)
        val live = p.isCurrentMediaItemLive
        cachedPositionMs = pos; cachedDurationMs = dur; cachedBufferedPositionMs = buf; cachedIsLive = live
    }

    // Runs on main. The first call builds the player, resets the cache and starts the poller.
    private fun obtain(): ExoPlayer {
        var p = player
        if (p == null) {
            p = buildPlayer()
            player = p
            cachedPositionMs = 0L; cachedDurationMs = 0L; cachedBufferedPositionMs = 0L; cachedIsLive = false
            // Removing first keeps a single poll loop running even if this is reached again.
            main.removeCallbacks(poller); main.post(poller)
        }
        return p
    }

    /** HTTP data sources with a browser UA; loopback URIs are rewritten
     *  against the session's current sender host. */
    private fun dataSources(): DataSource.Factory {
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(MediaHttpHeaders.USER_AGENT)
            .setDefaultRequestProperties(mapOf("Accept" to "*/*"))
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(CONNECT_TIMEOUT_MS).setReadTimeoutMs(READ_TIMEOUT_MS)
        val dataSourceFactory = DefaultDataSource.Factory(context, http)
        // Resolved per request, including each HLS playlist and segment load, using the sender
        // host the session has at that moment.
        return ResolvingDataSource.Factory(dataSourceFactory) { dataSpec ->
            val original = dataSpec.uri.toString()
            val preferredHost = session?.currentSenderHost
            val rewritten = LoopbackUriRewriter.rewrite(original, preferredHost)
            // When the rewriter returns null or the URI is unchanged, the original spec is kept.
            if (rewritten == null || rewritten == original) dataSpec
            else dataSpec.withUri(Uri.parse(rewritten))
        }
    }

    private fun buildPlayer(): ExoPlayer {
        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources()))
            .build()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val g = boundPlayerGeneration
                // Stop and release set -1 here, so later IDLE/ENDED callbacks from the old source
                // are not reported as the current generation's.
                if (g < 0L) return                         // released / stopped / pre-prepare
                if (state == Player.STATE_READY) {
                    cancelPendingRetry()
                    // A READY state resets the count, so a later failure of the same generation
                    // starts again from the first retry delay.
                    retryCountForGeneration = 0
                    refreshCacheFrom(p)
                    session?.onPlayerPrepared(g)
                }
                if (state == Player.STATE_ENDED) session?.onPlayerEnded(g)
            }
            override fun onPlayerError(error: PlaybackException) {
                val g = boundPlayerGeneration
                val failedUri = lastUri
                // The cause chain is walked at most 16 deep, so a chain that points back into
                // itself cannot loop forever.
                val httpCause = generateSequence(error.cause) { it.cause }
                    .take(16)
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()
                val classification = PlaybackErrorClassifier.classify(
                    httpCause?.responseCode,
                    error.errorCodeName,
                    error.cause,
                    failedUri,
                )
                // A null delay means this classification is not retried. The count grows with each
                // retry of the same generation.
                val retryDelay = PlaybackErrorClassifier.retryDelayMs(
                    classification,
                    retryCountForGeneration,
                )
                // Retry transient errors only while the current generation is still transitioning.
                if (session?.state == TransportState.TRANSITIONING &&
                    g >= 0L && g == latestRequestedGeneration &&
                    retryDelay != null && failedUri != null
                ) {
                    retryCountForGeneration += 1
                    Log.w(
                        TAG,
                        "transient ${classification.code}; retry #${retryCountForGeneration} " +
                            "in ${retryDelay}ms uri=$failedUri",
                    )
                    cancelPendingRetry()
                    val retry = Runnable {
                        // Cleared before anything else so a later cancelPendingRetry does not act
                        // on a Runnable that has already run.
                        pendingRetry = null
                        // The delay may have outlived the request: a stop (-1) or a newer prepare
                        // changes the generations, and the retry is dropped.
                        if (released || g != latestRequestedGeneration || g != boundPlayerGeneration) {
                            return@Runnable
                        }
                        prepareSourceOnMain(failedUri)
                    }
                    pendingRetry = retry
                    main.postDelayed(retry, retryDelay)
                    // While a retry is pending, the error is not reported to the session.
                    return
                }
                Log.e(TAG, "playback error ${error.errorCodeName} (${classification.code}) uri=$failedUri", error)
                if (g >= 0L) session?.onPlayerError(g, classification.code)
            }
            // Logs the selected tracks of each video group.
            override fun onTracksChanged(tracks: Tracks) {
                tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.forEach { group ->
                    val selected = (0 until group.length)
                        .map { index -> group.getTrackFormat(index) to group.isTrackSelected(index) }
                        .filter { it.second }
                        .joinToString { "${it.first.sampleMimeType ?: "?"} ${it.first.width}x${it.first.height}" }
                    Log.i(
                        TAG,
                        "video track selected=[$selected] " +
                            "supported=${group.isSupported} size=${group.length}",
                    )
                }
            }
        })
        return p
    }

    override fun currentPositionMs(): Long = cachedPositionMs
    override fun currentDurationMs(): Long = cachedDurationMs
    override fun currentBufferedPositionMs(): Long = cachedBufferedPositionMs
    override fun isLive(): Boolean = cachedIsLive
}
