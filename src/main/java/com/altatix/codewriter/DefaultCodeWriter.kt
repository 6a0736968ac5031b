package com.altatix.codewriter

import com.altatix.client.response.EditDetailResponse
import com.altatix.client.response.EditResponse
import com.altatix.client.response.FileTextResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The workspace's file write boundary.
 *
 * All operations serialize through one lock, so version checks and the bytes
 * written stay consistent. Disk work is dispatched to the IO dispatcher.
 *
 * @param root the opened directory.
 * @param keepChars how much text the undo histories keep.
 */
class DefaultCodeWriter(
    root: () -> Path,
    private val onChanged: (String) -> Unit = {},
    keepChars: Long = 32_000_000L,
    private val now: () -> Long = System::currentTimeMillis,
    private val journal: EditJournal = EditJournal.NONE,
) : CodeWriter {
    private val paths = WorkspacePaths(root)
    private val history = EditHistory(keepChars, now)
    // Change sets get a quarter of the text budget: 32,000,000 by default gives 8,000,000.
    private val sets = ChangeSetHistory(keepChars / 4)
    private val lock = Mutex()
    private val pictures = setOf("png", "jpg", "jpeg", "gif", "webp", "svg")

    // Reads do not take the lock. Text and version come from the same bytes, so they agree even if
    // a write follows.
    override suspend fun read(path: String): FileTextResponse =
        runInterruptible(Dispatchers.IO) {
            val target = paths.resolve(path)
            if (!target.isRegularFile()) throw CodeWriterException(404, "${target.relative} does not exist.")
            val bytes = target.readBytes()
            val decoded = TextCodec.decode(bytes, target.relative)
            FileTextResponse(
                target.relative,
                decoded.text,
                versionOf(bytes),
                if (decoded.crlf) "crlf" else "lf",
            )
        }

    override suspend fun save(
        path: String,
        text: String,
        version: String?,
        author: Author,
        turnId: String?,
    ): EditResponse =
        edit {
            val target = paths.resolve(path)
            val exists = target.exists()
            // A null version means a new file. Its before-version is DELETED.
            if (version == null) {
                if (exists) {
                    throw CodeWriterException(
                        409,
                        "${target.relative} already exists.",
                        "open it and save from there.",
                    )
                }
                return@edit write(target, null, DELETED, text, false, author, turnId)
            }
            if (!exists) {
                throw CodeWriterException(
                    409,
                    "${target.relative} was deleted since it was opened.",
                    "save it again to create it, or close it.",
                )
            }
            val bytes = target.readBytes()
            // The optimistic check: the bytes on disk must hash to the version the caller read.
            if (versionOf(bytes) != version) throw changedError(target.relative)
            val decoded = TextCodec.decode(bytes, target.relative)
            write(target, decoded.text, version, text, decoded.crlf, author, turnId)
        }

    override suspend fun replace(
        path: String,
        old: String,
        replacement: String,
        all: Boolean,
        author: Author,
        turnId: String?,
    ): EditResponse =
        edit {
            val target = paths.resolve(path)
            if (!target.isRegularFile()) {
                throw CodeWriterException(
                    404,
                    "${target.relative} does not exist.",
                    "check the path with list_files or search_code, or " +
                        "make it with create_file.",
                )
            }
            val bytes = target.readBytes()
            val decoded = TextCodec.decode(bytes, target.relative)
            val after =
                TextReplacement.apply(decoded.text, old, replacement, all, target.relative)
            write(
                target,
                decoded.text,
                versionOf(bytes),
                after,
                decoded.crlf,
                author,
                turnId,
            )
        }

    override suspend fun create(
        path: String,
        text: String,
        author: Author,
        turnId: String?,
    ): EditResponse =
        edit {
            val target = paths.resolve(path)
            if (target.exists()) {
                throw CodeWriterException(
                    409,
                    "${target.relative} already exists.",
                    "change it with edit_file instead.",
                )
            }
            write(target, null, DELETED, text, false, author, turnId)
        }

    override suspend fun createPicture(path: String, bytes: ByteArray): String =
        edit {
            val target = paths.resolve(path)
            // The extension is lowercased, so A.PNG passes. A name with no dot gives "" and is
            // refused.
            val extension = target.relative.substringAfterLast('.', "").lowercase()
            if (extension !in pictures) {
                throw CodeWriterException(
                    422,
                    "${target.relative} is not a picture: only ${pictures.joinToString()} are written.",
                )
            }
            // The size shown is whole KB, rounded down.
            if (bytes.isEmpty() || bytes.size > MAX_PICTURE_BYTES) {
                throw CodeWriterException(422, "A picture is written up to 10 MB; this one is ${bytes.size / 1024} KB.")
            }
            // Pictures are made, not edited: a picture at the path is
            // never overwritten.
            if (target.exists()) throw CodeWriterException(409, "${target.relative} already exists.")
            target.write(bytes, creating = true)
            // Pictures are binary: the observer sees the file, but no
            // history of it is kept.
            onChanged(target.relative)
            target.relative
        }

    override suspend fun delete(
        path: String,
        version: String,
        author: Author,
        turnId: String?,
    ): EditResponse =
        edit {
            val target = paths.resolve(path)
            if (!target.isRegularFile()) throw CodeWriterException(404, "${target.relative} does not exist.")
            val bytes = target.readBytes()
            if (versionOf(bytes) != version) {
                throw CodeWriterException(
                    409,
                    "${target.relative} changed on disk since it was read.",
                    "look at it again first.",
                )
            }
            val decoded = TextCodec.decode(bytes, target.relative)
            remove(target, decoded.text, version, decoded.crlf, author, turnId)
        }

    override suspend fun undo(id: String): EditResponse =
        edit {
            val entry = history.forUndo(id)
            val target = paths.resolve(entry.response.file)
            // An edit that deleted the file matches a file that is still gone.
            val version = target.bytesOrNull()?.let { versionOf(it) } ?: DELETED
            if (version != entry.response.version) {
                throw CodeWriterException(
                    409,
                    "${target.relative} changed after that edit.",
                    "undo the later edits first, or change it by hand.",
                )
            }
            val response =
                if (entry.before == null) {
                    remove(target, entry.after.orEmpty(), entry.response.version, entry.crlf, Author.USER, null)
                } else {
                    write(target, entry.after, entry.response.version, entry.before, entry.crlf, Author.USER, null)
                }
            // The entry is marked only after the disk change succeeded.
            entry.markUndone()
            response
        }

    override suspend fun apply(
        changes: List<FileChange>,
        author: Author,
        turnId: String?,
    ): ChangeSetResult =
        edit {
            // Validate every path before any version: a malformed batch
            // is rejected whole, never half-checked.
            val targets = changes.map { paths.resolve(it.path) }
            // Duplicates are found by resolved relative path, so two spellings of one file
            // collide.
            val dup = targets.groupBy { it.relative }.values.firstOrNull { it.size > 1 }
            if (dup != null) {
                throw CodeWriterException(400, "${dup.first().relative} is named twice in one change.")
            }
            // Accept a file already in its intended state — that is
            // also how a half-finished change is re-submitted.
            val conflicts =
                changes.indices.mapNotNull { index -> conflict(changes[index], targets[index]) }
            if (conflicts.isNotEmpty()) {
                // The rest are the paths that had no conflict and were not written.
                val rest = changes.map(FileChange::path).filter { p -> conflicts.none { it.path == p } }
                return@edit ChangeSetResult(emptyList(), conflicts, rest)
            }
            val applied = mutableListOf<String>()
            for ((index, change) in changes.withIndex()) {
                // The disk can change between the first pass and this one, so each file is checked
                // again. A conflict found now stops the batch: files already written stay written,
                // and the files after it are named as not attempted.
                val conflict = conflict(change, targets[index])
                if (conflict != null) {
                    return@edit ChangeSetResult(applied, listOf(conflict), changes.drop(index + 1).map(FileChange::path))
                }
                put(change, targets[index], author, turnId)
                applied += change.path
            }
            ChangeSetResult(applied, emptyList(), emptyList())
        }

    override suspend fun applySet(
        title: String,
        changes: List<FileChange>,
        moves: List<FileMove>,
        author: Author,
        turnId: String?,
    ): ChangeSet =
        edit {
            if (changes.isEmpty() && moves.isEmpty()) {
                throw CodeWriterException(400, "There is nothing to change.")
            }

            // Every path is resolved before any file is touched.
            val moving = moves.map { SetStep.Move(paths.resolve(it.from, folders = true), paths.resolve(it.to, folders = true)) }
            checkMoves(moving)

            val index = MoveIndex(moving)
            val targets = changes.map { paths.resolve(it.path) }
            val dup = targets.groupBy { it.relative }.values.firstOrNull { it.size > 1 }
            if (dup != null) {
                throw CodeWriterException(400, "${dup.first().relative} is named twice in one change.")
            }

            // Check every change before changing any file, and name
            // every stale file at once: a half-done set would be a set
            // with no truth.
            val stale = mutableListOf<String>()
            val writes = mutableListOf<SetStep.Write>()
            for (i in changes.indices) {
                val change = changes[i]
                val target = targets[i]
                // A file being moved away must be named by its destination.
                if (index.movingFrom(target.relative) != null) {
                    throw CodeWriterException(
                        400,
                        "${target.relative} is moved by this change: name it by where it goes.",
                    )
                }
                // A file that lands here by a move is read where it is now.
                val landing = index.landingAt(target.relative)
                val origin = if (landing != null) {
                    paths.resolve(index.origin(target.relative, landing))
                } else {
                    target
                }
                // Inside this loop, now is the file's current state and shadows the clock.
                val now = current(origin)
                if (now.text != change.expected) {
                    stale += target.relative
                    continue
                }
                // A null next means delete. The new text takes the line endings the file has now;
                // a file that does not exist yet gets LF.
                val after = change.next?.let { TextCodec.encode(it, now.crlf, target.relative) }
                // A change that leaves the text as it is adds no write step, and so no history or
                // signal.
                if (now.text != after?.text) {
                    writes +=
                        SetStep.Write(
                            target,
                            now.text,
                            now.bytes,
                            after?.text,
                            after?.bytes,
                            now.crlf,
                            UUID.randomUUID().toString(),
                        )
                }
            }
            // Three stale files give "a and 2 more files have"; two give "a and 1 more file have".
            if (stale.isNotEmpty()) {
                val named =
                    if (stale.size == 1) {
                        "${stale[0]} has"
                    } else {
                        "${stale[0]} and ${stale.size - 1} more ${if (stale.size == 2) "file have" else "files have"}"
                    }
                throw CodeWriterException(
                    409,
                    "$named changed since this change was worked out. Nothing was changed.",
                    "work it out again.",
                )
            }

            // The set id is made only after every check has passed. Each write has its own id, for
            // the journal and history.
            val id = UUID.randomUUID().toString()
            // Moves run before writes, so a write aimed at a landing path meets the file already
            // moved there. Its beforeBytes were read at the origin, and they are the same bytes.
            carryOut(moving + writes, author, turnId)
            val result = finish(id, title, moving, writes, author, turnId)
            sets.add(
                KeptSet(
                    result.first,
                    result.second,
                    moving.flatMap(SetStep.Move::madeFolders),
                ),
            )
            result.first
        }

    override suspend fun undoSet(id: String): ChangeSet =
        edit {
            val kept = sets.forUndo(id)
            val writes =
                kept.writes.map { write->
                    val target = paths.resolve(write.path)
                    val bytes = target.bytesOrNull()
                    val version = bytes?.let { versionOf(it) } ?: DELETED
                    // Every write is checked against the version it left before anything is
                    // undone. One stale file stops the whole undo.
                    if (version != write.afterVersion) {
                        throw CodeWriterException(
                            409,
                            "${target.relative} changed after that change. Nothing was undone.",
                            "undo the later edits first, or change it by hand.",
                        )
                    }
                    val before = write.before?.let { TextCodec.encode(it, write.crlf, target.relative) }
                    SetStep.Write(target, write.after, bytes, before?.text, before?.bytes, write.crlf, UUID.randomUUID().toString())
                }
            val moves =
                kept.set.moves.asReversed().map {
                    SetStep.Move(paths.resolve(it.to, folders = true), paths.resolve(it.from, folders = true))
                }
            // Unmoving is the same kind of move going back, checked the
            // same way.
            checkMoves(moves)
            // Writes are undone before the moves, the reverse of how the set was carried out,
            // because the writes landed at the moved paths.
            carryOut(writes + moves, Author.USER, null)
            // Removing the folders the set made is tidying, not undoing.
            moves.firstOrNull()?.from?.removeEmpty(kept.madeFolders)
            // The undo is recorded in the history as edits of its own.
            finish(null, "Undo ${kept.set.title}", moves, writes, Author.USER, null)
            // The set is marked undone only after carryOut and finish have returned. If either
            // throws, the set can still be undone.
            kept.set = kept.set.copy(undone = true)
            kept.set
        }

    override fun changeSet(id: String): ChangeSet? = sets.find(id)

    // A move needs somewhere to go: the source must exist, the
    // destination must be free, and nothing may be moved onto itself,
    // into itself, or overlap another move.
    private fun checkMoves(moves: List<SetStep.Move>) {
        for (move in moves) {
            // A source passes when either check finds it.
            if (!move.from.exists() && !move.from.isFolder()) {
                throw CodeWriterException(404, "${move.from.relative} does not exist.")
            }
            if (move.from.relative == move.to.relative) {
                throw CodeWriterException(400, "${move.from.relative} is moved onto itself.")
            }
            if (move.to.within(move.from)) {
                throw CodeWriterException(400, "${move.from.relative} cannot be moved into itself.")
            }
            // Freeness is decided now, not when the move is reached:
            // half a move would be a move that cannot be undone.
            if (move.to.exists()) {
                throw CodeWriterException(409, "${move.to.relative} already exists.", "choose another name.")
            }
        }
        // Overlap is checked only after every single move has passed.
        val pair = MoveIndex.overlap(moves)
        if (pair != null) {
            throw CodeWriterException(400, "${pair.first.from.relative} and ${pair.second.from.relative} overlap in one change.")
        }
    }

    // Carries a set out on disk, all of it or none of it. A set is
    // one change or it is nothing: half of one would be a set whose
    // truth could not be named.
    private fun carryOut(
        steps: List<SetStep>,
        author: Author,
        turnId: String?,
    ) {
        // Only completed steps are listed here, so a step that threw partway is not turned back.
        val done = mutableListOf<SetStep>()
        try {
            for (step in steps) {
                when (step) {
                    is SetStep.Move -> step.madeFolders = step.from.moveTo(step.to)
                    is SetStep.Write -> {
                        val beforeVersion = step.beforeBytes?.let { versionOf(it) } ?: DELETED
                        val afterVersion = step.afterBytes?.let { versionOf(it) } ?: DELETED
                        journaled(
                            JournalEntry(
                                step.id,
                                step.target.root.toString(),
                                step.target.relative,
                                author.id,
                                turnId ?: "",
                                beforeVersion,
                                afterVersion,
                                step.before,
                                step.after,
                                step.crlf,
                                JournalState.INTENDED,
                                now(),
                            ),
                        ) {
                            if (step.afterBytes == null) {
                                step.target.delete()
                            } else {
                                step.target.write(step.afterBytes, creating = step.before == null)
                            }
                        }
                    }
                }
                done += step
            }
        } catch (cause: Exception) {
            // Turn back what was done, newest first; whatever cannot be
            // put back is named.
            val stuck = buildList {
                for (step in done.reversed()) {
                    runCatching {
                        when (step) {
                            is SetStep.Move -> {
                                step.to.moveTo(step.from)
                                step.to.removeEmpty(step.madeFolders)
                            }
                            is SetStep.Write -> {
                                // The bytes from before are put back, or the file is deleted when
                                // it did not exist before.
                                step.beforeBytes?.let { step.target.write(it, creating = false) }
                                    ?: step.target.delete()
                                // The journal is told this write did not stay.
                                if (!turnId.isNullOrEmpty()) {
                                    runCatching { journal.settle(step.id, JournalState.FAILED) }
                                }
                            }
                        }
                    }.onFailure {
                        add(
                            when (step) {
                                is SetStep.Move -> step.to.relative
                                is SetStep.Write -> step.target.relative
                            },
                        )
                    }
                }
            }
            // A rollback that leaves files stuck is reported as 500, naming them. Otherwise the
            // original status and hint are kept and the message adds that nothing was changed.
            if (stuck.isNotEmpty()) {
                throw CodeWriterException(
                    500,
                    "The change stopped part-way, and ${stuck.joinToString()} could not be put back (${cause.message}).",
                    "check ${if (stuck.size == 1) "it" else "them"} by hand.",
                )
            }
            if (cause is CodeWriterException) {
                throw CodeWriterException(
                    cause.status,
                    cause.message + " Nothing was changed.",
                    cause.hint,
                )
            }
            throw CodeWriterException(
                500,
                "The change could not be made (${cause.message}). Nothing was changed.",
            )
        }
    }

    // Keeps what undo needs, signals every touched file once, and
    // builds the set's record.
    private fun finish(
        // null when this finish records an undo
        setId: String?,
        title: String,
        moves: List<SetStep.Move>,
        writes: List<SetStep.Write>,
        author: Author,
        turnId: String?,
    ): Pair<ChangeSet, List<KeptWrite>> {
        val edits =
            writes.map { write->
                history.record(
                    write.target.relative,
                    write.before,
                    write.after,
                    write.crlf,
                    write.afterBytes?.let { versionOf(it) } ?: DELETED,
                    author,
                    turnId,
                    creation = write.before == null,
                    deletion = write.after == null,
                    turnEditId = write.id,
                    setId = setId,
                )
            }
        // Each touched path is signalled once. A moved file keeps both
        // names: a folder moves every file in it, so the places they
        // left are signalled as well as where they landed.
        val touched = buildSet {
            for (move in moves) {
                for (f in move.to.files()) {
                    // A destination file is mapped back to its old name by swapping the
                    // destination prefix for the source. Moving a to b, with b/x.kt, signals both
                    // a/x.kt and b/x.kt.
                    add(move.from.relative + f.removePrefix(move.to.relative))
                    add(f)
                }
            }
            for (write in writes) add(write.target.relative)
        }
        for (path in touched) onChanged(path)
        // An undo passes a null setId, so its record carries an empty id.
        val set = ChangeSet(
            setId.orEmpty(),
            title,
            author.id,
            turnId,
            moves.map { FileMove(it.from.relative, it.to.relative) },
            edits,
            now(),
        )
        // The after-version kept here is what undoSet compares against the disk.
        val kept =
            writes.map {
                KeptWrite(
                    it.target.relative,
                    it.before,
                    it.after,
                    it.crlf,
                    it.afterBytes?.let { bytes -> versionOf(bytes) } ?: DELETED,
                )
            }
        return set to kept
    }

    override suspend fun changes(turnId: String): List<TurnFile> =
        edit {
            // Edits still marked intended are settled by what the disk
            // holds now: written if it matches their result, failed if it
            // still matches what they started from.
            journal.byTurn(turnId).groupBy { it.workspace to it.file }.values
                .mapNotNull { raw ->
                    val first = raw.first()
                    val file = Path.of(first.workspace).resolve(first.file)
                    // UNREADABLE is not DELETED, so a file that could not be read is never taken
                    // for one the edits deleted.
                    val present = versionNow(file)
                    val edits =
                        raw.mapIndexed { index, edit ->
                            if (edit.state != JournalState.INTENDED) return@mapIndexed edit
                            // What this edit left is what the next one began
                            // from, or what is here now if it is the last.
                            val seen = raw.getOrNull(index + 1)?.beforeVersion ?: present
                            when {
                                // The written branch is tested first, so an edit whose before and
                                // after versions are both seen is settled as written, not failed.
                                seen == edit.afterVersion -> {
                                    // Settle it in the journal as well as here.
                                    runCatching { journal.settle(edit.id, JournalState.WRITTEN) }
                                    edit.copy(state = JournalState.WRITTEN)
                                }
                                seen == edit.beforeVersion -> {
                                    runCatching { journal.settle(edit.id, JournalState.FAILED) }
                                    edit.copy(state = JournalState.FAILED)
                                }
                                else -> edit
                            }
                        }
                    // Failed edits are dropped. A file whose edits all failed is left out of the
                    // result.
                    val live = edits.filterNot { it.state == JournalState.FAILED }
                    if (live.isEmpty()) return@mapNotNull null
                    val last = live.last()
                    TurnFile(
                        file = first.file,
                        before = live.first().before,
                        after = last.after,
                        state =
                            when {
                                // The disk is compared with the result of the last live edit
                                // first, then with the start of the first.
                                present == last.afterVersion -> FileState.INTENDED
                                present == live.first().beforeVersion -> FileState.ORIGINAL
                                else -> FileState.CHANGED
                            },
                        settled = live.all { it.state == JournalState.WRITTEN },
                    )
                }
        }

    override fun detail(id: String): EditDetailResponse = history.detail(id)

    override fun lastAuthor(path: String, withinMs: Long): String? = history.lastAuthor(path, withinMs)

    override fun recent(limit: Int): List<EditResponse> = history.recent(limit)

    // The block is a plain function, so it cannot suspend or call edit again while holding the
    // Mutex, which is not reentrant. It blocks an IO thread for the whole operation.
    private suspend fun <T> edit(block: () -> T): T =
        withContext(Dispatchers.IO) { lock.withLock { block() } }

    private fun write(
        target: WorkspaceFile,
        before: String?,
        beforeVersion: String,
        after: String,
        crlf: Boolean,
        author: Author,
        turnId: String?,
    ): EditResponse {
        val encoded = TextCodec.encode(after, crlf, target.relative)
        val version = versionOf(encoded.bytes)
        // The compare uses the encoded text, not the raw argument. When nothing changes, history
        // is still recorded, but the disk, journal and observer are not touched.
        if (before == encoded.text) {
            return history.record(
                target.relative,
                before,
                encoded.text,
                crlf,
                version,
                author,
                turnId,
                creation = false,
                keep = false,
            )
        }
        // The change is journaled before it is made: a change that did
        // happen and was not recorded is what "made this turn" must never miss.
        val editId = UUID.randomUUID().toString()
        journaled(
            JournalEntry(
                editId,
                target.root.toString(),
                target.relative,
                author.id,
                turnId ?: "",
                beforeVersion,
                version,
                before,
                encoded.text,
                crlf,
                JournalState.INTENDED,
                now(),
            ),
        ) {
            // The write creates the file only when there was no earlier text.
            target.write(encoded.bytes, creating = before == null)
        }
        val response =
            history.record(
                target.relative,
                before,
                encoded.text,
                crlf,
                version,
                author,
                turnId,
                creation = before == null,
                turnEditId = editId,
            )
        // Observers are told only after the history holds the edit.
        onChanged(target.relative)
        return response
    }

    private fun remove(
        target: WorkspaceFile,
        before: String,
        beforeVersion: String,
        crlf: Boolean,
        author: Author,
        turnId: String?,
    ): EditResponse {
        val editId = UUID.randomUUID().toString()
        journaled(
            JournalEntry(
                editId,
                target.root.toString(),
                target.relative,
                author.id,
                turnId ?: "",
                beforeVersion,
                DELETED,
                before,
                null,
                crlf,
                JournalState.INTENDED,
                now(),
            ),
        ) {
            target.delete()
        }
        val response =
            history.record(
                target.relative,
                before,
                null,
                crlf,
                DELETED,
                author,
                turnId,
                creation = false,
                deletion = true,
                turnEditId = editId,
            )
        onChanged(target.relative)
        return response
    }

    // Records a change around the moment it happens, or not at all.
    // An agent's edit must never be lost from "what this turn did", so a turn
    // that edits is journaled; a write that will not journal does not happen.
    // A turn with no id has no place to keep notes, so it writes without one.
    private fun journaled(
        entry: JournalEntry,
        change: () -> Unit,
    ) {
        // With no turn id nothing is journaled. Undo and undoSet pass null, so their writes are
        // never journaled.
        if (entry.turnId.isEmpty()) {
            change()
            return
        }
        try {
            // If the intent cannot be saved, the file is never touched and 503 is thrown.
            journal.intend(entry)
        } catch (cause: Exception) {
            throw CodeWriterException(
                503,
                "${entry.file} was not changed: the record of the change could not be saved (${cause.message}).",
                "try again; if it keeps failing, check the app's data folder has room.",
            )
        }
        // The intent is already journaled here. A failing change is marked FAILED and the original
        // exception is rethrown, not wrapped.
        try {
            change()
        } catch (cause: Exception) {
            // The intent is in the log; mark it failed.
            runCatching { journal.settle(entry.id, JournalState.FAILED) }
            throw cause
        }
        // The change landed. If the outcome cannot be written the record still
        // names the file, and a record that is wrong is better than one that
        // forgets the change.
        runCatching { journal.settle(entry.id, JournalState.WRITTEN) }
    }

    private fun current(target: WorkspaceFile): Current {
        // A missing file reads as no bytes, no text and LF.
        val bytes = target.bytesOrNull() ?: return Current(null, null, false)
        val decoded = TextCodec.decode(bytes, target.relative)
        return Current(bytes, decoded.text, decoded.crlf)
    }

    private fun conflict(
        change: FileChange,
        target: WorkspaceFile,
    ): FileConflict? {
        val now =
            try {
                current(target)
            } catch (cause: CodeWriterException) {
                // A path the engine refuses is a conflict to name, not a
                // failure that leaves the rest of the batch unsaid.
                return FileConflict(change.path, missing = false, cause.message)
            }
        // A file already in the intended state is no conflict.
        if (now.text == change.expected || now.text == change.next) return null
        return when {
            now.text == null -> FileConflict(change.path, missing = true, "${target.relative} was deleted.")
            // A null expected value means the change meant to create the file.
            change.expected == null -> FileConflict(change.path, missing = false, "${target.relative} exists.")
            else -> FileConflict(change.path, missing = false, "${target.relative} changed.")
        }
    }

    private fun put(
        change: FileChange,
        target: WorkspaceFile,
        author: Author,
        turnId: String?,
    ) {
        val now = current(target)
        val next = change.next
        // If the file is already at next, nothing is done. This also covers a delete of a file
        // that is already gone.
        if (now.text == next) return
        val version = now.bytes?.let { versionOf(it) } ?: DELETED
        if (next == null) {
            remove(target, now.text.orEmpty(), version, now.crlf, author, turnId)
        } else {
            write(target, now.text, version, next, now.crlf, author, turnId)
        }
    }

    // The version a file has now: DELETED when it is gone, UNREADABLE
    // when it cannot be read.
    private fun versionNow(file: Path): String =
        runCatching {
            if (!Files.isRegularFile(file)) DELETED else versionOf(Files.readAllBytes(file))
        }.getOrElse { UNREADABLE }

    private fun changedError(path: String): CodeWriterException =
        CodeWriterException(
            409,
            "$path changed on disk since it was opened.",
            "reload it to see the change, then make yours again.",
        )

    private class Current(
        val bytes: ByteArray?,
        val text: String?,
        val crlf: Boolean,
    )

    companion object {
        const val MAX_BYTES = TextCodec.MAX_BYTES

        const val MAX_EDITS = EditHistory.MAX_EDITS

        val PROTECTED = WorkspacePaths.PROTECTED

        const val DELETED = "deleted"

        // What reading the disk says when it cannot be read right now.
        // Distinct from DELETED: "we could not look" must not look like
        // "we looked, and it is gone", or an unreadable file gets
        // presented to the user as a file they just deleted.
        private const val UNREADABLE = "unreadable"

        // A file's version, as TextCodec computes it from its bytes.
        fun versionOf(bytes: ByteArray): String = TextCodec.versionOf(bytes)
    }
}
