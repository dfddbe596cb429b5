package io.torsara.domain.cast

import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

object PlaybackSpeedPolicy {

    const val DEFAULT_SPEED: Float = 1.0f

    val STEPS: List<Float> = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

    /** Cycle to the next canonical step (wraps after x2); an unknown speed resets to the default. */
    fun nextSpeed(current: Float): Float {
        // Tolerance of 0.001 absorbs float error, so 1.2500001 still matches the 1.25 step.
        val index = STEPS.indexOfFirst { abs(it - current) < 0.001f }
        if (index < 0) return DEFAULT_SPEED
        // Modulo wraps the last step back to the first: 2.0 → 0.75.
        return STEPS[(index + 1) % STEPS.size]
    }

    /**
     * Parse a UPnP speed value. Empty/unparsable/“1” → null (player default).
     * Only exact canonical steps are accepted; any other rate yields null.
     */
    fun parseExplicitUpnpSpeed(raw: String?): Float? {
        val value = raw?.trim()?.toFloatOrNull() ?: return null
        if (abs(value - DEFAULT_SPEED) < 0.001f) return null
        return STEPS.firstOrNull { abs(it - value) < 0.001f }
    }

    /** Stable UPnP wire format (STEPS is the canonical set). */
    fun formatUpnpSpeed(speed: Float): String {
        // Rounding to hundredths picks the shortest form: 2.0 → "2", 1.5 → "1.5", 0.75 → "0.75".
        // Locale.US keeps a dot separator.
        val hundredths = round(speed * 100f).toInt()
        return when {
            hundredths % 100 == 0 -> (hundredths / 100).toString()
            hundredths % 10 == 0 -> "%.1f".format(Locale.US, hundredths / 100.0)
            else -> "%.2f".format(Locale.US, hundredths / 100.0)
        }
    }
}
