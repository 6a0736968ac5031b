package com.altatix.codewriter

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

/** Text is UTF-8 with "\n" newlines in memory; a file that used CRLF is written back with CRLF. */
object TextCodec {
    /** The ceiling on the size of a written file. */
    const val MAX_BYTES = 2_000_000

    class Decoded(val text: String, val crlf: Boolean)

    /** Raw bytes to text, normalising new lines and refusing what is not text. */
    fun decode(bytes: ByteArray, name: String): Decoded {
        /**
         * Only the first 8000 bytes are checked for NUL here.
         */
        if (bytes.take(8000).any { it == 0.toByte() }) {
            throw CodeWriterException(415, "$name is a binary file.")
        }
        /**
         * REPORT makes bad UTF-8 throw instead of turning into U+FFFD and being written back
         * changed.
         */
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            throw CodeWriterException(415, "$name is not UTF-8 text.")
        }
        /**
         * One CRLF is enough to mark the whole file CRLF, so its lone "\n" lines are written back
         * as "\r\n".
         */
        val crlf = text.contains("\r\n")
        return Decoded(if (crlf) text.replace("\r\n", "\n") else text, crlf)
    }

    /** UTF-8 bytes in the file's own newline style. */
    fun encode(text: String, crlf: Boolean, name: String): Encoded {
        // Dropping CR first stops a pasted "\r\n" from becoming "\r\r\n" below.
        val clean = text.replace("\r\n", "\n")
        if ('\u0000' in clean) {
            throw CodeWriterException(400, "The text has a NUL character; only text files are written.")
        }
        val out = if (crlf) clean.replace("\n", "\r\n") else clean
        val bytes = out.toByteArray(Charsets.UTF_8)
        // The limit counts encoded bytes after CRLF expansion, so each newline counts as two
        // there.
        if (bytes.size > MAX_BYTES) throw CodeWriterException(413, "$name would be larger than 2 MB.")
        // The text stays LF-only while the bytes carry the file's newlines.
        return Encoded(clean, bytes)
    }

    class Encoded(val text: String, val bytes: ByteArray)

    /** A short fingerprint of the exact bytes a file holds. */
    fun versionOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) }
}
