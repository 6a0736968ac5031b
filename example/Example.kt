/*
 * Runs one turn of edits on the folder in args[0]: it creates hello.txt, replaces "world", reads
 * the file back, lists the turn's journaled changes, undoes the replacement and prints recent
 * edits. Every call that changes a file passes the same turn id, so changes(turn) finds both
 * writes. Any CodeWriterException ends the run with exit status 1 after printing its status,
 * message and hint.
 */
import com.altatix.codewriter.CodeWriterException
import com.altatix.codewriter.DatabaseEditJournal
import com.altatix.codewriter.DefaultCodeWriter
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.jdbc.Database

/** Starts the library on a folder: args[0] is the folder to edit, args[1] the SQLite file that holds the journal. */
fun main(args: Array<String>): Unit = runBlocking {
    val folder = Path.of(args[0])
    val writer = DefaultCodeWriter(
        root = { folder },
        onChanged = { println("changed: $it") },
        journal = DatabaseEditJournal(Database.connect("jdbc:sqlite:${args[1]}")),
    )
    val turn = "example-turn"
    try {
        println("created: ${writer.create("hello.txt", "Hello\nworld\n", turnId = turn).id}")
        val edit = writer.replace("hello.txt", "world", "codewriter", turnId = turn)
        println("replaced line ${edit.startLine}: ${edit.removed} -> ${edit.inserted}")
        val read = writer.read("hello.txt")
        println("read at version ${read.version}: ${read.text.replace("\n", "\\n")}")
        println("changes: ${writer.changes(turn).map { "${it.file} ${it.state} settled=${it.settled}" }}")
        println("undone: ${writer.undo(edit.id).inserted}")
        println("recent: ${writer.recent().map { "${it.file} ${it.author} ${it.removed} -> ${it.inserted}" }}")
    } catch (e: CodeWriterException) {
        // The hint, when present, is shown in parentheses; a null hint adds nothing.
        println("refused ${e.status}: ${e.message}${e.hint?.let { " ($it)" } ?: ""}")
        exitProcess(1)
    }
}
