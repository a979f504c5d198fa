/*
 * Parses the command line and runs one of three commands against the `.logindex.db` file in the
 * given root. `index` fills it, `templates` lists one file's templates, and `origin` looks up
 * where a log line was printed. Wrong calls raise UsageException, which main turns into a message
 * and exit code 2.
 */
package com.altatix.logindexer

import com.altatix.codeindexer.Indexer
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

private const val USAGE =
    "usage: index ROOT | templates ROOT FILE | origin ROOT LOG LINE [--limit N] [--cwd DIR] [--toolchain NAME] [-- COMMAND...]"

/** A wrong call: its message is printed to stderr and the program exits with 2. */
class UsageException(message: String) : Exception(message)

/** Starts the command named by the first argument. */
fun main(args: Array<String>) {
    try {
        run(args.toList()).forEach(::println)
    } catch (error: UsageException) {
        System.err.println(error.message)
        exitProcess(2)
    }
}

/** Runs the command [args] names and returns the lines it prints. */
fun run(args: List<String>): List<String> {
    // args[1] is the root for every command; a missing one is a usage error before args[0] is
    // read.
    val root = Path.of(args.getOrNull(1) ?: throw UsageException(USAGE)).toAbsolutePath().normalize()
    // The leading dot in the name keeps Indexer from reading the index file itself.
    val index = root.resolve(".logindex.db")
    if (args[0] != "index" && !Files.exists(index)) throw UsageException("$root has no index yet: run index $root first")
    val db = SqliteDatabase(index)
    return when (args[0]) {
        "index" -> {
            if (!Files.isDirectory(root)) throw UsageException("$root is not a folder")
            Indexer.run(db, root, listOf(LogIndexer))
            listOf("${LogIndexRepository(db).count()} log templates")
        }
        "templates" -> {
            val file = args.getOrNull(2) ?: throw UsageException(USAGE)
            // Each output line is the line number, the call (or -) and the text, separated by
            // tabs, with newlines escaped so a template stays on one line.
            LogIndexRepository(db).templatesIn(file).map { "${it.line}\t${it.call ?: "-"}\t${it.text.replace("\n", "\\n")}" }
        }
        "origin" -> origin(db, root, args.drop(2))
        else -> throw UsageException("unknown command ${args[0]}; $USAGE")
    }
}

private fun origin(
    db: SqliteDatabase,
    root: Path,
    args: List<String>,
): List<String> {
    val dash = args.indexOf("--").takeIf { it >= 0 } ?: args.size
    val command = args.drop(dash + 1)
    // Options sit between LOG LINE and `--` and are read in pairs: [app.log, 3, --limit, 2] gives
    // {--limit=2}. An option without a value fails.
    val options = args.take(dash).drop(2).chunked(2).associate { it[0] to (it.getOrNull(1) ?: throw UsageException("${it[0]} needs a value")) }
    options.keys.firstOrNull { it !in setOf("--limit", "--cwd", "--toolchain") }?.let { throw UsageException("unknown option $it") }
    val log = Path.of(args.getOrNull(0) ?: throw UsageException(USAGE))
    if (!Files.isRegularFile(log)) throw UsageException("no such log file: $log")
    val lines = Files.readAllLines(log)
    val number = args.getOrNull(1)?.toIntOrNull() ?: throw UsageException(USAGE)
    // The line number counts from 1.
    if (number !in 1..lines.size) throw UsageException("line $number is outside $log, which has ${lines.size} lines")
    // Five matches unless --limit says otherwise.
    val limit = options["--limit"]?.let { it.toIntOrNull() ?: throw UsageException("--limit takes a number") } ?: 5
    val query =
        OriginQuery(
            line = lines[number - 1],
            before = lines.subList(0, number - 1),
            after = lines.subList(number, lines.size),
            hints = RunHints.of(root, options["--cwd"], command, options["--toolchain"]),
            limit = limit,
        )
    val matches = OriginFinder(LogIndexRepository(db), root).find(query)
    if (matches.isEmpty()) return listOf("no match")
    return matches.map { "${it.file}:${it.line}\t${it.score}\t${it.reason}\t${if (it.exact) "exact" else "-"}\t${it.text.replace("\n", "\\n")}" }
}
