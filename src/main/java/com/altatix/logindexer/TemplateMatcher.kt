package com.altatix.logindexer

object TemplateMatcher {

    /** Upper bound for [minimum]. */
    const val MINIMUM: Int = 10

    private val WHITESPACE = Regex("\\s+")

    fun normalize(text: String): String = text.replace(WHITESPACE, " ").trim()

    /** The template's fixed runs, normalized, with fragments shorter than two characters dropped. */
    fun pieces(template: String): List<String> =
        Placeholders.fixed(template)
            .map { normalize(it.text) }
            .filter { it.length >= 2 }

    /**
     * Characters of [printed] the [pieces] account for when found in order. 0 means the pieces do not
     * fit what was printed in order.
     */
    fun score(pieces: List<String>, printed: String): Int {
        // A template with no fixed piece of two or more characters never matches.
        if (pieces.isEmpty()) return 0
        var from = 0
        var matched = 0
        for (piece in pieces) {
            val at = printed.indexOf(piece, startIndex = from)
            if (at < 0) return 0
            // Pieces must appear in order without overlapping, so the next search starts just past
            // this match.
            from = at + piece.length
            matched += piece.length
        }
        return matched
    }

    /**
     * Whitespace runs on both sides collapse, so pieces "user" and "logged in" against "user  bob
     * logged in" score 4 + 9 = 13.
     */
    fun score(template: String, printed: String): Int = score(pieces(template), normalize(printed))

    /** Total length of the template's fixed text, each run normalized. */
    fun fixedLength(template: String): Int = Placeholders.fixed(template).sumOf { normalize(it.text).length }

    /** [MINIMUM], or the normalized length of [printed] when that is shorter. */
    fun minimum(printed: String): Int = minOf(MINIMUM, normalize(printed).length)
}
