/*
 * Tests DatabaseEditJournal through DefaultCodeWriter on temporary folders. A turn's writes come
 * back from changes, also through a new journal on the same SQLite file, and each file's state is
 * compared with the disk. Rows left intended are settled, a journal that cannot record blocks the
 * edit, and edits without a turn id are not journaled.
 */
package com.altatix.codewriter

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.jdbc.Database
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DatabaseEditJournalTest {
    @TempDir
    lateinit var dir: Path
    @TempDir
    lateinit var data: Path
    private val journal by lazy { journal() }
    private val writer by lazy { DefaultCodeWriter({ dir }, journal = journal) }

    private fun journal() = DatabaseEditJournal(Database.connect("jdbc:sqlite:${data.resolve("journal.db")}"))

    private fun put(name: String, text: String) = dir.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

    @Test
    fun `changes reads a turn's writes back, from a new journal too`() = runBlocking {
        put("a.txt", "a1")
        writer.create("b.txt", "b1", turnId = "t")
        writer.save("a.txt", "a2", writer.read("a.txt").version, turnId = "t")
        writer.replace("a.txt", "a2", "a3", turnId = "t")
        // One entry per file, in the order first written: a.txt's two writes collapse to its text
        // before the first (a1) and after the last (a3).
        val expected = listOf(
            TurnFile("b.txt", null, "b1", FileState.INTENDED, true),
            TurnFile("a.txt", "a1", "a3", FileState.INTENDED, true),
        )
        assertEquals(expected, writer.changes("t"))
        // A new writer on a new journal over the same database file gives the same answer.
        assertEquals(expected, DefaultCodeWriter({ dir }, journal = journal()).changes("t"))
        assertEquals(emptyList<TurnFile>(), writer.changes("other"))
    }

    @Test
    fun `a file changed after the turn reads CHANGED, one put back reads ORIGINAL`() = runBlocking {
        put("a.txt", "a1")
        put("b.txt", "b1")
        writer.replace("a.txt", "a1", "a2", turnId = "t")
        writer.replace("b.txt", "b1", "b2", turnId = "t")
        put("a.txt", "by hand")
        put("b.txt", "b1")
        // a.txt no longer holds the turn's text, so it reads CHANGED; b.txt again holds its text
        // from before the turn, so it reads ORIGINAL.
        assertEquals(listOf(FileState.CHANGED, FileState.ORIGINAL), writer.changes("t").map { it.state })
    }

    @Test
    fun `a row left intended is settled from the disk`() = runBlocking {
        put("a.txt", "new")
        put("b.txt", "old")
        fun entry(id: String, file: String) = JournalEntry(
            id, dir.toRealPath().toString(), file, "assistant", "t",
            TextCodec.versionOf("old".toByteArray()), TextCodec.versionOf("new".toByteArray()),
            "old", "new", false, JournalState.INTENDED, 0,
        )
        journal.intend(entry("1", "a.txt"))
        journal.intend(entry("2", "b.txt"))
        assertThrows<Exception> { journal.intend(entry("2", "b.txt")) }
        // a.txt holds "new", the entry's after text, so it is reported; b.txt still holds "old",
        // so its write is taken as never made and left out.
        assertEquals(listOf(TurnFile("a.txt", "old", "new", FileState.INTENDED, true)), writer.changes("t"))
        // Reading the turn settled both rows from the disk.
        assertEquals(listOf(JournalState.WRITTEN, JournalState.FAILED), journal.byTurn("t").map { it.state })
    }

    @Test
    fun `a journal that cannot record gives 503 and leaves the file as it was`() {
        put("a.txt", "a1")
        // Every call but intend goes to the real journal.
        val broken = object : EditJournal by journal {
            override fun intend(entry: JournalEntry) = throw IllegalStateException("disk full")
        }
        val e = assertThrows<CodeWriterException> {
            runBlocking { DefaultCodeWriter({ dir }, journal = broken).replace("a.txt", "a1", "a2", turnId = "t") }
        }
        assertEquals(503, e.status)
        assertEquals("a1", dir.resolve("a.txt").readText())
    }

    @Test
    fun `edits without a turn id are not journaled`() = runBlocking {
        put("a.txt", "a1")
        writer.replace("a.txt", "a1", "a2")
        writer.applySet("s", listOf(FileChange("a.txt", "a2", "a3")))
        writer.undo(writer.replace("a.txt", "a3", "a4", turnId = "t").id)
        // Only the replace with turn id t was journaled; the later undo without a turn id added no
        // row.
        assertEquals(listOf("a4"), journal.byTurn("t").map { it.after })
        assertEquals(emptyList<JournalEntry>(), journal.byTurn(""))
    }
}
