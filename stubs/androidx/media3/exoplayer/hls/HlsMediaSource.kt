/*
 * Stand-in for androidx.media3.exoplayer.hls.HlsMediaSource, which no registry reachable here
 * serves: the stand-in player opens the playlist URI like any other source.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource

class HlsMediaSource(mediaItem: MediaItem, dataSourceFactory: DataSource.Factory) :
    MediaSource(mediaItem, dataSourceFactory) {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }
}
