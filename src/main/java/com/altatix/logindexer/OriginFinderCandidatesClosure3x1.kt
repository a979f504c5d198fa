package com.altatix.logindexer

/** `Double::plus` as a function value. */
internal object OriginFinderCandidatesClosure3x1 : (Double, Double) -> Double {
  override fun invoke(p1: Double, p2: Double): Double {
    return p1 + p2
  }
}
