@file:JvmName("CodeWriterKt")

package com.altatix.codewriter

/** The largest picture accepted for storing. */
const val MAX_PICTURE_BYTES: Int = 10 * 1024 * 1024
