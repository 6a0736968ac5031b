/*
 * Wraps one workspace path with reads, writes, deletes and moves, and reports failures as
 * CodeWriterException with an HTTP-style status. moveTo returns the folders it created, shallowest
 * first, and removeEmpty takes such a list and works deepest first, so a caller can undo the
 * folders a move added. write fills a temporary file beside the destination and then renames it
 * atomically, so the old content is replaced whole. Paths handed back are relative to root and
 * joined with "/".
 */
package com.altatix.codewriter

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/** One file edits will touch. Holds its location and reads, writes, deletes, and moves it. */
class WorkspaceFile(
    private val file: Path,
    val relative: String,
    val root: Path,
) {

    fun exists(): Boolean = Files.exists(file)

    fun isRegularFile(): Boolean = Files.isRegularFile(file)

    fun isFolder(): Boolean = Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)

    /**
     * Path.startsWith compares whole name elements, so a/bc is not within a/b, and a path counts
     * as within itself.
     */
    fun within(other: WorkspaceFile): Boolean = file.startsWith(other.file)

    /** Move this file (or folder) to [target]; return the folders made (relative), shallowest first. */
    fun moveTo(target: WorkspaceFile): List<String> {
        if (Files.exists(target.file, LinkOption.NOFOLLOW_LINKS)) {
            throw CodeWriterException(409, "${target.relative} already exists.")
        }
        val made = mutableListOf<Path>()
        var parent = target.file.parent
        while (parent != null && !Files.exists(parent)) { // folders a rollback should take away
            // Inserting at index 0 while walking up keeps the list shallowest first; for a target
            // x/y/f where neither x nor y exists, the list is [x, x/y].
            made.add(0, parent)
            parent = parent.parent
        }
        try {
            Files.createDirectories(target.file.parent)
            try {
                Files.move(file, target.file, StandardCopyOption.ATOMIC_MOVE)
            }
            catch (e : AtomicMoveNotSupportedException) {
                Files.move(file, target.file)
            }
        }
        catch (e : CodeWriterException) {
            throw e
        }
        catch (e : Exception) {
            // Deepest first; a folder that is not empty fails to delete, and runCatching swallows
            // that so the move error is still reported.
            made.asReversed().forEach { runCatching { Files.deleteIfExists(it) } }
            throw CodeWriterException(500, "$relative could not be moved to ${target.relative}: ${e.message}")
        }

        // joinToString over the path's name elements gives "/" separators on any platform.
        return made.map { root.relativize(it).joinToString("/") }
    }

    fun files(): List<String> {
        if (!isFolder()) {
            return listOf(relative)
        }

        // Files.walk also yields the folder itself, which the regular-file filter drops; an empty
        // folder gives an empty list, and use closes the stream.
        return Files.walk(file).use { paths ->
            paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }.toList()
        }
    }

    fun removeEmpty(folders: List<String>) {
        // deepest first, so a child goes before its parent
        for (folder in folders.asReversed()) {
            val path = root.resolve(folder)
            // A folder that still has entries or is already gone is left alone without error.
            runCatching { Files.newDirectoryStream(path).use { if (!it.iterator().hasNext()) Files.delete(path) } }
        }
    }

    fun bytesOrNull(): ByteArray? {
        return if (isRegularFile()) {
            readBytes()
        }
        else {
            null
        }
    }

    fun readBytes(): ByteArray {
        // The size is checked first, so an oversized file is never loaded into memory.
        if (Files.size(file) > TextCodec.MAX_BYTES) {
            throw CodeWriterException(413, "$relative is larger than 2 MB.")
        }
        return Files.readAllBytes(file)
    }

    fun delete() {
        Files.delete(file)
    }

    /** Keep a symlink a symlink - write through to its target - and keep the file's permissions. */
    fun write(bytes: ByteArray, creating: Boolean) {
        // toRealPath follows the link chain, so the real file is replaced and the link itself
        // stays in place.
        val destination = if (Files.isSymbolicLink(file)) file.toRealPath() else file
        val temp: Path
        try {
            Files.createDirectories(destination.parent)
            // The temp file sits in the destination's own folder, so the rename stays on one file
            // store, as ATOMIC_MOVE needs.
            temp = Files.createTempFile(destination.parent, ".${destination.fileName}.", ".ems-tmp")
        }
        catch (e: Exception) {
            throw CodeWriterException(500, "$relative could not be written: ${e.message}")
        }

        try {
            Files.write(temp, bytes)
            // A new file is readable but not executable; rewriting an existing one keeps how it was.
            runCatching { if (creating) PosixFilePermissions.fromString("rw-r--r--") else Files.getPosixFilePermissions(destination) }
                .getOrNull()?.let { permissions -> runCatching { Files.setPosixFilePermissions(temp, permissions) } }
            Files.move(
                temp,
                destination,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
        catch (e : Exception) {
            // Any failure after the temp file exists removes it before the error is reported.
            Files.deleteIfExists(temp)
            throw CodeWriterException(500, "$relative could not be written: ${e.message}")
        }
    }
}
