package com.altatix.codewriter

import com.altatix.client.response.EditDetailResponse
import com.altatix.client.response.EditResponse
import com.altatix.client.response.FileTextResponse

/**
 * Edits to files of a project, addressed by path.
 *
 * [apply] and [applySet] change many files together, [recent] reads recent edits back,
 * [lastAuthor] tells who last touched a file, and [undo] reverses a change.
 */
interface CodeWriter {
  /** The text of a file together with the version it was read at, so a later [save] can guard
   *  against a writer that changed the file in between. */
  suspend fun read(path: String): FileTextResponse

  /** Writes new [text] over [path], expecting the file to still be at [version]. */
  suspend fun save(path: String, text: String, version: String?, author: Author = Author.USER,
    turnId: String? = null): EditResponse

  /** Replaces the snippet [old] with [replacement] in [path], every occurrence when [all] is set. */
  suspend fun replace(path: String, old: String, replacement: String, all: Boolean = false,
    author: Author = Author.ASSISTANT, turnId: String? = null): EditResponse

  /** Creates a file at [path] with [text]. */
  suspend fun create(path: String, text: String, author: Author = Author.ASSISTANT,
                     turnId: String? = null): EditResponse

  /** Stores picture [bytes] at [path] and returns a path to reference it by. Not supported unless
   *  overridden. */
  suspend fun createPicture(path: String, bytes: ByteArray): String =
    throw CodeWriterException(501, "Pictures cannot be written here.")

  /** Deletes a file given [version], the version from [read].
   *  @return the deletion as an [EditResponse]. */
  suspend fun delete(path: String, version: String, author: Author = Author.USER,
                     turnId: String? = null): EditResponse

  /** Reverses a change by its [EditResponse.id]. */
  suspend fun undo(id: String): EditResponse

  /** Applies many changes and reports what landed and what conflicted. */
  suspend fun apply(changes: List<FileChange>, author: Author = Author.USER, turnId: String? = null):
    ChangeSetResult

  /** Applies [changes] and [moves] as one change set, titled for the UI. */
  suspend fun applySet(title: String, changes: List<FileChange>, moves: List<FileMove> = emptyList(),
    author: Author = Author.USER, turnId: String? = null): ChangeSet

  /** Undoes a whole set by its [ChangeSet.id]. */
  suspend fun undoSet(id: String): ChangeSet

  /** The change set [id] from the kept history, or null. */
  fun changeSet(id: String): ChangeSet?

  /** @return the recorded edits for a chat turn as file changes. */
  suspend fun changes(turnId: String): List<TurnFile>

  /** Reads back one recorded edit. */
  fun detail(id: String): EditDetailResponse

  /** @return the author of the last change to [path] within [withinMs], or null. */
  fun lastAuthor(path: String, withinMs: Long): String?

  /** @return up to [limit] recent edits. */
  fun recent(limit: Int = 50): List<EditResponse>
}

/** The largest picture accepted for storing. */
const val MAX_PICTURE_BYTES: Int = 10 * 1024 * 1024
