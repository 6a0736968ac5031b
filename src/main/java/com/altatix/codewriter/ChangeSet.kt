package com.altatix.codewriter

import com.altatix.client.response.EditResponse

/**
 * One recorded grouping of changes: the file [moves] and [edits] made together under a [title].
 */
data class ChangeSet(
  val id: String,
  val title: String,
  val author: String,
  val turnId: String?,
  val moves: List<FileMove>,
  val edits: List<EditResponse>,
  val at: Long,
  // True once this set has been undone. It stays in the history and cannot be undone again.
  val undone: Boolean = false,
) {
  /**
   * Edited files, then move targets, each listed once in first-seen order; move sources are left
   * out.
   */
  val files: List<String> get() = (edits.map { it.file } + moves.map { it.to }).distinct()
}
