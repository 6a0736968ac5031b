package com.altatix.client.response

/** One recorded edit of [file]: where its text changed ([startLine], the [removed] and [inserted] lines), who made it and
 *  when, and the [version] the file was left at. */
data class EditResponse(
    val id: String,
    val file: String,
    val author: String,
    val turnId: String?,
    val created: Boolean,
    val version: String,
    val startLine: Int,
    val removed: List<String>,
    val inserted: List<String>,
    val at: Long,
    val deleted: Boolean = false,
    val changeSet: String? = null,
    val undone: Boolean = false,
)
