package io.torsara.domain.cast

/**
 * Holds the target of a recent seek until the reported position catches up, so the OSD
 * does not snap back to stale progress while the receiver is still reporting the old time.
 */
class PendingSeekTracker(
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val toleranceMs: Long = DEFAULT_TOLERANCE_MS,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * -1 means no seek is pending. recordSeek clamps targets to zero or more, so a real target
     * never equals it.
     */
    private var pendingTargetMs: Long = -1L
    private var lastSeekAtMs: Long = 0L

    @Synchronized
    fun recordSeek(targetMs: Long, nowMs: Long = clockMs()) {
        pendingTargetMs = targetMs.coerceAtLeast(0L)
        lastSeekAtMs = nowMs
    }

    /** Position used for seek arithmetic and UI while a seek is settling. */
    @Synchronized
    fun basePosition(reportedPositionMs: Long, nowMs: Long = clockMs()): Long {
        val pending = pendingTargetMs
        if (pending < 0L) return reportedPositionMs
        // Only the timeout drops the target here, so back-to-back seeks build on the last target
        // instead of the stale reported time.
        if (nowMs - lastSeekAtMs >= timeoutMs) {
            pendingTargetMs = -1L
            return reportedPositionMs
        }
        return pending
    }

    /** Drop pending target once the receiver reports a position near the seek target (or timeout). */
    @Synchronized
    fun resolveDisplayPosition(reportedPositionMs: Long, nowMs: Long = clockMs()): Long {
        val pending = pendingTargetMs
        if (pending < 0L) return reportedPositionMs
        // With the default tolerance, a 60_000 target settles once the receiver reports 58_501 to
        // 61_499.
        val settled = kotlin.math.abs(reportedPositionMs - pending) < toleranceMs
        if (settled || nowMs - lastSeekAtMs >= timeoutMs) {
            pendingTargetMs = -1L
            return reportedPositionMs
        }
        return pending
    }

    @Synchronized
    fun clear() {
        pendingTargetMs = -1L
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 2_000L
        const val DEFAULT_TOLERANCE_MS = 1_500L
    }
}
