package com.altatix.codewriter

/** The record of change sets, capped by total kept size and by count. Oldest sets go first, the
 * newest always stays. Reads go through [published], a snapshot refreshed after every [add]. */
class ChangeSetHistory(private val keepChars: Long) {
  private val sets = ArrayDeque<KeptSet>()
  private var kept = 0L

  @Volatile
  private var published = emptyList<KeptSet>()

  /** The set for [id], newest match, or null. */
  fun find(id: String): ChangeSet? = published.lastOrNull { it.set.id == id }?.set

  fun add(set: KeptSet) {
    sets.addLast(set)
    kept += set.size
    // Drops oldest sets until both caps hold but never the last, so one oversized set is still
    // kept.
    while ((kept > keepChars || sets.size > MAX_SETS) && sets.size > 1) {
      kept -= sets.removeFirst().size
    }
    // Reads use this copy, never the deque being trimmed.
    published = sets.toList()
  }

  fun forUndo(id: String): KeptSet {
    val set =
      sets.lastOrNull { it.set.id == id }
        ?: throw CodeWriterException(404, "That change is no longer kept.", "changes are kept while the app runs.")
    if (set.set.undone) throw CodeWriterException(409, "That change was already undone.")
    return set
  }

  companion object {
    const val MAX_SETS = 100
  }
}
