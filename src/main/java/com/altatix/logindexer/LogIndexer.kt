/*
 * Extracts log templates from parsed source files and stores them with their words through
 * LogIndexRepository. Each pass gathers templates per path and caches tokenized words per template
 * text, and write hands both to the repository in one transaction, so every read call must come
 * before write.
 */
package com.altatix.logindexer

import com.altatix.codeindexer.IndexExtension
import com.altatix.codeindexer.IndexFiles
import com.altatix.codeindexer.IndexPass
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

object LogIndexer : IndexExtension {
    override val version: Int = 2

    override val tables: List<Table> = listOf(LogTemplatesTable, LogWordsTable)

    override fun pass(): IndexPass = Pass()

    // Collects each file's templates and their words while reading, and stores them all on write.
    private class Pass : IndexPass {
        override fun read(path: String, language: Language, tree: SyntaxTree) {
            val templates = StringLiterals.collect(language, tree)
            if (templates.isEmpty()) return
            // Keyed by text, so a template that repeats across files is tokenized only once.
            for (template in templates) words.computeIfAbsent(template.text) { TemplateWords.ofTemplate(it) }
            // A path that is read twice keeps both lists, concatenated.
            read.merge(path, templates) { old, new -> old + new }
        }

        override fun write(transaction: JdbcTransaction, files: IndexFiles) {
            LogIndexRepository.replace(
                transaction,
                files.replacedIds,
                read,
                { template -> words[template.text] ?: TemplateWords.ofTemplate(template.text) },
                files::id,
            )
        }

        private val read = ConcurrentHashMap<String, List<LogTemplate>>()
        private val words = ConcurrentHashMap<String, List<String>>()
    }
}
