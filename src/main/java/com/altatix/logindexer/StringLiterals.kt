package com.altatix.logindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** Extracts string-literal log-message templates with their call context. */
object StringLiterals {
    const val MAX_TEXT = 2_000

    /** Lines a literal may lie below the start of its statement before its own line is used instead. */
    const val MAX_LEAD = 5
    private val STRINGS =
        setOf(
            "string_literal",
            "string",
            "template_string",
            "interpreted_string_literal",
            "raw_string_literal",
            "line_string_literal",
            "multi_line_string_literal",
            "verbatim_string_literal",
            "interpolated_string_expression",
            "interpolated_verbatim_string_text",
            "encapsed_string",
            "interpolated_string",
            "raw_string",
            "concatenated_string",
        )

    /** Binary node kinds that may join strings with one of [JOINS]. */
    private val BINARY = setOf("binary_expression", "additive_expression", "binary_operator", "binary")
    private val JOINS = setOf("+", ".", "..")

    /** Nodes at which the search for the enclosing statement stops. */
    private val CONTAINERS =
        setOf(
            "statements",
            "block",
            "program",
            "source_file",
            "module",
            "statement_block",
            "compound_statement",
            "class_body",
            "function_body",
            "control_structure_body",
            "lambda_literal",
            "statement_list",
            "translation_unit",
            "body_statement",
            "declaration_list",
            "switch_block_statement_group",
            "switch_case",
            "switch_body",
            "when_entry",
            "enum_class_body",
            "chunk",
            "do_block",
            "then",
            "else",
        )

    /** Function values; they bound both the call search and the statement search. */
    private val FUNCTION_VALUES =
        setOf(
            "arrow_function",
            "function_expression",
            "lambda",
            "lambda_expression",
            "anonymous_function",
            "func_literal",
            "closure_expression",
        )
    private val LETTERS = Regex("\\p{L}{3,}")
    private val IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")
    private val WHITESPACE = Regex("\\s+")

