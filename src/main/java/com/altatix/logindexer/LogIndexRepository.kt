package com.altatix.logindexer

import com.altatix.codeindexer.FilesTable
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.insertAll
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.inSubQuery
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.max
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Reads and writes the rows of the log index.
 *
 * Manifest-skipped files (`skipped IS NOT NULL`) are excluded from the
 * lookups that answer with file metadata.
 */
class LogIndexRepository(private val db: SqliteDatabase) {

    companion object {
        private const val TEMPLATES =
            "SELECT f.path, t.line, t.text, t.call FROM log_templates t JOIN files f ON f.id = t.file_id"

        /**
         * Deletes the templates and words of the files in [replaced], then
         * inserts [templates], keyed by logical path. [fileId] maps a path to
         * its `files.id`; a path without one is skipped. New template ids
         * continue after the current maximum id.
         *
         * Words are deleted before their parent template rows.
         */
        fun replace(
            transaction: JdbcTransaction,
            replaced: Collection<Int>,
            templates: Map<String, List<LogTemplate>>,
            wordsOf: (LogTemplate) -> List<String> = { TemplateWords.ofTemplate(it.text) },
            fileId: (String) -> Int?,
        ) {
            // Files are chunked, not bound as one list, to stay under SQLite's
            // limit on bound variables.
            replaced.distinct().chunked(500).forEach { files ->
                LogWordsTable.deleteWhere {
                    // Words are found through their templates' file ids, so this must run before
                    // the template rows are deleted, or those words could no longer be matched.
                    templateId inSubQuery
                        LogTemplatesTable.select(LogTemplatesTable.id).where { LogTemplatesTable.fileId inList files }
                }
                LogTemplatesTable.deleteWhere { LogTemplatesTable.fileId inList files }
            }

            // The next id is read after the deletes, so ids freed at the top of the range can be
            // reused. For example, if the maximum is 41, new rows start at 42; an empty table
            // starts at 1.
            var nextId = (LogTemplatesTable.select(LogTemplatesTable.id.max()).single()[LogTemplatesTable.id.max()]
                ?: 0L) + 1L
            // Sorting by path makes id assignment follow path order for the same input. Paths with
            // no files.id are dropped before they take an id.
            val rows = templates.entries.sortedBy { it.key }.flatMap { (path, fileTemplates) ->
                fileId(path)?.let { id -> fileTemplates.map { Triple(nextId++, id, it) } }.orEmpty()
            }
            transaction.insertAll(
                LogTemplatesTable,
                listOf(
                    LogTemplatesTable.id,
                    LogTemplatesTable.fileId,
                    LogTemplatesTable.line,
                    LogTemplatesTable.text,
                    LogTemplatesTable.call,
                ),
                rows,
            ) { (id, fid, template) ->
                arrayOf(id, fid, template.line, template.text, template.call)
            }

            // Word rows reuse the ids assigned in rows, so they are inserted only after their
            // templates exist.
            val words = rows.flatMap { (id, _, template) -> wordsOf(template).map { id to it } }
            transaction.insertAll(
                LogWordsTable,
                listOf(LogWordsTable.word, LogWordsTable.templateId),
                words,
            ) { (id, word) -> arrayOf(word, id) }
        }
    }

    /**
     * Number of word rows for each of [words], grouped by word. Words absent
     * from the index are missing from the map.
     */
    fun frequencies(words: Collection<String>): Map<String, Int> {
        // Returning early keeps an empty IN list from reaching the query.
        if (words.isEmpty()) return emptyMap()
        return db.read {
            val occurrences = LogWordsTable.templateId.count()
            LogWordsTable
                .select(LogWordsTable.word, occurrences)
                .where { LogWordsTable.word inList words }
                .groupBy(LogWordsTable.word)
                .associate { it[LogWordsTable.word] to it[occurrences].toInt() }
        }
    }

