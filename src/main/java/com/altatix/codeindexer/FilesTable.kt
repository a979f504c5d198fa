package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

/** Every file of the indexed tree. */
object FilesTable : Table("files") {
    /**
     * Stays the same when Indexer updates a row by path, so other tables can keep pointing at it.
     */
    val id = integer("id").autoIncrement()

    /** Relative to the root, with `/` separators. */
    val path = text("path").uniqueIndex()

    /** [com.altatix.sourceparser.Language.id], empty when the file has none. */
    val language = varchar("language", 32)
    /**
     * In bytes. Together with mtime, it tells Indexer whether to read the file again.
     */
    val size = long("size")

    /** Last modification, in milliseconds since the epoch. */
    val mtime = long("mtime")

    /** SHA-256 of the content, lower-case hex. */
    val hash = varchar("hash", 64)

    /** Why the file is not read, or null when it is. */
    val skipped = text("skipped").nullable()

    override val primaryKey = PrimaryKey(id)
}
