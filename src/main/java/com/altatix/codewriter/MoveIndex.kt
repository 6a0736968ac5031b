package com.altatix.codewriter

/**
 * How paths change identity when a change set moves files: looks up the move a path sits
 * under, by source or by destination.
 */
class MoveIndex(moves: List<SetStep.Move>) {
    private val byFrom: Map<String, SetStep.Move> = moves.associateBy { it.from.relative }

    private val byTo: Map<String, SetStep.Move> = moves.associateBy { it.to.relative }

    /** The move whose source the path sits under, if any. */
    fun movingFrom(path: String): SetStep.Move? = ancestors(path).firstNotNullOfOrNull { byFrom[it] }

    /** The move whose destination the path sits under, if any. */
    fun landingAt(path: String): SetStep.Move? = ancestors(path).firstNotNullOfOrNull { byTo[it] }

    /** The path at `from` that this path stood in at `to`, before the move. */
    fun origin(path: String, move: SetStep.Move): String =
        move.from.relative + path.removePrefix(move.to.relative)

    companion object {
        // Yields the path, then each parent, nearest first: "a/b/c", "a/b", "a". So lookups find
        // the deepest enclosing move.
        private fun ancestors(path: String): Sequence<String> =
            generateSequence(path) { it.substringBeforeLast('/', "").ifEmpty { null } }

        /**
         * Finds two different moves whose ends nest into one another. Returns one clashing
         * pair, or null.
         */
        fun overlap(moves: List<SetStep.Move>): Pair<SetStep.Move, SetStep.Move>? {
            val ends = moves
                .flatMap { listOf(it.from.relative to it, it.to.relative to it) }
                .sortedBy { it.first.replace('/', '\u0000') }
            val open = ArrayDeque<Pair<String, SetStep.Move>>()
            for (end in ends) {
                while (open.isNotEmpty() && !holds(open.last().first, end.first)) {
                    // Ends that don't hold the current one are done with in sorted order.
                    open.removeLast()
                }
                // Across moves only.
                open.lastOrNull { it.second !== end.second }?.let { return it.second to end.second }
                // The stack stays a chain where each end holds the next.
                open.addLast(end)
            }
            return null
        }

        // Equal ends count as nested, so two moves from the same path clash.
        private fun holds(folder: String, path: String) = path == folder || path.startsWith("$folder/")
    }
}