    /** Every log template in [tree], in document order. Comments are never messages. */
    fun collect(
        language: Language,
        tree: SyntaxTree,
    ): List<LogTemplate> {
        if (!language.code) return emptyList()
        val found = mutableListOf<LogTemplate>()
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(tree.root)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.isComment) continue
            val operands =
                when {
                    node.kind in STRINGS -> listOf(node)
                    // A join of non-strings, such as a + b, is no message, and its children are
                    // searched as usual.
                    joins(tree, node) -> operands(tree, node).takeIf { list -> list.any { it.kind in STRINGS } }
                    else -> null
                }
            if (operands != null) {
                template(language, tree, node, operands)?.let(found::add)
                // Strings are not descended into; of a join, only the spliced code can hold other messages.
                if (node.kind !in STRINGS) operands.filterNot { it.kind in STRINGS }.asReversed().forEach(stack::addLast)
            } else {
                // Children are pushed in reverse so that they pop in document order.
                for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
            }
        }
        return found
    }

    private fun template(
        language: Language,
        tree: SyntaxTree,
        node: SyntaxNode,
        operands: List<SyntaxNode>,
    ): LogTemplate? {
        if (node.ancestors().any { "import" in it.kind || it.kind == "package_clause" }) return null
        // A string that is the whole statement is no message.
        val parent = node.parent
        if (node.kind in STRINGS && parent?.kind == "expression_statement" && parent.children.size == 1) return null
        // A bare Python string in a block or module is a docstring.
        if (node.kind in STRINGS && language === Language.PYTHON && parent?.kind in setOf("block", "module")) return null

        // The cap applies after the operands are joined.
        val text = operands.joinToString("") { n -> if (n.kind in STRINGS) content(language, tree, n) else written(tree.text(n)) }.take(MAX_TEXT)
        // A template needs at least one fixed part with a run of three or more letters in any
        // script. Texts made only of placeholders and punctuation are dropped.
        if (Placeholders.fixed(text).none { LETTERS.containsMatchIn(it.text) }) return null
        return LogTemplate(line(language, node), text, call(language, tree, node))
    }

    /** The method the message is passed to, when there is one. */
    private fun call(
        language: Language,
        tree: SyntaxTree,
        node: SyntaxNode,
    ): String? {
        var current = node.parent
        var depth = 0
        // At most six ancestors are examined.
        while (current != null && depth < 6) {
            // Reaching a body or definition before any call means the string is no argument.
            if (current.kind in CALL_LIMITS || current.kind in language.functions || current.kind in language.types || current.kind in FUNCTION_VALUES) return null
            if (current.kind in language.calls || current.kind.endsWith("call") || current.kind.endsWith("invocation") || current.kind.endsWith("call_expression")) {
                return callee(tree, current, node)
            }
            current = current.parent
            depth++
        }
        return null
    }

    /** Nodes at which the search for an enclosing call stops. */
    private val CALL_LIMITS =
        setOf(
            "block",
            "program",
            "source_file",
            "module",
            "statement_block",
            "compound_statement",
            "class_body",
            "function_body",
            "statement_list",
            "translation_unit",
            "declaration_list",
            "expression_statement",
        )

    /**
     * The method named by [call] for [argument], read just before the argument. Robust to wrappers the
     * grammars put between the method and its arguments (`arguments`, `parenthesized_arguments`, …).
     */
    private fun callee(tree: SyntaxTree, call: SyntaxNode, argument: SyntaxNode): String? {
        // The head runs from the call's start to the argument. Examples: log.info("x") gives
        // "log.info(" and the name "info", Foo::bar(...) gives "bar", println!(...) gives
        // "println", and new Logger(...) gives "Logger".
        val head = String(tree.bytes, call.startByte, (argument.startByte - call.startByte).coerceAtLeast(0), Charsets.UTF_8)
        // Cut the head at the first `(`, `{`, `!` or line break, so only the name before the arguments remains.
        val trimmed =
            head
                .substringBefore('(')
                .substringBefore('{')
                .substringBefore('!')
                .substringBefore('\n')
                .trim()
        // Only the last segment of a qualified name counts, so `a.info` and `b.info` name the same call.
        val name = trimmed.substringAfterLast('.').substringAfterLast("::").removePrefix("new ").trim().removeSuffix("?")
        // Anything that is not a plain identifier of at most 100 characters names no call.
        return name.takeIf { it.isNotEmpty() && it.length <= 100 && IDENTIFIER.matches(it) }
    }

    private fun joins(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): Boolean {
        if (node.kind !in BINARY) return false
        val sides = node.children.filterNot { it.isComment }
        if (sides.size != 2) return false
        // The operator is the trimmed source text between the two sides, for example "+" in "a" +
        // x. A comment in that gap leaves extra text, so the node does not count as a join.
        val operator = String(tree.bytes, sides[0].endByte, (sides[1].startByte - sides[0].endByte).coerceAtLeast(0), Charsets.UTF_8).trim()
        return operator in JOINS
    }

    /** Joined operands, flattened, each a string or a non-string expression spliced between them. */
    private fun operands(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): List<SyntaxNode> =
        if (joins(tree, node)) {
            // Nested joins flatten in source order: "a" + b + "c" parses as (("a" + b) + "c") and
            // yields [a, b, c]; 1 + 2 + "s" yields [1, 2, "s"] and renders as "{1}{2}s".
            node.children.filterNot { it.isComment }.flatMap { operands(tree, it) }
        } else {
            listOf(node)
        }

    /** A spliced expression written into the message: its own text when short, a bare placeholder otherwise. */
    private fun written(expression: String): String {
        val flat = expression.replace(WHITESPACE, " ").trim()
        // Example: "user " + name gives "user {name}". Braces in the expression, or more than 40
        // characters, give a bare "{}" so the written text cannot be read as nested placeholders.
        return if (flat.length <= 40 && '{' !in flat && '}' !in flat) "{$flat}" else "{}"
    }

    /** The message text inside [node]. */
    fun content(
        language: Language,
        tree: SyntaxTree,
        node: SyntaxNode,
    ): String {
        // Adjacent literals are joined piece by piece.
        if (node.kind == "concatenated_string") {
            return node.children.filter { it.kind in STRINGS }.joinToString("") { content(language, tree, it) }
        }
        return unquote(language, tree.text(node))
    }

    /** Strips the delimiters of a string literal and processes its escapes. Never fails. */
    fun unquote(
        language: Language,
        written: String,
    ): String {
        val q = written.indexOfFirst { it == '"' || it == '\'' || it == '`' }
        // The quote must sit within the first four characters, which allows a prefix of up to
        // three. Otherwise the text is returned unchanged.
        if (q !in 0..3) return written
        val prefix = written.substring(0, q)
        val quote = written[q]
        // Requiring six characters after the prefix keeps the empty literal "" from being read as
        // a triple-quote opener.
        val triple = written.length >= q + 6 && written.startsWith("$quote$quote$quote", q)
        val open = if (triple) 3 else 1
        val hashes = prefix.count { it == '#' }
        val close = open + hashes
        // The closing quote and its hashes must fit after the opening delimiter, or the body runs
        // to the end. Example: r#"ab"# has q 2, one hash and close 2, so end is 5 and the body is
        // "ab".
        val end = if (written.length - close >= q + open && written.endsWith(quote + "#".repeat(hashes))) written.length - close else written.length
        val body = written.substring(q + open, end)
        // These literal forms keep backslashes as written, so their escapes are not processed.
        val raw =
            'r' in prefix ||
                'R' in prefix ||
                '@' in prefix ||
                hashes > 0 ||
                (quote == '`' && language === Language.GO) ||
                (triple && (language === Language.KOTLIN || language === Language.SCALA))
        return if (raw) body else unescape(body)
    }

    /** An unknown escape is kept as written, backslash included. */
    private fun unescape(body: String): String {
        if ('\\' !in body) return body
        val out = StringBuilder(body.length)
        var i = 0
        while (i < body.length) {
            val c = body[i]
            // A trailing lone backslash is copied as is.
            if (c != '\\' || i + 1 >= body.length) {
                out.append(c)
                i++
                continue
            }
            val next = body[i + 1]
            when (next) {
                'n' -> out.append('\n')

                'r' -> out.append('\r')

                't' -> out.append('\t')

                '\\', '\'', '"', '`', '$' -> out.append(next)

                'u' -> {
                    val hex = body.substring(i + 2, minOf(body.length, i + 6))
                    if (hex.length == 4 && hex.all(Char::isLetterOrDigit) && hex.toIntOrNull(16) != null) {
                        out.append(hex.toInt(16).toChar())
                        i += 6
                        continue
                    }
                    out.append(c).append(next)
                }

                else -> out.append(c).append(next)
            }
            i += 2
        }
        return out.toString()
    }

    /** First line of the enclosing statement, so a message wrapped over several lines files under its true start. */
    private fun line(
        language: Language,
        node: SyntaxNode,
    ): Int {
        var current = node
        // The climb stops at a statement kind, or just below a container, function value, function
        // or type.
        while (!statement(current.kind)) {
            val parent = current.parent ?: break
            if (parent.kind in CONTAINERS || parent.kind in FUNCTION_VALUES || parent.kind in language.functions || parent.kind in language.types) {
                break
            }
            current = parent
        }
        // When the statement starts far above the literal, the literal's own line is used.
        return if (node.startLine - current.startLine > MAX_LEAD) node.startLine else current.startLine
    }

    private fun statement(kind: String): Boolean =
        kind.endsWith("_statement") ||
            kind.endsWith("_declaration") ||
            kind == "assignment" ||
            kind == "short_var_declaration"
}
