package com.altatix.codewriter

/** A file that could not be changed as expected, with the [reason]. */
data class FileConflict(val path: String, val missing: Boolean, val reason: String)
