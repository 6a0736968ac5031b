package com.altatix.codewriter

/**
 * What one path contributed to a [KeptSet]: its [before] and [after] contents, how to restore
 * the path's line endings, and the version of the current content.
 */
data class KeptWrite(
    val path: String,
    val before: String?,
    val after: String?,
    val crlf: Boolean,
    val afterVersion: String,
)
