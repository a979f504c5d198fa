/*
 * Tests StringLiterals against real parse trees: what each language's calls yield, which strings
 * are left out, and how unquote reads literal bodies.
 */
package com.altatix.logindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StringLiteralsTest {
    private fun collect(file: String, source: String): List<LogTemplate> {
        val found = ArrayList<LogTemplate>()
        // Every tree is visited, so an HTML page also contributes its script's templates. The !!
        // holds because each test file name has a known extension.
        SourceParser.parse(file, Language.forFile(file) { source }!!, source) { grammar, tree -> found += StringLiterals.collect(grammar, tree) }
        return found
    }

    @Test
    fun `collects each language's templates with their line and call`() {
        val java = "class A {\n  void f(int id) {\n    log.info(\"Order {} shipped\", id);\n  }\n}\n"
        assertEquals(listOf(LogTemplate(3, "Order {} shipped", "info")), collect("A.java", java))
        // Kotlin's $count is kept as written, not turned into braces.
        assertEquals(listOf(LogTemplate(2, "Loaded \$count rows", "debug")), collect("a.kt", "fun f(count: Int) {\n    log.debug(\"Loaded \$count rows\")\n}\n"))
        assertEquals(listOf(LogTemplate(2, "Retrying job {x} now", "warning")), collect("a.py", "def go(x):\n    logging.warning(f\"Retrying job {x} now\")\n"))
        // The Go call name keeps its case.
        assertEquals(listOf(LogTemplate(3, "Listening on %s", "Printf")), collect("main.go", "package main\n\nfunc main() { log.Printf(\"Listening on %s\", addr) }\n"))
        // Concatenating a variable puts the variable's name in braces.
        assertEquals(listOf(LogTemplate(1, "Page loaded for user {user}", "log")), collect("a.js", "console.log(\"Page loaded for user \" + user);\n"))
        val page = "<html>\n<body>\n<p>Some page text</p>\n<script>\n  console.log(\"Page loaded for user \" + user);\n</script>\n</body>\n</html>\n"
        assertEquals(listOf(LogTemplate(5, "Page loaded for user {user}", "log")), collect("index.html", page))
    }

    @Test
    fun `leaves out statement strings, docstrings and imports, and names a constructor call`() {
        assertEquals(emptyList<LogTemplate>(), collect("a.js", "\"use strict mode\";\nimport cart from \"./shopping cart\";\n"))
        // Docstrings, at module or function level, yield nothing.
        assertEquals(emptyList<LogTemplate>(), collect("a.py", "\"\"\"Module that ships orders.\"\"\"\ndef f():\n    \"\"\"Ships the order now.\"\"\"\n"))
        val java = "class A {\n  void f(int id) {\n    throw new IllegalStateException(\"Negative order id \" + id);\n  }\n}\n"
        assertEquals(listOf(LogTemplate(3, "Negative order id {id}", "IllegalStateException")), collect("A.java", java))
    }

    @Test
    fun `unquote keeps raw and triple-quoted bodies and reads escapes`() {
        // A raw string keeps its backslash.
        assertEquals("a\\d", StringLiterals.unquote(Language.PYTHON, "r'a\\d'"))
        assertEquals("line\\n", StringLiterals.unquote(Language.KOTLIN, "\"\"\"line\\n\"\"\""))
        assertEquals("tab\there A \\q", StringLiterals.unquote(Language.JAVA, "\"tab\\there \\u0041 \\q\""))
    }
}
