package com.altatix.codewriter

/**
 * Sealed, so every `when` over steps must handle both Write and Move, and adding a kind breaks
 * those places until they handle it.
 */
sealed interface SetStep {
    /** A plain edit of one file. */
    class Write(
        /** The file to write. */
        val target: WorkspaceFile,
        val before: String?,
        /** The exact bytes [before] stands for, when known. */
        val beforeBytes: ByteArray?,
        val after: String?,
        /** The exact bytes [after] stands for, when known. */
        val afterBytes: ByteArray?,
        /** Whether [after] is written with CRLF newlines. */
        val crlf: Boolean,
        val id: String,
    ) : SetStep

    /** A move of a whole file. */
    class Move(
        /** Where the file is now. */
        val from: WorkspaceFile,
        /** Where it goes. */
        val to: WorkspaceFile,
    ) : SetStep {
        /** Folders this move made. */
        var madeFolders: List<String> = emptyList()
    }
}
