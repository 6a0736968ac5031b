package com.altatix.codewriter

/** One file a turn touched. */
data class TurnFile(val file: String, val before: String?, val after: String?, val state: FileState, val settled: Boolean)
