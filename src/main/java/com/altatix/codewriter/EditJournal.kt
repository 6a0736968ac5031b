package com.altatix.codewriter

/**
 * Per-turn journal of every file a turn touched, so a turn's writes can be looked up again later.
 *
 * [intend] records an entry, [settle] records the state it ended in, and [byTurn] reads a turn's entries back.
 */
interface EditJournal {
    /**
     * Records the entry before its outcome is known; settle later records the state it ended in.
     */
    fun intend(entry: JournalEntry)

    /** Record [state] for the entry [id]. */
    fun settle(id: String, state: JournalState)

    /** Every journal row of [turnId]. */
    fun byTurn(turnId: String): List<JournalEntry>

    companion object {
        /** A journal that records nothing. */
        val NONE: EditJournal = object : EditJournal {
            override fun intend(entry: JournalEntry) = Unit
            override fun settle(id: String, state: JournalState) = Unit
            override fun byTurn(turnId: String): List<JournalEntry> = emptyList()
        }
    }
}
