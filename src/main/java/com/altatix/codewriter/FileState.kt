/*
 * Enumerates three states a file can be in, in declared order.
 */
package com.altatix.codewriter

enum class FileState {
    INTENDED,
    ORIGINAL,
    CHANGED,
}
