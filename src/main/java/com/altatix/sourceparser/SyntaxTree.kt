package com.altatix.sourceparser

import org.treesitter.TSNode
import org.treesitter.TSRange
import org.treesitter.TSTree

/** A parsed source: its [root] node and the UTF-8 [bytes] that node offsets point into. */
class SyntaxTree internal constructor(val root: SyntaxNode, val bytes: ByteArray, private val native: TSTree) {
    /** The source text of [node]. */
    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}

/** A named node of a [SyntaxTree]; [children] are its named children only. */
class SyntaxNode internal constructor(private val node: TSNode, val parent: SyntaxNode?) {
    /**
     * Copied out of the TSNode once, when the node is made.
     */
    val kind: String = node.type
    val startByte: Int = node.startByte
    val endByte: Int = node.endByte

    /** Counted from 1. */
    val startLine: Int = node.startPoint.row + 1
    /**
     * Any kind containing "comment" counts, such as line_comment or block_comment.
     */
    val isComment: Boolean = "comment" in kind

    /**
     * Built on first use and kept, so each child is one object whose parent is this node.
     */
    val children: List<SyntaxNode> by lazy { List(node.namedChildCount) { SyntaxNode(node.getNamedChild(it), this) } }

    /**
     * Used as an included range when parsing embedded scripts.
     */
    internal val range: TSRange get() = TSRange(node.startPoint, node.endPoint, startByte, endByte)

    /** The parent, its parent, and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }
}
