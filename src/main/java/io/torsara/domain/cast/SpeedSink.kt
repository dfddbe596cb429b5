/*
 * Single-method callback that receives a new playback speed.
 */
package io.torsara.domain.cast

interface SpeedSink {
    fun onSpeedChanged(speed: Float)
}
