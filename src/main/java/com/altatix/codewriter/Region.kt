package com.altatix.codewriter

/**
 * Where a diff's rows change.  [startLine] is the 1-based line in the original text where the first
 * changed row appears; [removed] and [inserted] are the old and new rows of that region.
 */
data class Region(
    val startLine: Int,
    val removed: List<String>,
    val inserted: List<String>,
) {
    companion object {
        /** Trims the lines both lists share at the start and at the end; what is left is the changed region. */
        fun between(before: List<String>, after: List<String>): Region {
            // Count the rows both lists share at the start.
            var start = 0
            while (start < before.size && start < after.size && before[start] == after[start]) start++
            var endBefore = before.size
            var endAfter = after.size
            // Stopping at start keeps prefix and suffix from overlapping: before [a, a] and after
            // [a] give start 1, and this loop then stops at once.
            while (endBefore > start && endAfter > start && before[endBefore - 1] == after[endAfter - 1]) {
                endBefore--
                endAfter--
            }
            return Region(start + 1, before.subList(start, endBefore), after.subList(start, endAfter))
        }
    }
}
