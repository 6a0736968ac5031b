package com.altatix.codewriter

/**
 * A change set that landed on disk and is still undoable. [set] is what undo inverts,
 * [writes] are the per-path contents, and [madeFolders] are the folders this transaction
 * created.
 */
class KeptSet(
    set: ChangeSet,
    val writes: List<KeptWrite>,
    val madeFolders: List<String>,
) {
    /**
     * Volatile, so a set assigned on one thread is seen by later reads on any other thread.
     */
    @Volatile var set: ChangeSet = set

    /**
     * The UTF-16 chars this set holds in memory — both versions per write, not the larger side.
     */
    val size: Long get() = writes.sumOf { (it.before?.length ?: 0).toLong() + (it.after?.length ?: 0) }
}
