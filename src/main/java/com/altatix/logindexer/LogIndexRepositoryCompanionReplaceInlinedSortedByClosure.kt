package com.altatix.logindexer

class LogIndexRepositoryCompanionReplaceInlinedSortedByClosure<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int = compareValues(a.key, b.key)
}
