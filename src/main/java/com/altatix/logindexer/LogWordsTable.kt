package com.altatix.logindexer

import org.jetbrains.exposed.v1.core.Table

/** Tokenized words of each template, for intersection lookup. [word] precedes the index so lookups seek by word. */
object LogWordsTable : Table("log_words") {
    /**
     * Words longer than TemplateWords.LONGEST do not fit this column.
     */
    val word = varchar("word", TemplateWords.LONGEST)
    val templateId = long("template_id").index()

    init {
        index(false, word, templateId)
    }
}
