package com.altatix.codewriter

/**
 * Where an entry stands: [INTENDED], [WRITTEN] or [FAILED].
 */
enum class JournalState(val id: String) {
    /**
     * These ids are the stored form. Renaming one makes existing rows read back as INTENDED.
     */
    INTENDED("intended"),
    WRITTEN("written"),
    FAILED("failed");

    companion object {
        /** An unrecognized state reads as intended. */
        fun of(id: String): JournalState = entries.firstOrNull { it.id == id } ?: INTENDED
    }
}
