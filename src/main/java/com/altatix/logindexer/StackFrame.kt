package com.altatix.logindexer

/**
 * packagePath uses '/' separators, such as "com/foo"; only JVM frames set it.
 */
data class StackFrame(
    val file: String,
    val line: Int,
    val packagePath: String? = null,
) {
    /**
     * The path this frame is matched against: "pkg/File.kt" when the package
     * is known, otherwise just the file name.
     */
    val suffix: String get() =
        if (packagePath.isNullOrEmpty()) file else "$packagePath/$file"
}
