package com.altatix.client.response

/** The [text] of a file at [path] with the [version] it was read at; [newline] is "lf" or "crlf". */
data class FileTextResponse(val path: String, val text: String, val version: String, val newline: String)
