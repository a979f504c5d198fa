package com.altatix.logindexer

/** The raw material for one "where did this message come from" question. */
data class OriginQuery(
  val line: String,
  val before: List<String> = emptyList(),
  val after: List<String> = emptyList(),
  val hints: RunHints = RunHints.NONE,
  /** How many candidates to return. */
  val limit: Int = 5,
)
