package com.altatix.codewriter

/** A rename of [from] to [to]. */
data class FileMove(val from: String, val to: String)
