package com.altatix.logindexer

/**
 * Data class equality and hashing compare all four fields, call included.
 */
data class StoredTemplate(
    val path: String,
    val line: Int,
    val text: String,
    /** The matchable call text, if any. */
    val call: String? = null,
)
