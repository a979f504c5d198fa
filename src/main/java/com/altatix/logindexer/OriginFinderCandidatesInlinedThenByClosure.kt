package com.altatix.logindexer

/** Breaks ties of [previous] by the map entries' keys, ascending. */
class OriginFinderCandidatesInlinedThenByClosure<T>(
  private val previous: Comparator<in T>,
) : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    val r1 = previous.compare(o1, o2)
    val r2 = if (r1 != 0) {
      r1
    } else {
      compareValues((o1 as Map.Entry<*, *>).key as Comparable<*>?, (o2 as Map.Entry<*, *>).key as Comparable<*>?)
    }
    return r2
  }
}
