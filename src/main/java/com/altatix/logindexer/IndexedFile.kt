/*
 * Records one file's path, language, size, mtime and hash as an immutable value; equality compares
 * all five fields.
 */
package com.altatix.logindexer

data class IndexedFile(
    val path: String,
    val language: String,
    val size: Long,
    val mtime: Long,
    val hash: String,
)
