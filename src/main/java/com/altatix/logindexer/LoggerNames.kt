package com.altatix.logindexer

/**
 * Matches a JVM logger name (or its inner-class form `Outer$Inner`) against a
 * repository-relative source path.
 *
 * A match requires the logger's simple (class) name to equal the file base name,
 * and the logger's package prefix to align with the path's trailing directories.
 *
 * A package segment of one or two characters may stand for any directory it is a
 * prefix of; a segment of three or more characters must equal the directory.
 */
object LoggerNames {
    fun matches(logger: String, path: String): Boolean {
        val loggerSegments = logger.substringBefore('$').split('.').filter { it.isNotEmpty() }
        if (loggerSegments.isEmpty()) return false
        val pathSegments = path.split('/')

        // The logger's simple name must be the file's base name.
        if (pathSegments.last().substringBeforeLast('.') != loggerSegments.last()) return false

        // Every package segment must line up with the TRAILING directories. Anchoring at the
        // end (rather than scanning) is what rejects a same-named class elsewhere in the tree.
        val packageSegments = loggerSegments.dropLast(1)
        val directories = pathSegments.dropLast(1)
        if (packageSegments.size > directories.size) return false
        return packageSegments.zip(directories.takeLast(packageSegments.size)).all { (pkg, dir) ->
            dir == pkg || (pkg.length <= 2 && dir.startsWith(pkg))
        }
    }
}
