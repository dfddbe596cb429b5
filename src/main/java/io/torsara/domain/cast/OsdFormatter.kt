/*
 * Turns playback values into OSD label text: signed seek deltas, clock times, a 0–1000 progress
 * value and a speed label, all formatted with Locale.US.
 */
package io.torsara.domain.cast

import java.util.Locale

/** Pure formatting helpers for OSD labels. */
object OsdFormatter {

    fun formatSeekDelta(deltaMs: Long): String {
        val sign = if (deltaMs >= 0) "+" else "-"
        // Sub-second parts are truncated, so 1500 ms gives "+1s" and 75000 ms gives "+1:15".
        val seconds = kotlin.math.abs(deltaMs) / 1000
        return if (seconds < 60) {
            String.format(Locale.US, "%s%ds", sign, seconds)
        } else {
            val m = seconds / 60
            val s = seconds % 60
            String.format(Locale.US, "%s%d:%02d", sign, m, s)
        }
    }

    fun formatClock(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // The hour field appears only when nonzero: 3725000 ms gives "1:02:05", while 65000 ms
        // gives "01:05".
        return if (h > 0) {
            String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%02d:%02d", m, s)
        }
    }

    fun progressPermille(positionMs: Long, durationMs: Long): Int {
        if (durationMs <= 0L) return 0
        val pos = positionMs.coerceAtLeast(0)
        // For example, 30000 of 120000 ms gives 250; a position past the end is clamped to 1000.
        return ((pos * 1000L) / durationMs).toInt().coerceIn(0, 1000)
    }

    fun formatSpeed(speed: Float): String {
        val hundredths = Math.rint((speed * 100).toDouble()).toInt()
        // Speeds are rounded to hundredths, so 1.5 gives "1.5x" and 1.25 gives "1.25x".
        return if (hundredths % 10 == 0) {
            String.format(Locale.US, "%.1fx", hundredths / 100.0)
        } else {
            String.format(Locale.US, "%.2fx", hundredths / 100.0)
        }
    }
}
