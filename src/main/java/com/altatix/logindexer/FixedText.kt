package com.altatix.logindexer

/**
 * Fixed text around placeholder positions.
 */
data class FixedText(val text: String, val afterPlaceholder: Boolean, val beforePlaceholder: Boolean)
