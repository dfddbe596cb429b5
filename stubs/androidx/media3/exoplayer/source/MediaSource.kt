/*
 * Stand-in for androidx.media3.exoplayer.source, which no registry reachable here serves: a media
 * source is the media item and the data source factory that the stand-in player opens it with.
 */
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource

open class MediaSource(val mediaItem: MediaItem, val dataSourceFactory: DataSource.Factory) {
    interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

class ProgressiveMediaSource(mediaItem: MediaItem, dataSourceFactory: DataSource.Factory) :
    MediaSource(mediaItem, dataSourceFactory) {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = ProgressiveMediaSource(mediaItem, dataSourceFactory)
    }
}

class DefaultMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource = ProgressiveMediaSource(mediaItem, dataSourceFactory)
}
