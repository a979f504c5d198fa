package com.altatix.logindexer

/**
 * Level classification.
 *
 * Two complementary functions:
 *  - [ofWord]  classifies a severity keyword.
 *  - [ofCall]  classifies a call by callee name.
 */
object Levels {

    /**
     * Matching is exact and case-sensitive, so only uppercase keywords classify. FATAL and
     * CRITICAL fold into "error", since no separate fatal level exists.
     */
    fun ofWord(word: String): String? = when (word) {
        "TRACE", "FINER", "FINEST" -> "trace"
        "DEBUG", "FINE" -> "debug"
        "INFO", "NOTICE" -> "info"
        "WARN", "WARNING" -> "warn"
        "ERROR", "SEVERE" -> "error"
        "FATAL", "CRITICAL" -> "error"
        else -> null
    }

    fun ofCall(name: String?): String? {
        if (name == null) return null
        // Exception / Error classes → error level.
        if (name.first().isUpperCase() && (name.endsWith("Exception") || name.endsWith("Error"))) return "error"
        // Lowercasing makes callee matching case-insensitive, so "Warn" and "W" both give "warn".
        return when (name.lowercase()) {
            "trace", "verbose", "v", "finest", "finer" -> "trace"
            "debug", "d", "fine" -> "debug"
            "info", "i", "notice", "information" -> "info"
            "warn", "warning", "w" -> "warn"
            "error", "e", "severe", "fatal", "critical", "wtf" -> "error"
            "exception" -> "error"
            else -> null
        }
    }
}
