package com.altatix.logindexer

/** Orders map entries by value, ascending. */
class OriginFinderCandidatesInlinedCompareByClosure<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int =
    compareValues((o1 as Map.Entry<*, *>).value as Comparable<*>?, (o2 as Map.Entry<*, *>).value as Comparable<*>?)
}
