/*
 * Tests DefaultCodeWriter on a temporary folder with no journal: reading, saving, replacing,
 * creating, deleting, undo, batch apply, change sets with moves, history limits, version checks,
 * path rules, encodings and newlines, plus TextReplacement on its own. Each writer reports changed
 * paths into heard, which tests compare after each step. It reads the time from the clock field,
 * so a test can move it. refused runs a call and expects a CodeWriterException with the given
 * status.
 */
package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DefaultCodeWriterTest {
    @TempDir
    lateinit var dir: Path
    private val heard = mutableListOf<String>()
    /**
     * Read through a lambda on each call, so setting clock later changes the time of later edits.
     */
    private var clock = 10_000L
    private val writer by lazy { writer() }

    /**
     * keepChars bounds the history kept; only the history test lowers it.
     */
    private fun writer(keepChars: Long = 32_000_000L) = DefaultCodeWriter({ dir }, { heard += it }, keepChars, { clock })

    private fun put(name: String, text: String): Path =
        dir.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

    private fun text(name: String) = dir.resolve(name).readText()

    private fun refused(status: Int, block: suspend () -> Unit): CodeWriterException {
        // assertThrows takes a plain lambda, so the suspending block runs inside runBlocking.
        val e = assertThrows<CodeWriterException> { runBlocking { block() } }
        assertEquals(status, e.status, e.message)
        return e
    }

    @Test
    fun `read gives the text with the version of its bytes`() = runBlocking {
        put("a.txt", "one\n")
        // The leading ./ is dropped from the path in the result.
        val read = writer.read("./a.txt")
        assertEquals("a.txt", read.path)
        assertEquals("one\n", read.text)
        assertEquals(TextCodec.versionOf("one\n".toByteArray()), read.version)
        assertEquals("lf", read.newline)
    }

    @Test
    fun `save writes over the version read and creates with a null version`() = runBlocking {
        put("a.txt", "one\n")
        val saved = writer.save("a.txt", "two\n", writer.read("a.txt").version)
        assertEquals("two\n", text("a.txt"))
        assertEquals(writer.read("a.txt").version, saved.version)
        // Lines are given without their newline: "one\n" gives ["one"].
        assertEquals(listOf("one"), saved.removed)
        assertEquals(listOf("two"), saved.inserted)
        // A null version means the file must not exist yet; the folder b is made as needed.
        val made = writer.save("b/c.txt", "new", null)
        assertTrue(made.created)
        assertEquals("new", text("b/c.txt"))
        assertEquals(listOf("a.txt", "b/c.txt"), heard)
    }

    @Test
    fun `replace changes one snippet or every one`() = runBlocking {
        put("a.kt", "val x = 1\nval y = 1\n")
        // A single replace needs exactly one match; startLine counts from 1, so the second line
        // gives 2.
        val once = writer.replace("a.kt", "val y = 1", "val y = 2")
        assertEquals("val x = 1\nval y = 2\n", text("a.kt"))
        assertEquals(2, once.startLine)
        assertEquals(Author.ASSISTANT.id, once.author)
        // all = true replaces both occurrences of "val".
        writer.replace("a.kt", "val", "var", all = true)
        assertEquals("var x = 1\nvar y = 2\n", text("a.kt"))
        assertEquals(listOf("a.kt", "a.kt"), heard)
    }

    @Test
    fun `create makes a new file and refuses one that exists`() = runBlocking {
        val made = writer.create("src/New.kt", "class New\n", turnId = "t1")
        assertEquals("class New\n", text("src/New.kt"))
        assertTrue(made.created)
        assertEquals("t1", made.turnId)
        assertEquals(listOf("src/New.kt"), heard)
        refused(409) { writer.create("src/New.kt", "again") }
        // Unit ends the block so the test returns Unit rather than the exception; JUnit runs only
        // test methods that return nothing.
        Unit
    }

    @Test
    fun `createPicture stores the bytes of a picture and nothing else`() = runBlocking {
        val bytes = byteArrayOf(-119, 80, 78, 71, 0, 1)
        // The path comes back as given, and an upper-case extension is accepted.
        assertEquals("img/p.PNG", writer.createPicture("img/p.PNG", bytes))
        assertTrue(bytes.contentEquals(dir.resolve("img/p.PNG").readBytes()))
        assertEquals(listOf("img/p.PNG"), heard)
        refused(409) { writer.createPicture("img/p.PNG", bytes) }
        // A name without a picture extension and empty bytes are both refused with 422.
        refused(422) { writer.createPicture("img/p.txt", bytes) }
        refused(422) { writer.createPicture("img/q.png", ByteArray(0)) }
        Unit
    }

    @Test
    fun `delete removes the file at the version read`() = runBlocking {
        put("a.txt", "one\n")
        val gone = writer.delete("a.txt", writer.read("a.txt").version)
        assertFalse(dir.resolve("a.txt").exists())
        assertTrue(gone.deleted)
        // A deletion leaves the DELETED marker as its version.
        assertEquals(DefaultCodeWriter.DELETED, gone.version)
        assertEquals(listOf("a.txt"), heard)
    }

    @Test
    fun `undo puts back an edit, a creation and a deletion, once`() = runBlocking {
        put("a.txt", "one\n")
        val edit = writer.replace("a.txt", "one", "two")
        writer.undo(edit.id)
        assertEquals("one\n", text("a.txt"))
        // An undone edit stays in the history, marked undone.
        assertTrue(writer.recent().first { it.id == edit.id }.undone)
        refused(409) { writer.undo(edit.id) }
        refused(404) { writer.undo("no such edit") }
        // Undoing a creation removes the file, and below, undoing a deletion writes its text back.
        writer.undo(writer.create("b.txt", "b").id)
        assertFalse(dir.resolve("b.txt").exists())
        writer.undo(writer.delete("a.txt", writer.read("a.txt").version).id)
        assertEquals("one\n", text("a.txt"))
        // Each edit and each undo reports its path once: replace and undo of a.txt, create and
        // undo of b.txt, delete and undo of a.txt.
        assertEquals(listOf("a.txt", "a.txt", "b.txt", "b.txt", "a.txt", "a.txt"), heard)
    }

    @Test
    fun `apply writes, creates and deletes a batch`() = runBlocking {
        put("a.txt", "a")
        put("b.txt", "b")
        // A null expected text creates the file and a null new text deletes it; any other expected
        // text must match the disk.
        val result = writer.apply(
            listOf(FileChange("a.txt", "a", "A"), FileChange("c.txt", null, "C"), FileChange("b.txt", "b", null)),
        )
        assertTrue(result.complete)
        assertEquals(listOf("a.txt", "c.txt", "b.txt"), result.applied)
        assertEquals("A", text("a.txt"))
        assertEquals("C", text("c.txt"))
        assertFalse(dir.resolve("b.txt").exists())
        assertEquals(listOf("a.txt", "c.txt", "b.txt"), heard)
    }

    @Test
    fun `apply takes a file already in its intended state and names the rest when one conflicts`() = runBlocking {
        put("a.txt", "A")
        put("b.txt", "b")
        put("c.txt", "c")
        // a.txt already holds "A", its new text, so the change is accepted even though its
        // expected "a" no longer matches.
        assertEquals(
            ChangeSetResult(listOf("a.txt"), emptyList(), emptyList()),
            writer.apply(listOf(FileChange("a.txt", "a", "A"))),
        )
        val result = writer.apply(
            listOf(
                FileChange("b.txt", "b", "B"),
                FileChange("c.txt", "old", "C"),
                FileChange("d.txt", "d", "D"),
                FileChange("a.txt", null, "A2"),
            ),
        )
        // c.txt and a.txt differ from what was expected; d.txt is missing, the only case whose
        // flag is true.
        assertEquals(
            listOf(
                FileConflict("c.txt", false, "c.txt changed."),
                FileConflict("d.txt", true, "d.txt was deleted."),
                FileConflict("a.txt", false, "a.txt exists."),
            ),
            result.conflicts,
        )
        // b.txt could have been written, but with any conflict nothing is, so it is named
        // untouched and keeps "b".
        assertEquals(listOf("b.txt"), result.untouched)
        assertEquals("b", text("b.txt"))
        assertTrue(heard.isEmpty())
        // ./b.txt and b.txt are one file, so naming it twice is refused.
        refused(400) { writer.apply(listOf(FileChange("b.txt", "b", "1"), FileChange("./b.txt", "b", "2"))) }
        Unit
    }

    @Test
    fun `applySet moves and edits as one set that changeSet finds and undoSet reverses`() = runBlocking {
        put("src/a.kt", "a\n")
        put("src/b.kt", "b\n")
        put("c.kt", "c\n")
        // The change to lib/main/a.kt expects "a\n", the text moved there from src/a.kt, so the
        // moves run before the changes are checked.
        val set = writer.applySet(
            "Move src",
            listOf(FileChange("lib/main/a.kt", "a\n", "A\n"), FileChange("c.kt", "c\n", null)),
            listOf(FileMove("src", "lib/main")),
            turnId = "t1",
        )
        assertEquals("A\n", text("lib/main/a.kt"))
        assertEquals("b\n", text("lib/main/b.kt"))
        assertFalse(dir.resolve("src").exists())
        assertFalse(dir.resolve("c.kt").exists())
        // files lists the changed paths in order, then each move's target.
        assertEquals(listOf("lib/main/a.kt", "c.kt", "lib/main"), set.files)
        assertTrue(set.edits.all { it.changeSet == set.id && it.turnId == "t1" })
        assertEquals(set, writer.changeSet(set.id))
        // Compared as a set: each moved file is reported under both its old and its new path.
        assertEquals(setOf("src/a.kt", "src/b.kt", "lib/main/a.kt", "lib/main/b.kt", "c.kt"), heard.toSet())

        heard.clear()
        // Undo moves src back, removes lib entirely and writes c.kt again.
        assertTrue(writer.undoSet(set.id).undone)
        assertEquals("a\n", text("src/a.kt"))
        assertEquals("b\n", text("src/b.kt"))
        assertEquals("c\n", text("c.kt"))
        assertFalse(dir.resolve("lib").exists())
        assertTrue(writer.changeSet(set.id)!!.undone)
        assertEquals(setOf("src/a.kt", "src/b.kt", "lib/main/a.kt", "lib/main/b.kt", "c.kt"), heard.toSet())
        // A set can be undone only once.
        refused(409) { writer.undoSet(set.id) }
        Unit
    }

    @Test
    fun `applySet refuses the whole set when a file is stale or moves overlap`() = runBlocking {
        put("a.txt", "a")
        put("b.txt", "b")
        put("d/x.txt", "x")
        val e = refused(409) {
            writer.applySet("t", listOf(FileChange("a.txt", "a", "A"), FileChange("b.txt", "old", "B")))
        }
        // a.txt's change was valid, yet the whole set was refused and a.txt keeps "a".
        assertEquals("b.txt has changed since this change was worked out. Nothing was changed.", e.message)
        // The second move names a file inside the folder that the first move takes, so the set is
        // refused.
        refused(400) { writer.applySet("t", emptyList(), listOf(FileMove("d", "e"), FileMove("d/x.txt", "y.txt"))) }
        // A folder cannot be moved into itself.
        refused(400) { writer.applySet("t", emptyList(), listOf(FileMove("d", "d/e"))) }
        // The target b.txt already exists.
        refused(409) { writer.applySet("t", emptyList(), listOf(FileMove("a.txt", "b.txt"))) }
        // The source does not exist.
        refused(404) { writer.applySet("t", emptyList(), listOf(FileMove("none", "z"))) }
        // A change cannot name a file at the old path of a folder being moved.
        refused(400) { writer.applySet("t", listOf(FileChange("d/x.txt", "x", "X")), listOf(FileMove("d", "e"))) }
        assertEquals("a", text("a.txt"))
        assertEquals("x", text("d/x.txt"))
        assertTrue(heard.isEmpty())
    }

    @Test
    fun `a set that fails part-way puts back the steps already done`() = runBlocking {
        put("a.txt", "a")
        put("m.txt", "m")
        // a.txt is a file, so a.txt/b.txt cannot be written after the move and the first write.
        val e = refused(500) {
            writer.applySet(
                "t",
                listOf(FileChange("a.txt", "a", "A"), FileChange("a.txt/b.txt", null, "B")),
                listOf(FileMove("m.txt", "n/m.txt")),
            )
        }
        // After the failure, the move and the first write are both rolled back and no change is
        // reported.
        assertTrue(e.message.endsWith("Nothing was changed."), e.message)
        assertEquals("a", text("a.txt"))
        assertEquals("m", text("m.txt"))
        assertFalse(dir.resolve("n").exists())
        assertTrue(heard.isEmpty())
    }

    @Test
    fun `undo and undoSet are refused after a later edit of the same file`() = runBlocking {
        put("a.txt", "a")
        val edit = writer.save("a.txt", "b", writer.read("a.txt").version)
        val set = writer.applySet("t", listOf(FileChange("a.txt", "b", "c")))
        writer.save("a.txt", "d", writer.read("a.txt").version)
        // The later save means a.txt no longer holds what the edit or the set wrote, so neither
        // can be undone.
        refused(409) { writer.undo(edit.id) }
        refused(409) { writer.undoSet(set.id) }
        assertEquals("d", text("a.txt"))
    }

    @Test
    fun `detail, recent and lastAuthor read the history back`() = runBlocking {
        put("a.txt", "one\n")
        val first = writer.replace("a.txt", "one", "two", author = Author.ASSISTANT)
        // The second edit is made at 20,000, the first at 10,000.
        clock = 20_000L
        val second = writer.save("a.txt", "three\n", writer.read("a.txt").version, author = Author.USER)
        val detail = writer.detail(first.id)
        assertEquals(first, detail.edit)
        assertEquals("one\n", detail.before)
        assertEquals("two\n", detail.after)
        // recent lists the newest first; a limit of 1 keeps only the newest.
        assertEquals(listOf(second, first), writer.recent())
        assertEquals(listOf(second), writer.recent(1))
        // The clock is still 20,000 and USER's save was made then, so a 5,000 window finds it; a
        // negative window finds nothing, and b.txt has no edits.
        assertEquals("user", writer.lastAuthor("a.txt", 5_000))
        assertNull(writer.lastAuthor("a.txt", -1))
        assertNull(writer.lastAuthor("b.txt", 5_000))
        refused(404) { writer.detail("none") }
        Unit
    }

    @Test
    fun `the histories drop the oldest and keep the newest`() = runBlocking {
        put("a.txt", "aaaa")
        val long = "d".repeat(24)
        val w = writer(keepChars = 20)
        val first = w.replace("a.txt", "aaaa", "bbbb")
        val second = w.replace("a.txt", "bbbb", "cccc")
        val third = w.replace("a.txt", "cccc", long)
        // Only the newest edit is kept, though its 24 d's alone are over the budget of 20; the two
        // older ones are dropped.
        assertEquals(listOf(third), w.recent())
        refused(404) { w.undo(second.id) }
        refused(404) { w.detail(first.id) }
        // Sets get a quarter of the budget: five chars.
        val setA = w.applySet("a", listOf(FileChange("a.txt", long, "e")))
        val setB = w.applySet("b", listOf(FileChange("a.txt", "e", "f")))
        // Adding setB dropped setA, which can no longer be found or undone; setB is kept, and
        // undoing it puts back "e".
        assertNull(w.changeSet(setA.id))
        refused(404) { w.undoSet(setA.id) }
        w.undoSet(setB.id)
        assertEquals("e", text("a.txt"))
    }

    @Test
    fun `a stale version is refused on save and delete`() = runBlocking {
        put("a.txt", "one")
        val version = writer.read("a.txt").version
        put("a.txt", "changed by hand")
        // The file changed after the version was read, so save and delete are refused; a null
        // version is refused because the file exists.
        refused(409) { writer.save("a.txt", "two", version) }
        refused(409) { writer.delete("a.txt", version) }
        refused(409) { writer.save("a.txt", "two", null) }
        Files.delete(dir.resolve("a.txt"))
        // A file deleted after the read is also refused with 409.
        refused(409) { writer.save("a.txt", "two", version) }
        assertTrue(heard.isEmpty())
    }

    @Test
    fun `paths outside the folder, under git or through a link out are refused`(@TempDir outside: Path) = runBlocking {
        Files.writeString(outside.resolve("secret.txt"), "s")
        // out links to a folder outside, and link.txt links to a file inside.
        Files.createSymbolicLink(dir.resolve("out"), outside)
        put("in.txt", "in")
        Files.createSymbolicLink(dir.resolve("link.txt"), dir.resolve("in.txt"))
        refused(403) { writer.read("../x.txt") }
        refused(403) { writer.read(outside.resolve("secret.txt").toString()) }
        // A .git or .svn folder is refused at any depth.
        refused(403) { writer.create(".git/config", "x") }
        refused(403) { writer.create("sub/.svn/x", "x") }
        refused(403) { writer.read("out/secret.txt") }
        refused(403) { writer.create("out/new.txt", "x") }
        refused(400) { writer.create("  ", "x") }
        // A link that stays inside is followed: the write goes to in.txt and link.txt stays a
        // link.
        writer.save("link.txt", "through", writer.read("link.txt").version)
        assertTrue(Files.isSymbolicLink(dir.resolve("link.txt")))
        assertEquals("through", text("in.txt"))
        // An absolute path inside the folder is accepted once a/.. is resolved.
        assertEquals("through", writer.read(dir.resolve("a/../in.txt").toString()).text)
    }

    @Test
    fun `a binary or non UTF-8 file is refused`() {
        dir.resolve("bin").writeBytes(byteArrayOf(1, 0, 2))
        dir.resolve("latin").writeBytes(byteArrayOf(0x63, 0xe9.toByte()))
        // A zero byte marks bin as binary and latin is not valid UTF-8, so both give 415, while a
        // NUL in new text gives 400.
        refused(415) { writer.read("bin") }
        refused(415) { writer.replace("latin", "c", "d") }
        refused(400) { writer.create("nul.txt", "a\u0000b") }
    }

    @Test
    fun `a CRLF file is written back with CRLF`() = runBlocking {
        put("w.txt", "one\r\ntwo\r\n")
        val read = writer.read("w.txt")
        // CRLF is turned into LF on read, and the new text is written back with CRLF.
        assertEquals("one\ntwo\n", read.text)
        assertEquals("crlf", read.newline)
        writer.save("w.txt", "one\nthree\n", read.version)
        assertEquals("one\r\nthree\r\n", text("w.txt"))
        // The snippet is matched in its LF form.
        writer.replace("w.txt", "three\n", "four\nfive\n")
        assertEquals("one\r\nfour\r\nfive\r\n", text("w.txt"))
    }

    @Test
    fun `TextReplacement refuses what it cannot place and retries without line numbers`() {
        // The arguments are text, old, new, all and file name; the name appears in the message.
        fun refusal(old: String, new: String) =
            assertThrows<CodeWriterException> { TextReplacement.apply("a\nb\na\n", old, new, false, "f") }
        // Absent text gives 409, and identical old and new text or an empty old text gives 400.
        assertEquals(409, refusal("c", "d").status)
        assertEquals("old_text appears 2 times in f.", refusal("a", "d").message)
        assertEquals(400, refusal("b", "b").status)
        assertEquals(400, refusal("", "b").status)
        // Here the old and new text differ only in their line prefix, and the call is refused with
        // 400.
        assertEquals(400, refusal("  2 | b", "  3 | b").status)
        assertEquals("d\nb\nd\n", TextReplacement.apply("a\nb\na\n", "a", "d", true, "f"))
        // The old text with its prefix is not found as written, so it is retried with the "  N | "
        // prefixes removed, and the b line becomes c and d.
        assertEquals("a\nc\nd\na\n", TextReplacement.apply("a\nb\na\n", "  2 | b", "  2 | c\n  3 | d", false, "f"))
    }
}
