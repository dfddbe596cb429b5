/*
 * Turns a seek repeat count into a signed step size in milliseconds.
 */
package io.torsara.domain.cast

object SeekStepPolicy {
    private val LADDER_MS = longArrayOf(10_000L, 30_000L, 60_000L, 120_000L, 300_000L)

    fun stepFor(repeatCount: Int, forward: Boolean = true): Long {
        // Count 7 gives index 1 (30 s); 25 or more caps at 300 s.
        val idx = (repeatCount / 5).coerceIn(0, LADDER_MS.size - 1)
        val magnitude = LADDER_MS[idx]
        return if (forward) magnitude else -magnitude
    }
}
