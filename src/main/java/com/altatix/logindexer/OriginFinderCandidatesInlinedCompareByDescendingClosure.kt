package com.altatix.logindexer

/** Orders map entries by value, descending. */
class OriginFinderCandidatesInlinedCompareByDescendingClosure<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int =
    compareValues((o2 as Map.Entry<*, *>).value as Comparable<*>?, (o1 as Map.Entry<*, *>).value as Comparable<*>?)
}
