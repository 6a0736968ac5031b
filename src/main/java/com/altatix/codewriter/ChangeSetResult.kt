package com.altatix.codewriter

/**
 * The outcome of applying changes: [applied] holds what landed, [conflicts] the files that
 * conflicted, [untouched] the files left alone.
 */
data class ChangeSetResult(
  val applied: List<String>,
  val conflicts: List<FileConflict>,
  val untouched: List<String>,
) {
  /** True when every change landed. */
  val complete: Boolean get() = conflicts.isEmpty() && untouched.isEmpty()
}
