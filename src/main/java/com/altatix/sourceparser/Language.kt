package com.altatix.sourceparser

/**
 * A language the parser has a grammar for, with the node kinds of that grammar that
 * define [functions] and [types], and the [calls] whose kind names don't end in
 * `call`, `invocation` or `call_expression`.
 */
enum class Language(
    val id: String,
    /** False for markup, whose own text holds no code. */
    val code: Boolean,
    val extensions: Set<String>,
    val functions: Set<String> = emptySet(),
    val types: Set<String> = emptySet(),
    val calls: Set<String> = emptySet(),
) {
    /**
     * object_creation_expression makes "new X(...)" a call, named by its class.
     */
    JAVA(
        "java", true, setOf("java"),
        setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration"),
        setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration", "annotation_type_declaration"),
        setOf("object_creation_expression"),
    ),
    /**
     * Property getters and setters count as functions.
     */
    KOTLIN(
        "kotlin", true, setOf("kt", "kts"),
        setOf("function_declaration", "secondary_constructor", "getter", "setter"),
        setOf("class_declaration", "object_declaration", "companion_object"),
    ),
    SCALA(
        "scala", true, setOf("scala", "sc"),
        setOf("function_definition"),
        setOf("class_definition", "object_definition", "trait_definition", "enum_definition"),
        setOf("instance_expression"),
    ),
    PYTHON(
        "python", true, setOf("py", "pyw"),
        setOf("function_definition"),
        setOf("class_definition"),
    ),
    GO(
        "go", true, setOf("go"),
        setOf("function_declaration", "method_declaration"),
        setOf("type_declaration"),
    ),
    JAVASCRIPT(
        "javascript", true, setOf("js", "mjs", "cjs", "jsx"),
        setOf("function_declaration", "generator_function_declaration", "method_definition"),
        setOf("class_declaration", "class"),
        setOf("new_expression"),
    ),
    TYPESCRIPT(
        "typescript", true, setOf("ts", "mts", "cts"),
        setOf("function_declaration", "generator_function_declaration", "method_definition"),
        setOf("class_declaration", "abstract_class_declaration", "class", "interface_declaration"),
        setOf("new_expression"),
    ),
    /**
     * Has no functions, types or calls of its own. Its code comes from script trees, parsed as
     * JavaScript or TypeScript.
     */
    HTML("html", false, setOf("html", "htm")),
    ;

    companion object {
        /** Languages whose files embed code of other languages (HTML's `<script>`). */
        val MARKUP: Set<Language> = setOf(HTML)

        /**
         * Matched as substrings of the first line, in this order, so "#!/usr/bin/env python3"
         * gives Python.
         */
        private val SHEBANG = mapOf("python" to PYTHON, "node" to JAVASCRIPT)

        /** The language of [id], or null. */
        fun forId(id: String): Language? = entries.firstOrNull { it.id == id }

        /**
         * The language of [path] by its extension; a file without a known extension by its
         * shebang, reading [content] only then. Null when neither tells.
         */
        fun forFile(path: String, content: () -> String): Language? {
            // Only the text after the last dot of the file name counts, lowercased: "a.tar.GZ"
            // gives "gz". A name without a dot gives an empty extension, which no language has.
            val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            entries.firstOrNull { extension in it.extensions }?.let { return it }
            // content is read only once the extension has failed, and only its first line matters.
            // A first line without "#!" means no language.
            val first = content().lineSequence().firstOrNull()?.takeIf { it.startsWith("#!") } ?: return null
            return SHEBANG.entries.firstOrNull { (program, _) -> program in first }?.value
        }
    }
}
