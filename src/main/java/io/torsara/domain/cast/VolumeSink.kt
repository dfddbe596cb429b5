/*
 * Single-method callback that receives a new volume as percent.
 */
package io.torsara.domain.cast

interface VolumeSink {
    fun onVolumeChanged(percent: Int)
}
