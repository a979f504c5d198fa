package com.altatix.logindexer

import org.jetbrains.exposed.v1.core.Table

/** The raw log statements found in a file. */
object LogTemplatesTable : Table("log_templates") {
    /**
     * No auto-increment, so every insert must supply the id.
     */
    val id = long("id")

    val fileId = integer("file_id").index()
    val line = integer("line")

    /** The template text, `{}` standing in for each substituted value. */
    val text = text("text")

    /** The member path that logged it (`log.info`), or null. */
    val call = varchar("call", 100).nullable()

    override val primaryKey = PrimaryKey(id)
}
