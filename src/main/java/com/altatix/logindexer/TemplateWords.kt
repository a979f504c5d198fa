/*
 * Extracts lowercase words from a template's fixed text or a printed message, so both sides pass
 * the same filter; template words touching a placeholder are skipped.
 */
package com.altatix.logindexer

/** Words taken from a template's fixed text or from a printed message. */
object TemplateWords {

    const val MAX: Int = 64
    const val LONGEST: Int = 64

    private val WORD = Regex("[\\p{L}\\p{N}_]+")

    fun ofTemplate(template: String): List<String> {
        val found = Placeholders.fixed(template).flatMap { run ->
            WORD.findAll(run.text)
                .filter { match ->
                    val touchesBefore = run.afterPlaceholder && match.range.first == 0
                    val touchesAfter = run.beforePlaceholder && match.range.last == run.text.lastIndex
                    !touchesBefore && !touchesAfter
                }
                .map { it.value }.toList()
        }
        return words(found)
    }

    fun ofPrinted(printed: String): List<String> =
        words(WORD.findAll(printed).map { it.value }.toList())

    /**
     * Of "Ab", "123", "Err" and "err", only "err" is kept, in first-seen order, capped at MAX.
     */
    private fun words(found: List<String>): List<String> =
        found.filter { it.length in 3..LONGEST && it.any(Char::isLetter) }
            .map { it.lowercase() }
            .distinct()
            .take(MAX)
}
