package io.torsara.domain.update

/** Dot-separated numeric versions, with an optional leading v, compared number by number. */
object SemVer {
    private val PATTERN = Regex("""[vV]?\d+(\.\d+)*""")

    /** The numbers of [text], or null when it is not a version. */
    fun parse(text: String?): List<Long>? {
        val trimmed = text?.trim() ?: return null
        if (!PATTERN.matches(trimmed)) return null
        return trimmed.trimStart('v', 'V').split('.').map { it.toLongOrNull() ?: return null }
    }

    /** True when [candidate] is a later version than [current]; never for text that is not a version. */
    fun isNewer(candidate: String?, current: String?): Boolean {
        val next = parse(candidate) ?: return false
        val now = parse(current) ?: return false
        // Missing trailing numbers count as zero, so 1.2 equals 1.2.0.
        for (i in 0 until maxOf(next.size, now.size)) {
            val a = next.getOrElse(i) { 0L }
            val b = now.getOrElse(i) { 0L }
            if (a != b) return a > b
        }
        return false
    }
}
