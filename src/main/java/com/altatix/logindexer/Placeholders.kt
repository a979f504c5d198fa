package com.altatix.logindexer

object Placeholders {
  /** A printf placeholder: flags, width, precision, length, conversion. */
  private val PRINTF =
    Regex("%(\\([A-Za-z_][A-Za-z0-9_]*\\))?[-+ #0']*(\\d+|\\*)?(\\.(\\d+|\\*))?(hh|h|ll|l|L|q|j|z|t)?[diouxXeEfFgGaAcspqvTtbnwr]")

  private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")

  /** The longest body a single placeholder is allowed to span. */
  private const val MAX_BRACE = 120

  /**
   * The literal pieces of [template], in order, including the whitespace around the
   * placeholders.
   */
  fun fixed(template: String): List<FixedText> = split(template).fixed

  /**
   * The template's literal pieces AND its placeholder count, found by ONE scan.
   */
  fun split(template: String): TemplateShape {
    val fixed = ArrayList<FixedText>()
    val current = StringBuilder()
    var afterPlaceholder = false
    var placeholders = 0
    var i = 0
    val n = template.length

    /** Closes the run that stands before a placeholder, and counts the placeholder. */
    fun meetPlaceholder() {
      if (current.isNotEmpty()) {
        // True marks that a placeholder follows this run; adjacent placeholders add no empty run.
        fixed.add(FixedText(current.toString(), afterPlaceholder, true))
      }
      current.setLength(0)
      afterPlaceholder = true
      placeholders++
    }

    while (i < n) {
      val c = template[i]
      // The NUL sentinel at the end matches none of the lookahead tests.
      val next = if (i + 1 < n) template[i + 1] else '\u0000'

      // A doubled escape is a literal, not the start of anything.
      if (c == '%' && next == '%') {
        current.append('%')
        i += 2
        continue
      }
      if (c == '%') {
        // When no printf form matches, the `%` falls through and is kept as literal text.
        val printf = PRINTF.matchAt(template, i)
        if (printf != null) {
          meetPlaceholder()
          i += printf.value.length
          continue
        }
      }
      // Doubled braces are literal braces, not the start of a placeholder.
      if (c == '{' && next == '{') {
        current.append('{')
        i += 2
        continue
      }
      if (c == '}' && next == '}') {
        current.append('}')
        i += 2
        continue
      }
      when {
        c == '{' -> {
          // Unbalanced, over-long or line-crossing braces give null, so the `{` stays literal.
          val end = closing(template, i, '{', '}')
          if (end != null) {
            meetPlaceholder() // java.text.MessageFormat's `{0}`
            i = end + 1
            continue
          }
        }
        (c == '$' || c == '#') && next == '{' -> {
          val end = closing(template, i + 1, '{', '}')
          if (end != null) {
            meetPlaceholder() // `${name}` or `#{name}`
            i = end + 1
            continue
          }
        }
        c == '\\' && next == '(' -> {
          val end = closing(template, i + 1, '(', ')')
          if (end != null) {
            meetPlaceholder() // Swift string interpolation
            i = end + 1
            continue
          }
        }
        c == '$' && (next.isLetter() || next == '_' || next.isDigit()) -> {
          meetPlaceholder() // $1, $name
          // Only one digit is taken, so `$12` is placeholder `$1` followed by literal `2`.
          i += if (next.isDigit()) {
            2
          } else {
            // The fallback of 1 covers a non-ASCII letter that isLetter accepts but NAME does not.
            1 + (NAME.matchAt(template, i + 1)?.value?.length ?: 1)
          }
          continue
        }
      }
      current.append(c)
      i++
    }
    if (current.isNotEmpty()) {
      // The final run has no placeholder after it, hence false.
      fixed.add(FixedText(current.toString(), afterPlaceholder, false))
    }
    return TemplateShape(fixed, placeholders)
  }

  /**
   * Index of the bracket closing the one at [start], allowing nesting and giving up at a
   * newline or after [MAX_BRACE] characters.
   */
  private fun closing(text: String, start: Int, open: Char, close: Char): Int? {
    var depth = 0
    // Bounds the body to MAX_BRACE characters counted from the opening bracket.
    for (j in start until minOf(text.length, start + MAX_BRACE)) {
      when (val c = text[j]) {
        open -> depth++
        close -> {
          if (--depth == 0) return j
        }
        '\n' -> return null
      }
    }
    return null
  }
}
