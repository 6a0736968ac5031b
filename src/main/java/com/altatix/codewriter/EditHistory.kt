package com.altatix.codewriter

import com.altatix.client.response.EditDetailResponse
import com.altatix.client.response.EditResponse
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * Keeps the before/after text of recent edits so they can be shown and undone, bounded by total characters
 * ([keepChars], enforced after every kept edit) and by a hard cap of [MAX_EDITS] revisions.
 *
 * [lastAuthor], [detail] and [recent] read the copy-on-write [published] list, which [record] replaces after
 * every kept edit; [forUndo] reads the kept entries directly.
 */
class EditHistory(
    /** Total-character budget, enforced after every kept [record]. */
    private val keepChars: Long,
    /** Clock used to stamp edits and to bound [lastAuthor]. */
    private val now: () -> Long,
) {
    class Entry(response: EditResponse, val before: String?, val after: String?, val crlf: Boolean) {
        @Volatile
        var response: EditResponse = response
            private set

        fun markUndone() {
            response = response.copy(undone = true)
        }
    }

    private val entries = ArrayDeque<Entry>()
    private var kept = 0L

    // Copy of [entries] republished by [record]; read without touching the deque.
    @Volatile
    private var published: List<Entry> = emptyList() // entry order oldest to newest

    /** The kept edit [id], if it can still be undone; fails when it is no longer kept or already undone. */
    fun forUndo(id: String): Entry {
        // Ids come from the caller, so when two kept edits share an id, the newest one wins.
        val entry = entries.lastOrNull { it.response.id == id }
            ?: throw CodeWriterException(404, "That edit is no longer kept.", "edits are kept while the app runs.")
        if (entry.response.undone) {
            throw CodeWriterException(409, "That edit was already undone.")
        }
        return entry
    }

    /** The before/after of an edit; fails when it is no longer kept. Snapshot read. */
    fun detail(id: String): EditDetailResponse {
        // This reads the published snapshot, so it may lag a concurrent record. The entries are
        // shared, so an undo still shows here.
        val entry = published.lastOrNull { it.response.id == id }
            ?: throw CodeWriterException(404, "That edit is no longer kept.")
        return EditDetailResponse(entry.response, entry.before.orEmpty(), entry.after.orEmpty())
    }

    /** The author of the newest kept edit of [path] made within the last [withinMs], if any. Snapshot read. */
    fun lastAuthor(path: String, withinMs: Long): String? {
        // Example: now 10_000 with withinMs 3_000 counts only edits stamped at 7_000 or later.
        val since = now() - withinMs
        return published.lastOrNull { it.response.file == path && it.response.at >= since }?.response?.author
    }

    /** The newest at-most-[limit] revisions — [EditResponse]s, not the stored entries. Snapshot read. */
    fun recent(limit: Int): List<EditResponse> = published.asReversed().take(limit.coerceIn(1, MAX_EDITS)).map { it.response }

    /** Record an edit and return its response. Edits of one changeset share one [setId] tag; with [keep]
     *  false the edit is not stored, so it can't be looked up or undone here. */
    @Suppress("LongParameterList")
    fun record(file: String, before: String?, after: String?, crlf: Boolean, version: String, author: Author, turnId: String?,
        creation: Boolean, deletion: Boolean = false, keep: Boolean = true, turnEditId: String = UUID.randomUUID().toString(),
        setId: String? = null,
    ): EditResponse {
        // Diff the text line by line; both sides are already in memory.
        val oldLines = before?.split('\n') ?: emptyList()
        // A null side diffs as no lines, which is how a creation or deletion is shown. Text ending
        // in '\n' yields a trailing empty line.
        val newLines = after?.split('\n') ?: emptyList()
        val region = Region.between(oldLines, newLines)
        val edit = EditResponse(
            turnEditId, file, author.id, turnId, creation, version, region.startLine, region.removed, region.inserted, now(), deleted = deletion, changeSet = setId,
        )
        if (keep) {
            entries.addLast(Entry(edit, before, after, crlf))
            // The budget counts both sides, and a null side counts as zero. Example: 300 chars
            // before and 320 after adds 620.
            kept += (before?.length ?: 0) + (after?.length ?: 0)
            // Evict oldest until both the char budget and the entry cap hold. >1 guard keeps the entry just
            // added, so a single oversized edit can't evict itself.
            while ((kept > keepChars || entries.size > MAX_EDITS) && entries.size > 1) {
                val dropped = entries.removeFirst()
                kept -= (dropped.before?.length ?: 0) + (dropped.after?.length ?: 0)
            }
            // Only kept edits republish; with keep false the snapshot stays as it was.
            published = entries.toList()
        }
        return edit
    }

    companion object {
        /** Hard cap on kept revisions, independent of the char budget. */
        const val MAX_EDITS: Int = 500
    }
}
