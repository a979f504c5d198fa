/*
 * Maps each language id to its tree-sitter grammar and builds each grammar at most once, caching
 * it for all later parses.
 */
package com.altatix.sourceparser

import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterHtml
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterScala
import org.treesitter.TreeSitterTypescript

/** The tree-sitter grammars of each [Language], loaded once, with their native libraries, when first needed. */
object Grammars {
    /**
     * Only these ids have a grammar; any other id fails in of.
     */
    private val FACTORIES: Map<String, () -> TSLanguage> =
        mapOf(
            Language.JAVA.id to ::TreeSitterJava,
            Language.KOTLIN.id to ::TreeSitterKotlin,
            Language.SCALA.id to ::TreeSitterScala,
            Language.PYTHON.id to ::TreeSitterPython,
            Language.GO.id to ::TreeSitterGo,
            Language.JAVASCRIPT.id to ::TreeSitterJavascript,
            Language.TYPESCRIPT.id to ::TreeSitterTypescript,
            Language.HTML.id to ::TreeSitterHtml,
        )
    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    /** Loads the grammars of [ids]; fails for an id without one. */
    fun ensure(ids: Collection<String>) {
        // Fails on the first id without a grammar, after loading the ones before it.
        ids.forEach(::of)
    }

    /**
     * computeIfAbsent builds a missing grammar once per id. When the factory throws, nothing is
     * cached and a later call tries again.
     */
    internal fun of(id: String): TSLanguage =
        loaded.computeIfAbsent(id) { FACTORIES[it]?.invoke() ?: throw IllegalArgumentException("No grammar for language '$it'") }
}
