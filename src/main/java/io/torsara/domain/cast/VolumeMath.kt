package io.torsara.domain.cast

/**
 * Pure device-volume mapping: percent ↔ stream steps.
 */
object VolumeMath {
    fun clampPercent(percent: Int): Int = percent.coerceIn(0, 100)

    /**
     * Rounds half up: 50% of 15 steps → 7.5 → 8.
     */
    fun mapPercentToSteps(percent: Int, maxSteps: Int): Int =
        Math.round(clampPercent(percent) * maxSteps / 100.0).toInt()
}
