/*
 * Traces a printed log line back to the source locations that could have produced it in an indexed
 * repository. find first looks for a stack frame in the line or the lines after it and resolves it
 * to a repository file. It then scores stored string-literal templates against the message.
 * Templates come from rare-word postings, are re-read from disk when their file changed since
 * indexing, and are ranked by score and by logger, level, folder and extension hints. A frame
 * match, when found, leads the results.
 */
package com.altatix.logindexer

import com.altatix.client.response.OriginMatch
import com.altatix.codeindexer.Indexer
import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.math.ln

/**
 * Holds only the index and the root directory that repository paths are relative to, so each call
 * reads the index and files again.
 */
class OriginFinder(
    private val repository: LogIndexRepository,
    private val root: Path,
) {
    /**
     * Builds a query from just the line and limit; every other query field keeps its default.
     */
    fun find(
        printed: String,
        limit: Int = 5,
    ): List<OriginMatch> = find(OriginQuery(line = printed, limit = limit))

    fun find(query: OriginQuery): List<OriginMatch> {
        // A zero or negative limit returns nothing before any parsing or index lookup.
        if (query.limit <= 0) return emptyList()
        val printed = LogLine.parse(query.line)
        val frame = frame(query, printed)
        val rules = templates(query, printed)
        val matches =
            if (frame == null) {
                rules
            } else {
                // The frame stays exact and first; a template at the same file and line is dropped
                // as a duplicate, and the remaining templates become inexact.
                listOf(frame) +
                    rules
                        .filterNot { it.file == frame.file && it.line == frame.line }
                        .map { it.copy(exact = false) }
            }
        // Capped by both limits, so a requested limit of 80 returns at most 50 matches.
        return matches.take(minOf(query.limit, MAX_LIMIT))
    }

    // The first stack frame that resolves to a repository file; a deep first frame only counts when the line reports an error.
    private fun frame(
        query: OriginQuery,
        printed: LogLine,
    ): OriginMatch? {
        // Frames are searched in the printed line plus at most 30 following lines.
        val frames = StackFrames.parse(buildList { add(query.line); addAll(query.after.take(MAX_AFTER)) })
        if (frames.isEmpty()) return null
        val depth = frames.minOf { it.first }
        val reported = printed.level == "error" || ERROR.containsMatchIn(printed.message)
        // A smallest first component of 0 to 3 always passes; 5 passes only when the level is
        // error or the message contains something like "IOException", "Traceback" or "panic:".
        if (depth != 0 && !reported && depth > EARLY_FRAME) return null
        // Frames are tried in parse order, and the first one that resolves wins with score 0,
        // since frame matches are not scored.
        for ((_, frame) in frames) {
            val file = resolve(frame) ?: continue
            return OriginMatch(file = file, line = frame.line, text = sourceLine(file, frame.line), score = 0, exact = true, reason = REASON_FRAME)
        }
        return null
    }

    // Package-qualified frames match by package suffix. Other paths match by their longest known suffix, and a bare file name only when it is unique.
    private fun resolve(frame: StackFrame): String? {
        // The full package suffix is tried first; with a non-empty package, the bare file name is
        // accepted only if exactly one path ends with it, and the cap of 2 is enough to detect
        // ambiguity.
        frame.packagePath?.let { path ->
            return repository.pathsEndingWith(frame.suffix).firstOrNull()
                ?: if (path.isEmpty()) null else repository.pathsEndingWith(frame.file, 2).singleOrNull()
        }
        val file = frame.file.replace('\\', '/')
        // Paths in dependency folders or with "<" are not looked up.
        if (DEPENDENCIES.any { file.contains(it) }) return null
        // Strings that are not valid paths become null here instead of throwing.
        val absolute = runCatching { Path.of(file) }.getOrNull()?.takeIf(Path::isAbsolute)?.normalize()
        if (absolute != null && absolute.startsWith(root.normalize())) {
            val local = root.normalize().relativize(absolute).toString().replace('\\', '/')
            // A path under root must equal an indexed path exactly after relativizing; no suffix
            // guessing happens.
            return repository.pathsEndingWith(local).firstOrNull { it == local }
        }
        val parts = file.trim('/').split('/').filter(String::isNotEmpty).filter { it != "." }
        val wide = minOf(parts.size, 6)
        val narrow = minOf(2, parts.size)
        // Tries the widest suffix down to two segments; for "/build/app/src/util/Log.kt" that is
        // widths 5, 4, 3 and 2. Width 1 is reached only for a bare name.
        for (width in wide downTo narrow) {
            val suffix = parts.takeLast(width).joinToString("/")
            val matches = repository.pathsEndingWith(suffix, 2)
            // A bare name with zero or several matches yields null, while wider suffixes take the
            // first of up to two matches.
            if (width == 1 && matches.size != 1) return null
            matches.firstOrNull()?.let { return it }
        }
        return null
    }

    // The trimmed source line, at most 300 characters; empty when it can't be read.
    private fun sourceLine(file: String, line: Int): String =
        runCatching { Files.readAllLines(root.resolve(file)).getOrNull(line - 1)?.trim()?.take(300) }.getOrNull().orEmpty()

    // Scores stored templates against the printed message and ranks them by score, then by logger, level and module hints.
    private fun templates(
        query: OriginQuery,
        printed: LogLine,
    ): List<OriginMatch> {
        val message = TemplateMatcher.normalize(printed.message)
        // An empty normalized message yields no template matches.
        if (message.isEmpty()) return emptyList()
        // Up to 5 preceding lines are parsed and normalized for use with multi-line templates.
        val lead = query.before.takeLast(MAX_BEFORE).map { TemplateMatcher.normalize(LogLine.parse(it).message) }
        val minimum = TemplateMatcher.minimum(message)
        val hints = query.hints
        // Candidates have their changed files replaced by freshly parsed templates, and duplicates
        // are then dropped.
        val scored = current(candidates(TemplateWords.ofPrinted(message)))
            .distinct()
            .mapNotNull { rule ->
                val score = score(rule.text, message, lead)
                // Scores of zero or below the message-dependent minimum are discarded.
                if (score <= 0 || score < minimum) return@mapNotNull null
                val logger = printed.logger != null && LoggerNames.matches(printed.logger, rule.path)
                val level = printed.level != null && Levels.ofCall(rule.call) == printed.level
                val folder = hints.folders.any { rule.path.startsWith("$it/") }
                Scored(rule, score, logger, level, folder)
            }
        // The extension hint filters candidates, but if none of them has a hinted extension, the
        // unfiltered list is kept.
        val ranked = (if (hints.extensions.isEmpty()) scored else scored.filter { it.extension in hints.extensions }.ifEmpty { scored }).sortedWith(RANKING)
        if (ranked.isEmpty()) return emptyList()
        val second = ranked.getOrNull(1)
        // The top match is exact only when it is strictly stronger than the runner-up on score and
        // hints; a tie leaves every match inexact.
        val exact = second == null || SIGNALS.compare(ranked[0], second) < 0
        return ranked.mapIndexed { index, item ->
            OriginMatch(
                item.template.path,
                item.template.line,
                item.template.text,
                item.score,
                index == 0 && exact,
                if (index == 0 && (second == null || item.score > second.score)) REASON_TEMPLATE else item.signal,
            )
        }
    }

    // A multi-line template may also match the message joined with up to as many preceding lines as it has line breaks.
    private fun score(
        template: String,
        message: String,
        lead: List<String>,
    ): Int {
        val pieces = TemplateMatcher.pieces(template)
        var best = TemplateMatcher.score(pieces, message)
        // With 2 line breaks and 5 lead lines, this also tries the last line plus the message and
        // the last two lines plus the message, and keeps the best score. With no line breaks, the
        // range is empty.
        for (lines in 1..minOf(template.count { it == '\n' }, lead.size)) {
            best = maxOf(best, TemplateMatcher.score(pieces, TemplateMatcher.normalize((lead.takeLast(lines) + message).joinToString(" "))))
        }
        return best
    }

    // Picks the rarest words within the postings budget and ranks templates by the summed weights of the words they share.
    private fun candidates(words: List<String>): List<StoredTemplate> {
        val frequencies = repository.frequencies(words)
        val selected = ArrayList<String>()
        var postings = 0
        // Ascending frequency with the word as tie-break puts the rarest words first and keeps the
        // order stable.
        for ((word, count) in frequencies.entries.sortedWith(compareBy<Map.Entry<String, Int>> { it.value }.thenBy { it.key })) {
            if (selected.size == MAX_WORDS) break
            // The first word is always taken, even above the budget. With counts 30000, 15000 and
            // 8000, the third is cut because the total would reach 53000.
            if (selected.isNotEmpty() && postings + count > MAX_POSTINGS) break
            selected.add(word)
            postings += count
        }
        if (selected.isEmpty()) return emptyList()
        // A count of 1 gives weight 1.0; rarer words weigh more.
        val weight = selected.associateWith { 1.0 / (1.0 + ln(frequencies.getValue(it).toDouble())) }
        val scores = HashMap<Long, Double>()
        // Each template id accumulates the weights of the selected words it contains.
        for ((word, id) in repository.postings(selected, MAX_POSTINGS)) scores.merge(id, weight.getValue(word), Double::plus)
        val best = scores.entries
            .sortedWith(compareByDescending<Map.Entry<Long, Double>> { it.value }.thenBy { it.key })
            .take(MAX_CANDIDATES)
        return repository.templates(best.map { it.key })
    }

    /**
     * Each distinct file is checked once. Templates from unchanged files pass through, while
     * changed files contribute their re-parsed templates instead. Missing files and files that
     * cannot be read contribute none.
     */
    private fun current(candidates: List<StoredTemplate>): List<StoredTemplate> {
        val files = candidates.map(StoredTemplate::path).distinct()
        val known = repository.indexed(files)
        val fresh = files.associateWith { reread(it, known[it]) }
        return candidates.filter { fresh[it.path] == null } + fresh.values.filterNotNull().flatten()
    }

    // Null when the file is unchanged since indexing; otherwise a changed file is parsed again and its old templates are discarded for this question.
    private fun reread(
        file: String,
        stored: IndexedFile?,
    ): List<StoredTemplate>? {
        val path = root.resolve(file)
        // If the attributes cannot be read, for example because the file is gone, the stored
        // templates are dropped.
        val attributes = runCatching { Files.readAttributes(path, BasicFileAttributes::class.java) }.getOrNull() ?: return emptyList()
        // Size and mtime are checked first; only on a mismatch are the bytes hashed, so a touched
        // but identical file keeps its stored templates.
        if (stored != null && attributes.size() == stored.size && attributes.lastModifiedTime().toMillis() == stored.mtime) return null
        val bytes = runCatching { Files.readAllBytes(path) }.getOrNull() ?: return emptyList()
        if (stored != null && Indexer.sha256(bytes) == stored.hash) return null
        val source = String(bytes, Charsets.UTF_8)
        // The stored language id is preferred; otherwise the language is detected from the name
        // and the first 16000 characters, and an unknown language yields nothing.
        val language = stored?.language?.let(Language::forId) ?: Language.forFile(file) { source.take(16_000) } ?: return emptyList()
        return try {
            // Markup languages also need the JavaScript and TypeScript grammars loaded before
            // parsing.
            Grammars.ensure(listOf(language.id) + if (language in Language.MARKUP) listOf(Language.JAVASCRIPT.id, Language.TYPESCRIPT.id) else emptyList())
            val result = ArrayList<StoredTemplate>()
            SourceParser.parse(file, language, source) { grammar, tree ->
                for (literal in StringLiterals.collect(grammar, tree)) result += StoredTemplate(file, literal.line, literal.text, literal.call)
            }
            result
        } catch (error: Exception) {
            // A parse failure is logged with the message cut to 200 characters, and the file
            // contributes no templates.
            System.err.println("Could not read $file again for a log lookup: ${error::class.simpleName}: ${error.message?.take(200)}")
            emptyList()
        }
    }

    /**
     * Carries a template's score and hint flags; the derived fields serve as RANKING tie-breaks.
     */
    private class Scored(
        val template: StoredTemplate,
        val score: Int,
        val logger: Boolean,
        val level: Boolean,
        val module: Boolean,
    ) {
        val fixed = TemplateMatcher.fixedLength(template.text)
        val placeholders = Placeholders.split(template.text).placeholders
        /**
         * The last segment's extension is lowercased, so "src/Main.KT" gives "kt" and "Makefile"
         * gives "".
         */
        val extension = template.path.substringAfterLast('/').substringAfterLast('.', "").lowercase()

        // The strongest hint that matched, reported as the reason.
        val signal: String
            get() =
                when {
                    // Checked in priority order: logger, then level, then module.
                    logger -> REASON_LOGGER
                    level -> REASON_LEVEL
                    module -> REASON_MODULE
                    else -> REASON_TEMPLATE
                }
    }

    companion object {
        const val MAX_LIMIT = 50
        const val MAX_WORDS = 12
        /**
         * Bounds both the word-selection budget and the number of postings fetched.
         */
        const val MAX_POSTINGS = 50000
        const val MAX_CANDIDATES = 300
        const val MAX_BEFORE = 5
        const val MAX_AFTER = 30
        const val EARLY_FRAME = 3
        const val REASON_FRAME = "stack-frame"
        const val REASON_LOGGER = "logger"
        const val REASON_LEVEL = "level"
        const val REASON_MODULE = "module"
        const val REASON_TEMPLATE = "template"
        /**
         * Matches words ending in Exception or Error, Python tracebacks and Go panics.
         */
        private val ERROR = Regex("""\w*(Exception|Error)\b|Traceback|panic:""")
        private val DEPENDENCIES = listOf("node_modules/", "site-packages/", "dist-packages/", "/go/pkg/mod/", "/usr/lib/", "/usr/local/lib/", "<")
        /**
         * Higher score first; on equal scores, a true hint sorts before a false one, checked in
         * logger, level, module order.
         */
        private val SIGNALS =
            compareByDescending<Scored> { it.score }
                .thenByDescending { it.logger }
                .thenByDescending { it.level }
                .thenByDescending { it.module }
        /**
         * After the signals, more fixed text and fewer placeholders rank higher, and path, line
         * and text make the order total.
         */
        private val RANKING =
            SIGNALS
                .thenByDescending { it.fixed }
                .thenBy { it.placeholders }
                .thenBy { it.template.path }
                .thenBy { it.template.line }
                .thenBy { it.template.text }
    }
}
