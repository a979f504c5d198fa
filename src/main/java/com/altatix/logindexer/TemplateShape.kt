package com.altatix.logindexer

/** A template's fixed text runs and its number of placeholders. */
data class TemplateShape(val fixed: List<FixedText>, val placeholders: Int)
