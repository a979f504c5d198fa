package com.altatix.logindexer

/**
 * A single raw runtime log line split into its plain message, log [level], and [logger].
 *
 * It parses the runtime prefix that wraps the real message: `timestamp`, `pid ---`, `[thread]`,
 * level, dotted `logger`, and `:` or `-` separators. JSON lines are returned as-is with a null
 * [level] and [logger].
 */
data class LogLine(val message: String, val level: String?, val logger: String?) {
    companion object {
        /**
         * Splits [line] into level, logger, and message. Unrecognised lines are returned whole
         * with a null [level] and [logger].
         */
        fun parse(line: String): LogLine {
            var rest = line.trim()
            var logger: String? = null
            var level: String? = null
            var progressed = false

            fun take(regex: Regex): MatchResult? {
                val match = regex.find(rest) ?: return null
                rest = rest.substring(match.value.length)
                progressed = true
                return match
            }

            // At most six rounds. Each round strips the prefixes it recognises, so they can appear
            // in mixed orders. For example, "123 --- [main] INFO com.a.B : started" takes two
            // rounds and yields logger com.a.B and message "started".
            repeat(6) {
                val before = rest
                // A run tag before "│" is only accepted at the very start of the line.
                if (it == 0) take(RUN_TAG)
                if (take(TIMESTAMP) == null) take(TIME)
                take(PID)
                while (take(BRACKETED) != null) Unit
                if (level == null) take(LEVEL)?.let { level = Levels.ofWord(it.groupValues[1]) }
                // A separator is only stripped after this round consumed something, so a message
                // that starts with "-" or ":" stays whole.
                if (rest != before) take(SEPARATOR)
                // A logger is only sought after a level or some prefix was found, so the first
                // word of a plain message is not taken as a logger.
                if (logger == null && (level != null || progressed)) {
                    val loggerMatch = take(DOTTED_LOGGER)
                        ?: if (level != null) take(BARE_LOGGER) else null
                    loggerMatch?.let { logger = it.groupValues[1] }
                    // Covers the "logger: LEVEL message" order.
                    if (logger != null && level == null) {
                        take(LEVEL)?.let {
                            level = Levels.ofWord(it.groupValues[1])
                            take(SEPARATOR)
                        }
                    }
                    if (logger != null) return LogLine(rest.trim(), level, logger)
                }
                if (rest == before) return LogLine(rest.trim(), level, logger)
            }
            return LogLine(rest.trim(), level, logger)
        }

        private val RUN_TAG = Regex("""^[^│\n]{1,60}│\s*""")
        private val TIMESTAMP = Regex(
            """^\d{4}[-/.]\d{2}[-/.]\d{2}(?:[T ]\d{2}:\d{2}(?::\d{2}(?:[.,]\d{1,9})?)?)?""" +
                """(?:\s?(?:Z|UTC|[+-]\d{2}:?\d{2}))?(?=\s|$|\]|\|)\s*""",
        )
        private val TIME = Regex(
            """^\d{2}:\d{2}:\d{2}(?:[.,]\d{1,9})?(?:Z|[+-]\d{2}:?\d{2})?(?=\s|$)\s*""",
        )
        private val BRACKETED = Regex("""^\[[^\]\n]{0,80}]\s*""")
        /**
         * The lookahead keeps "INFORMATION" from matching. "WARNING" still matches by backtracking
         * past WARN.
         */
        private val LEVEL = Regex(
            """^(TRACE|DEBUG|INFO|NOTICE|WARN|WARNING|ERROR|SEVERE|FATAL|CRITICAL|FINEST|FINER|FINE)""" +
                """(?![A-Za-z0-9_])[:\s]*""",
        )
        private val SEPARATOR = Regex("""^[-|:]+\s+""")
        /**
         * A number only counts as a pid when "---" follows.
         */
        private val PID = Regex("""^\d{1,7}\s+(?=-{3}\s)""")
        private val DOTTED_LOGGER = Regex("""^([A-Za-z_][\w$]*(?:\.[A-Za-z_][\w$]*)+)\s*(?:-|:|\|)\s*""")
        private val BARE_LOGGER = Regex("""^([A-Za-z_][\w$]*)\s+(?:-|\|)\s+""")
    }
}
