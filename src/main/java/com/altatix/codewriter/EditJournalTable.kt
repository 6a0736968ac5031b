/*
 * Maps the edit_journal table with Exposed: one row per journaled file write, keyed by string id,
 * holding both texts, both versions, a state, and ordering values.
 */
package com.altatix.codewriter

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** The edit journal's table. */
object EditJournalTable : Table("edit_journal") {
    val id: Column<String> = varchar("id", 40)
    val workspace: Column<String> = varchar("workspace", 1024)
    val file: Column<String> = varchar("file", 1024)
    val author: Column<String> = varchar("author", 20)
    val turnId: Column<String> = varchar("turn_id", 80).index() // looked up by turn
    val beforeVersion: Column<String> = varchar("before_version", 40)
    val afterVersion: Column<String> = varchar("after_version", 40)
    val beforeText: Column<String?> = text("before_text").nullable() // null = creation
    val afterText: Column<String?> = text("after_text").nullable() // null = deletion
    val crlf: Column<Boolean> = bool("crlf")
    val state: Column<String> = varchar("state", 12)
    /**
     * Neither at nor seq is indexed; turn_id is the only indexed lookup column.
     */
    val at: Column<Long> = long("at")
    val seq: Column<Long> = long("seq")

    /**
     * A primary key on id, so the database rejects a second row with the same id.
     */
    override val primaryKey = PrimaryKey(id)
}
