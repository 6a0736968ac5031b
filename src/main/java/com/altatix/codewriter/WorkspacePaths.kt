package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path

/**
 * Maps a path the caller gives to a file in this workspace, and keeps them to it.
 *
 * * What can be given: a path relative to the folder, or a full path inside it.
 * * What cannot: any path that leaves the folder, or runs through `.git`, `.hg` or `.svn`.
 * * New files are fine anywhere inside. A path outside gets an error that says how to pick a right path.
 */

class WorkspacePaths(
    private val root: () -> Path?,
) {
    /**
     * Map [path] to a [WorkspaceFile] inside the folder, or throw [CodeWriterException].
     *
     * A full path must start with the folder's path, as shown or real; `../` is expanded against it, so
     * `a/../b` counts as inside. The returned path is built on the folder's real path, so `startsWith`
     * answers right against it, and a link out of the folder, say to the home folder, counts as outside.
     *
     * [folders] lets the path name a folder; otherwise a folder is refused. Still subject to the
     * folder boundary.
     */
    fun resolve(path: String, folders: Boolean = false): WorkspaceFile {
        val folder = root() ?: throw CodeWriterException(404, "No folder is open.")
        val real = folder.toRealPath()
        // Backslashes become slashes, and only one leading "./" is dropped.
        val raw = path.trim().replace('\\', '/').removePrefix("./")
        if (raw.isEmpty()) {
            throw CodeWriterException(400, "A file path is required.")
        }

        val asked = Path.of(raw)
        val file = if (asked.isAbsolute) {
            val absolute = asked.normalize()
            // A full path given through the folder as shown is moved onto the folder's real path.
            val shown = folder.toAbsolutePath().normalize()
            // A full path not under the shown folder is kept as given and checked against the real
            // path below.
            if (absolute.startsWith(shown)) real.resolve(shown.relativize(absolute)).normalize() else absolute
        }
        else {
            real.resolve(raw).normalize()
        }

        val outside = "$path is outside the open folder."
        // The folder itself is refused, as well as anything outside it.
        if (!file.startsWith(real) || file == real) {
            throw CodeWriterException(403, outside, "use a path inside the folder, as search_code and list_files show it.")
        }

        val relative = real.relativize(file)
        // Every part is checked, so a/.git/config is refused as well as .git/config.
        val protectedPart = relative.firstOrNull { it.toString() in PROTECTED }
        if (protectedPart != null) {
            throw CodeWriterException(403, "Files under $protectedPart are not edited.")
        }

        // walk up to the nearest part that exists; its real path must stay inside the folder
        var existing: Path? = file
        // A new file does not exist yet. Its nearest existing parent is checked instead, which
        // catches a symlinked folder that leads out.
        while (existing != null && !Files.exists(existing)) {
            existing = existing.parent
        }
        if (existing == null || !existing.toRealPath().startsWith(real)) {
            throw CodeWriterException(403, outside)
        }

        // isDirectory follows links, so a link to a folder counts as a folder.
        if (!folders && Files.isDirectory(file)) {
            throw CodeWriterException(400, "$path is a folder.")
        }

        return WorkspaceFile(file, relative.joinToString("/"), real)
    }

    companion object {
        /** Paths no edit goes under. */
        val PROTECTED = setOf(".git", ".hg", ".svn")
    }
}
