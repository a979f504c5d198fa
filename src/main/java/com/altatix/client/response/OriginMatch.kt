package com.altatix.client.response

/** One answer to "where was this printed": a source [file] and [line], and why it was chosen. */
data class OriginMatch(
    val file: String,
    val line: Int,
    val text: String,
    val score: Int,
    val exact: Boolean,
    val reason: String,
)
