/*
 * Brings the index in line with the tree on disk in one walk and one write transaction. The walk
 * hands the parse trees of new or changed files, or of every file while an extension's version is
 * stale, to the passes. The transaction then deletes removed files' rows, upserts changed ones,
 * rereads the ids, lets each pass write, and records new versions last.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** Keeps the index of a source tree up to date: its `files` rows and each [IndexExtension]'s tables. */
object Indexer {
    /** Lower-case hex SHA-256 of [bytes]. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Indexes the files under [root] into [db]. A new or changed file, or every file for an
     * extension whose version changed, is parsed and read by the extensions' passes, which then
     * write in one transaction that also drops the rows of removed files. Names starting with `.`
     * are left out, so neither `.git` nor the index file is read.
     */
    fun run(
        db: SqliteDatabase,
        root: Path,
        extensions: List<IndexExtension>,
    ) {
        db.write { SchemaUtils.create(FilesTable, VersionsTable, *extensions.flatMap { it.tables }.toTypedArray()) }
        val stored = db.read { FilesTable.selectAll().associate { it[FilesTable.path] to Entry(it[FilesTable.id], it[FilesTable.size], it[FilesTable.mtime], it[FilesTable.hash]) } }
        val versions = db.read { VersionsTable.selectAll().associate { it[VersionsTable.name] to it[VersionsTable.version] } }
        // Stale means the version stored under the class name differs or is missing, so on a first
        // run every extension is stale.
        val stale = extensions.filter { versions[it::class.java.name] != it.version }
        val passes = extensions.associateWith { it.pass() }
        val base = root.toFile()
        val seen = HashSet<String>()
        val changed = HashMap<String, Pair<Entry, Language?>>()
        // Directories whose name starts with a dot are never entered, though the root always is.
        for (file in base.walkTopDown().onEnter { it == base || !it.name.startsWith(".") }) {
            if (!file.isFile || file.name.startsWith(".")) continue
            val path = file.relativeTo(base).invariantSeparatorsPath
            seen += path
            val before = stored[path]
            val size = file.length()
            val mtime = Files.getLastModifiedTime(file.toPath()).toMillis()
            // The size-and-mtime shortcut applies only while no extension is stale.
            if (stale.isEmpty() && before != null && before.size == size && before.mtime == mtime) continue
            val bytes = file.readBytes()
            val source = String(bytes, Charsets.UTF_8)
            val language = Language.forFile(path) { source.take(16_000) }
            // A new file gets id 0 until the reread below. A touched file with the same bytes
            // still differs by mtime and counts as changed.
            val entry = Entry(before?.id ?: 0, size, mtime, sha256(bytes))
            if (entry != before) changed[path] = entry to language
            // Changed files go to every pass, unchanged ones only to the passes of stale
            // extensions.
            val readers = passes.filterKeys { entry != before || it in stale }.values
            // A file without a language is still recorded, with a skipped reason, but it is not
            // parsed.
            if (language == null || readers.isEmpty()) continue
            // For HTML the grammar differs from language on the embedded script trees.
            SourceParser.parse(path, language, source) { grammar, tree -> readers.forEach { it.read(path, grammar, tree) } }
        }
        val removed = stored.filterKeys { it !in seen }.values.map { it.id }
        db.write {
            // Chunks of 500 keep each IN list under SQLite's limit on bound parameters.
            removed.chunked(500).forEach { ids -> FilesTable.deleteWhere { FilesTable.id inList ids } }
            for ((path, value) in changed) {
                val (entry, language) = value
                FilesTable.upsert(FilesTable.path) {
                    it[FilesTable.path] = path
                    it[FilesTable.language] = language?.id.orEmpty()
                    it[FilesTable.size] = entry.size
                    it[FilesTable.mtime] = entry.mtime
                    it[FilesTable.hash] = entry.hash
                    it[FilesTable.skipped] = if (language == null) "no known language" else null
                }
            }
            // Reread after the upserts so that new files have ids for the passes.
            val ids = FilesTable.select(FilesTable.path, FilesTable.id).associate { it[FilesTable.path] to it[FilesTable.id] }
            val replaced = changed.keys.mapNotNull { stored[it]?.id } + removed
            for ((extension, pass) in passes) {
                // A stale extension replaces every previously stored id, since all its old rows
                // came from another version.
                pass.write(this, IndexFiles(if (extension in stale) stored.values.map { it.id } else replaced, ids))
            }
            // Written last, in the same transaction, so a version is recorded only together with
            // the rows its pass wrote.
            for (extension in stale) {
                VersionsTable.upsert {
                    it[name] = extension::class.java.name
                    it[version] = extension.version
                }
            }
        }
    }

    private data class Entry(val id: Int, val size: Long, val mtime: Long, val hash: String)

    /** The version each extension's rows were written by. */
    private object VersionsTable : Table("index_versions") {
        val name = varchar("name", 200)
        val version = integer("version")
        override val primaryKey = PrimaryKey(name)
    }
}
