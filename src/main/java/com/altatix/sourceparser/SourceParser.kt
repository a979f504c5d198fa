package com.altatix.sourceparser

import java.lang.ref.Reference
import org.treesitter.TSInputEncoding
import org.treesitter.TSParser
import org.treesitter.TSRange

/** Parses source text into [SyntaxTree]s. */
object SourceParser {
    /**
     * Matches lang="ts", lang='ts' or lang=ts in a start tag. The \b after ts keeps "tsx" from
     * matching.
     */
    private val TYPESCRIPT = Regex("""\blang\s*=\s*["']?ts\b""")

    /**
     * Calls [visit] with the tree of [source] in [language] and, for markup, with one tree of its
     * `<script>` contents for each language they are written in, in the file's own byte offsets and lines.
     */
    fun parse(
        file: String,
        language: Language,
        source: String,
        visit: (Language, SyntaxTree) -> Unit,
    ) {
        // Tree-sitter offsets are UTF-8 byte offsets, so the tree keeps these bytes rather than
        // the string.
        val bytes = source.toByteArray(Charsets.UTF_8)
        val tree = parse(language, bytes, null) ?: throw IllegalStateException("Could not parse $file as ${language.id}")
        visit(language, tree)
        // Keeps the tree, and its native memory, alive until visit has returned.
        Reference.reachabilityFence(tree)
        if (language !in Language.MARKUP) return
        // The contents of each script element, as ranges of the page, by the language they are written in.
        val scripts = HashMap<Language, MutableList<TSRange>>()
        // An explicit stack, so deep markup cannot overflow the call stack. Script elements are
        // not descended into.
        val pending = ArrayDeque(listOf(tree.root))
        while (pending.isNotEmpty()) {
            val node = pending.removeLast()
            if (node.kind != "script_element") {
                pending.addAll(node.children)
                continue
            }
            val start = node.children.firstOrNull { it.kind == "start_tag" }?.let(tree::text).orEmpty()
            // An empty script element has no raw_text and is skipped.
            val body = node.children.firstOrNull { it.kind == "raw_text" } ?: continue
            val script = if (TYPESCRIPT.containsMatchIn(start)) Language.TYPESCRIPT else Language.JAVASCRIPT
            scripts.getOrPut(script, ::ArrayList) += body.range
        }
        for ((script, ranges) in scripts) {
            // All scripts in one language form one tree over the included ranges. The ranges are
            // sorted by start, and offsets and lines stay those of the page.
            val embedded = parse(script, bytes, ranges.sortedBy { it.startByte }.toTypedArray()) ?: continue
            visit(script, embedded)
            Reference.reachabilityFence(embedded)
        }
    }

    // The native tree is freed once its TSTree is collected, so the SyntaxTree holds it and is kept reachable until the visit is done.
    private fun parse(language: Language, bytes: ByteArray, ranges: Array<TSRange>?): SyntaxTree? {
        val parser = TSParser()
        parser.setLanguage(Grammars.of(language.id))
        if (ranges != null) parser.setIncludedRanges(ranges)
        // The source is handed over in 64 KiB pieces. Returning 0 at the end of the bytes ends the
        // input.
        val native = parser.parse(ByteArray(64 * 1024), null, { buffer, offset, _ ->
            val end = minOf(bytes.size, offset + buffer.size)
            bytes.copyInto(buffer, 0, offset, end)
            maxOf(0, end - offset)
        }, TSInputEncoding.TSInputEncodingUTF8) ?: return null
        // The root has no parent.
        return SyntaxTree(SyntaxNode(native.rootNode, null), bytes, native)
    }
}
