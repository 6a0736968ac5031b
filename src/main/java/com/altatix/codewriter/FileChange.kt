package com.altatix.codewriter

/** One file of an atomic write — full [next] text to put, or `null` to delete, vetted against [expected]. */
data class FileChange(val path: String, val expected: String?, val next: String?)
