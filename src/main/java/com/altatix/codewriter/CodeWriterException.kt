package com.altatix.codewriter

/** Why an edit could not land. The [status] reads like an HTTP status, and [hint] is an optional
 *  suggestion for the user. */
class CodeWriterException(val status: Int, override val message: String, val hint: String? = null) :
  RuntimeException(message)