    /**
     * `(word, templateId)` pairs for [words], taken word by word in order and
     * by ascending template id within a word, at most [limit] in total. Pairs
     * are returned rather than template ids because two words can name the
     * same template.
     */
    fun postings(words: List<String>, limit: Int): List<Pair<String, Long>> {
        if (words.isEmpty()) return emptyList()
        return db.read {
            val result = ArrayList<Pair<String, Long>>()
            for (word in words) {
                // The limit is shared across words, so early words can use up all of it. A limit
                // of zero or less returns nothing.
                if (result.size >= limit) break
                LogWordsTable
                    .select(LogWordsTable.templateId)
                    .where { LogWordsTable.word eq word }
                    .orderBy(LogWordsTable.templateId)
                    .limit(limit - result.size)
                    .forEach { result += word to it[LogWordsTable.templateId] }
            }
            result
        }
    }

    /**
     * Loads the [StoredTemplate]s for [ids], joining `files` so each one
     * carries its logical path. Ids are queried in chunks of 500.
     */
    fun templates(ids: Collection<Long>): List<StoredTemplate> {
        if (ids.isEmpty()) return emptyList()
        return db.read {
            // There is no ORDER BY, so rows come back in no set order. Ids repeated in one chunk
            // give one row, but ids repeated across chunks give one row per chunk.
            ids.chunked(500).flatMap { chunk ->
                jdbc.query(
                    "$TEMPLATES WHERE t.id IN (${chunk.joinToString(",")})",
                    emptyArray(),
                    ::stored,
                )
            }
        }
    }

    /**
     * Every template in the indexed file at [path], ordered by line.
     */
    fun templatesIn(path: String): List<StoredTemplate> =
        db.read {
            jdbc.query(
                "$TEMPLATES WHERE f.path = ? ORDER BY t.line",
                arrayOf<Any?>(path),
                ::stored,
            )
        }

    /**
     * Metadata of the indexed, non-skipped files among [paths], keyed by path.
     * A path missing from the map was not indexed.
     */
    fun indexed(paths: Collection<String>): Map<String, IndexedFile> {
        if (paths.isEmpty()) return emptyMap()
        return db.read {
            FilesTable
                .select(FilesTable.path, FilesTable.language, FilesTable.size, FilesTable.mtime, FilesTable.hash)
                .where { (FilesTable.path inList paths) and FilesTable.skipped.isNull() }
                .associate {
                    it[FilesTable.path] to IndexedFile(
                        path = it[FilesTable.path],
                        language = it[FilesTable.language],
                        size = it[FilesTable.size],
                        mtime = it[FilesTable.mtime],
                        hash = it[FilesTable.hash],
                    )
                }
        }
    }

    /**
     * This counts every template row, with no filter on skipped files.
     */
    fun count(): Int = db.read { LogTemplatesTable.selectAll().count().toInt() }

    /**
     * Paths of non-skipped indexed files that equal [suffix] or end in
     * `/`[suffix], shortest first, at most [limit].
     *
     * LIKE is given a literal-escaped pattern, so `%` and `_` in [suffix]
     * match only themselves.
     */
    fun pathsEndingWith(suffix: String, limit: Int = 20): List<String> {
        // A blank suffix would turn the pattern into "%/", which matches every path ending in a
        // slash.
        if (suffix.isBlank()) return emptyList()
        return db.read {
            // Backslash is escaped first so the backslashes added for % and _ are not doubled. For
            // example, a_b.log becomes %/a\_b.log.
            val like = "%/" + suffix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            jdbc.query(
                "SELECT path FROM files WHERE skipped IS NULL AND (path = ? OR path LIKE ? ESCAPE '\\') " +
                    "ORDER BY length(path), path LIMIT ?",
                arrayOf(suffix, like, limit),
            ) { it.getString(1) }
        }
    }

    /**
     * The column positions follow the select list in TEMPLATES.
     */
    private fun stored(r: ResultSet): StoredTemplate = StoredTemplate(
        path = r.getString(1),
        line = r.getInt(2),
        text = r.getString(3),
        call = r.getString(4),
    )
}
