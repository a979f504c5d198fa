package com.altatix.codeindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** A part of the index that [Indexer] keeps up to date: its own [tables], filled by the passes it hands out. */
interface IndexExtension {
    /** A new version has every file read again. */
    val version: Int

    /** Created when missing. */
    val tables: List<Table>

    /** A fresh pass for one run of the indexer. */
    fun pass(): IndexPass
}

/** One run's work for an [IndexExtension]: it reads the parsed files, then writes what it found. */
interface IndexPass {
    /** Called for each tree of a file that is new, changed, or read again for a new [IndexExtension.version]. */
    fun read(path: String, language: Language, tree: SyntaxTree)

    /** Called once, in the run's write transaction, after every file was read. */
    fun write(transaction: JdbcTransaction, files: IndexFiles)
}

/** The files of a run: [replacedIds] are the ids whose rows a pass replaces; [id] gives a path's `files.id`. */
class IndexFiles(
    val replacedIds: Collection<Int>,
    private val ids: Map<String, Int>,
) {
    /** The `files.id` of [path], null when it is not indexed. */
    fun id(path: String): Int? = ids[path]
}
