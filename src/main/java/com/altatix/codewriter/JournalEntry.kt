package com.altatix.codewriter

/**
 * One file's row in a turn's journal. [before] and [after] are the bodies that make it
 * undoable; the versions say what state the file must be in for the entry to apply.
 */
data class JournalEntry(
    val id: String,
    val workspace: String,
    val file: String,
    val author: String,
    val turnId: String,
    val beforeVersion: String,
    val afterVersion: String,
    val before: String?,
    val after: String?,
    val crlf: Boolean,
    val state: JournalState,
    val at: Long,
)
