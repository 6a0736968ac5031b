package com.altatix.codewriter

/**
 * Replacing one snippet of text with another.
 *
 * The old text must be found exactly — spaces, tabs and line breaks included — and must appear exactly
 * once unless the edit says to change every one.  A snippet whose first line carries a line-number
 * prefix gets one more try with the prefixes stripped before it is refused.
 */
object TextReplacement {

    /** The changed text.  Throws [CodeWriterException] saying why it refused. */
    fun apply(text: String, old: String, new: String, all: Boolean, name: String): String {
        var needle = old.replace("\r\n", "\n")
        var replacement = new.replace("\r\n", "\n")
        // An empty needle would match at every position.
        if (needle.isEmpty()) {
            throw CodeWriterException(
                400, "old_text is empty.",
                "to add code, put the line it goes after in old_text, and that line plus the new code in new_text.",
            )
        }
        var count = occurrences(text, needle)
        // The prefix retry runs only when the exact text was not found.
        if (count == 0 && NUMBERED.containsMatchIn(needle.lines().first())) {
            val bare = unnumber(needle)
            // The new text is unnumbered only when the stripped old text is found, so "  26 | foo"
            // and "  26 | bar" become "foo" and "bar".
            if (occurrences(text, bare) > 0) { needle = bare; replacement = unnumber(replacement); count = occurrences(text, needle) }
        }
        // Checked after unnumbering, so a pair that differs only in line numbers is still refused.
        if (needle == replacement) {
            throw CodeWriterException(400, "old_text and new_text are the same.", "change something in new_text, or leave the file alone.")
        }
        if (count == 0) throw CodeWriterException(
            409, "old_text is not in $name.",
            "read the lines again and copy them exactly, spaces and tabs included, without line numbers. " +
                "The file may have changed since you read it.",
        )
        if (count > 1 && !all) throw CodeWriterException(
            409, "old_text appears $count times in $name.",
            "add lines around it so it appears once, or set replace_all to change every one.",
        )
        // Both calls take the needle literally, not as a regex.
        return if (all) text.replace(needle, replacement) else text.replaceFirst(needle, replacement)
    }

    /** A read line's prefix, "  26 | " with an optional single space after the bar. */
    private val NUMBERED = Regex("""^\s*\d+ \| ?""")

    private fun occurrences(text: String, needle: String): Int {
        var count = 0
        var at = text.indexOf(needle)
        // The search resumes after each match, so "aa" counts once in "aaa", the same count
        // replace would change.
        while (at >= 0) { count++; at = text.indexOf(needle, at + needle.length) }
        return count
    }

    /**
     * Lines without a prefix are kept as they are.
     */
    private fun unnumber(text: String): String =
        text.lines().joinToString("\n") { line ->
            NUMBERED.find(line)?.let { line.substring(it.range.last + 1) } ?: line
        }
}
