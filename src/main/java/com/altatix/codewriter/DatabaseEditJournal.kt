/*
 * Keeps journal entries as rows of EditJournalTable, with each call in its own Exposed
 * transaction. intend adds a row with the next sequence number, settle rewrites only the state of
 * the row with a given id, and byTurn reads one turn's rows back as JournalEntry values. Because
 * seq follows the order of intend calls, byTurn returns entries in that order, whatever their at
 * times.
 */
package com.altatix.codewriter

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.max
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update

/** The [EditJournal] kept in [EditJournalTable] of [database], which is made when it is missing. */
class DatabaseEditJournal(private val database: Database) : EditJournal {
    init {
        transaction(database) { SchemaUtils.create(EditJournalTable) }
    }

    override fun intend(entry: JournalEntry) {
        transaction(database) {
            // Rows are numbered in the order they are intended.
            val last = EditJournalTable.seq.max()
            // max is null on an empty table, so the first row gets seq 1; with rows 1 to 3
            // present, the next is 4.
            val seq = (EditJournalTable.select(last).single()[last] ?: 0L) + 1
            EditJournalTable.insert {
                it[id] = entry.id
                it[workspace] = entry.workspace
                it[file] = entry.file
                it[author] = entry.author
                it[turnId] = entry.turnId
                it[beforeVersion] = entry.beforeVersion
                it[afterVersion] = entry.afterVersion
                it[beforeText] = entry.before
                it[afterText] = entry.after
                it[crlf] = entry.crlf
                it[state] = entry.state.id
                it[at] = entry.at
                // this.seq names the column; a plain seq here would be the local value, which
                // shadows the column inside this block.
                it[this.seq] = seq
            }
        }
    }

    override fun settle(id: String, state: JournalState) {
        transaction(database) {
            // An id with no row updates nothing and raises no error.
            EditJournalTable.update({ EditJournalTable.id eq id }) { it[EditJournalTable.state] = state.id }
        }
    }

    override fun byTurn(turnId: String): List<JournalEntry> =
        transaction(database) {
            // State is stored as its id and turned back with JournalState.of; rows of other turns
            // are skipped.
            EditJournalTable.selectAll().where { EditJournalTable.turnId eq turnId }.orderBy(EditJournalTable.seq).map {
                JournalEntry(
                    it[EditJournalTable.id],
                    it[EditJournalTable.workspace],
                    it[EditJournalTable.file],
                    it[EditJournalTable.author],
                    it[EditJournalTable.turnId],
                    it[EditJournalTable.beforeVersion],
                    it[EditJournalTable.afterVersion],
                    it[EditJournalTable.beforeText],
                    it[EditJournalTable.afterText],
                    it[EditJournalTable.crlf],
                    JournalState.of(it[EditJournalTable.state]),
                    it[EditJournalTable.at],
                )
            }
        }
}
