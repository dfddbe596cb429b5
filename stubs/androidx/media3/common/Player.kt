/*
 * Stand-in for androidx.media3.common (Player, PlaybackException, MediaItem, Tracks, Format, C),
 * which no registry reachable here serves. Only the members that the app and the stand-in player
 * call are present.
 */
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_VIDEO = 2
}

class MediaItem private constructor(val uri: String?, val mimeType: String?) {
    class Builder {
        private var uri: String? = null
        private var mimeType: String? = null

        fun setUri(uri: String?) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun build() = MediaItem(uri, mimeType)
    }
}

/** A playback failure; [errorCodeName] is the media3 name of its error code. */
class PlaybackException(val errorCodeName: String, cause: Throwable?) : Exception(errorCodeName, cause)

class Format(val sampleMimeType: String?, val width: Int, val height: Int)

class Tracks(val groups: List<Group>) {
    class Group(
        val type: Int,
        private val formats: List<Format>,
        private val selected: BooleanArray,
        val isSupported: Boolean,
    ) {
        val length: Int get() = formats.size
        fun getTrackFormat(index: Int): Format = formats[index]
        fun isTrackSelected(index: Int): Boolean = selected[index]
    }
}

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onTracksChanged(tracks: Tracks) {}
    }

    var playWhenReady: Boolean
    val currentPosition: Long
    val duration: Long
    val bufferedPosition: Long
    val isCurrentMediaItemLive: Boolean

    fun addListener(listener: Listener)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun stop()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
