package com.altatix.logindexer

/**
 * One log statement found by scanning source text — a logging call such as `log.info("…$x…")` or
 * `log.info("… {}", x)`. [text] is the template rendered to `{}` holes. [line] is the call's line;
 * [call] is the member path that logged it.
 */
data class LogTemplate(val line: Int, val text: String, val call: String? = null)
