package com.altatix.client.response

/** One recorded [edit] with the whole text of the file [before] and [after] it. */
data class EditDetailResponse(val edit: EditResponse, val before: String, val after: String)
